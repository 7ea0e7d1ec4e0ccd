package com.welvelia.volume.services

import android.accessibilityservice.AccessibilityServiceInfo
import android.view.accessibility.AccessibilityEvent

/**
 * Restores the window-state events and key filtering the service works with. Other flags, such
 * as those of the captions flow, are kept.
 */
fun tryEnable(service: MAccessibilityService) {
    // Before the service is connected serviceInfo is null, and nothing is changed.
    service.serviceInfo?.run {
        // Event types are replaced, not merged, so any other type set earlier is dropped.
        eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        flags = flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
        // Assigning serviceInfo back hands the edited fields to the system.
        service.serviceInfo = this
    }
}

/**
 * Stops all events and key events from reaching the service, as when consent was refused.
 */
fun disable(service: MAccessibilityService) {
    service.serviceInfo?.run {
        eventTypes = 0
        flags = flags and AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS.inv()
        service.serviceInfo = this
    }
}
