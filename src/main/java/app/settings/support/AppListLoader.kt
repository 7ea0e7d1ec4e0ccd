/*
 * Runnable that reuses or builds the list of launcher apps, then appends it to the activity's list
 * adapter on the UI thread.
 */
package app.settings.support

import android.content.Intent
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.welvelia.volume.app.AppCache
import com.welvelia.volume.app.BlacklistActivity
import com.welvelia.volumo.R

/** Loads the launchable apps off the UI thread (or takes them from AppCache) and fills the list. */
class AppListLoader(private val activity: BlacklistActivity) : Runnable {

    override fun run() {
        // A non-empty AppCache is used as it is; only an empty cache leads to the package query,
        // whose result is stored back into the cache.
        val apps = AppCache.items.ifEmpty {
            val pm = activity.packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // Keeps one entry per package even when an app has several launcher activities, then
            // sorts by lowercased name.
            pm.queryIntentActivities(intent, 0)
                .distinctBy { it.activityInfo.packageName }
                .map { BlacklistActivity.AppListItem(it.activityInfo.packageName, it.loadLabel(pm).toString(), it.loadIcon(pm)) }
                .sortedBy { it.appName?.lowercase() }
                .also { AppCache.items = it }
        }
        activity.runOnUiThread {
            // The load can finish after the activity is destroyed; in that case none of its views
            // are touched.
            if (activity.isDestroyed) return@runOnUiThread
            val list = activity.findViewById<RecyclerView>(R.id.apps_list)
            (list.adapter as BlacklistActivity.AppListAdapter).items += apps
            list.adapter!!.notifyDataSetChanged()
            // The progress bar is hidden only after the adapter has been notified of the new
            // items.
            activity.findViewById<ContentLoadingProgressBar>(R.id.loading_progress).hide()
        }
    }
}
