// Stand-in for the GDPR consent dialog library: the dialog setup (the stand-in's dialog needs no options).
package com.michaelflisar.gdprdialog;

public final class GDPRSetup {
}
