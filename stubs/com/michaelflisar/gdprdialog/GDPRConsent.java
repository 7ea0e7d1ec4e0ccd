// Stand-in for the GDPR consent dialog library: the possible consents.
package com.michaelflisar.gdprdialog;

public enum GDPRConsent {
    UNKNOWN,
    NON_PERSONAL_CONSENT_ONLY,
    PERSONAL_CONSENT,
    AUTOMATIC_PERSONAL_CONSENT
}
