// Stand-in for the GDPR consent dialog library: the user's location is never looked up here.
package com.michaelflisar.gdprdialog;

public enum GDPRLocation {
    UNDEFINED
}
