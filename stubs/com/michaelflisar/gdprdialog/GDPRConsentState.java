// Stand-in for the GDPR consent dialog library: the stored consent.
package com.michaelflisar.gdprdialog;

public final class GDPRConsentState {
    private final GDPRConsent consent;

    public GDPRConsentState(GDPRConsent consent) {
        this.consent = consent;
    }

    public GDPRConsent getConsent() {
        return consent;
    }
}
