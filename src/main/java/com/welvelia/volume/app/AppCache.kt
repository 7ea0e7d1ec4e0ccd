package com.welvelia.volume.app

/** The launchable apps loaded for the blacklist, kept while the app runs; Back clears it. */
object AppCache {
    /**
     * Volatile, so a list assigned on one thread is visible to readers on another.
     */
    @Volatile
    var items: List<BlacklistActivity.AppListItem> = emptyList()

    fun clear() {
        items = emptyList()
    }
}
