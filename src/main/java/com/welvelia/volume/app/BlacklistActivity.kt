/*
 * Lists apps as checkable cards and keeps the checked package names under the "blacklist" key of
 * the default shared preferences. onCreate reads the stored set, gives the adapter a mutable copy
 * and runs AppListLoader on AsyncTask's executor while a progress bar shows. onPause writes the
 * adapter's set back only when it differs from the stored one and the screen was not left with
 * back.
 */
package com.welvelia.volume.app

import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AppCompatActivity
import app.crypto.setupSystemBars
import app.settings.support.AppListLoader
import app.settings.support.BlacklistItemClickListener
import com.google.android.material.card.MaterialCardView
import com.welvelia.volumo.R

class BlacklistActivity : AppCompatActivity() {

    /**
     * Set only in onBackPressed; once true, onPause skips saving, so toggles made before leaving
     * with back are dropped.
     */
    @JvmField
    var backPressed: Boolean = false
    /**
     * Last set known to be in preferences, compared with the adapter's selection in onPause to
     * skip needless writes.
     */
    lateinit var persistedBlacklist: Set<String>

    override fun onBackPressed() {
        AppCache.clear()
        backPressed = true
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.f2524)
        setupSystemBars(this)

        // This button finishes without touching backPressed, so onPause still saves the selection.
        findViewById<View>(R.id.q2091).setOnClickListener { finishAfterTransition() }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        // getStringSet returns a nullable type, hence the !!; on first run the empty default is
        // used.
        persistedBlacklist = sharedPref.getStringSet("blacklist", mutableSetOf())!!

        // Items start empty, and the adapter gets a copy of the stored set, so toggles leave
        // persistedBlacklist unchanged and onPause can detect edits.
        findViewById<RecyclerView>(R.id.apps_list).adapter = AppListAdapter(mutableListOf(), persistedBlacklist.toMutableSet())
        findViewById<RecyclerView>(R.id.apps_list).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        findViewById<ContentLoadingProgressBar>(R.id.loading_progress).show()
        AsyncTask.execute(AppListLoader(this))
    }

    override fun onPause() {
        super.onPause()
        if (backPressed) return
        val adapter = findViewById<RecyclerView>(R.id.apps_list).adapter as AppListAdapter
        val newSelectedPackages = adapter.selectedPackages
        // Persist the selection only when it differs from the stored one
        if (persistedBlacklist == newSelectedPackages) return
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPref.edit().putStringSet("blacklist", newSelectedPackages).apply()
        // A snapshot is kept because the adapter's live set keeps changing; e.g. stored {a}, user
        // adds b, {a,b} differs, so it is saved.
        persistedBlacklist = newSelectedPackages.toSet()
    }

    class AppListAdapter(val items: MutableList<AppListItem>, @JvmField val selectedPackages: MutableSet<String>)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return AppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.c2528, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val appViewHolder = holder as AppViewHolder
            val item = items[position]
            appViewHolder.iconView.setImageDrawable(item.icon)
            appViewHolder.titleView.text = item.appName
            (appViewHolder.itemView as MaterialCardView).isChecked = selectedPackages.contains(item.packageName)
            appViewHolder.itemView.setOnClickListener(BlacklistItemClickListener(this, appViewHolder, item))
        }

        class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val iconView: ImageView = itemView.findViewById(R.id.e2041)
            val titleView: TextView = itemView.findViewById(R.id.h2042)
        }

    }

    data class AppListItem(@JvmField val packageName: String?, val appName: String?, val icon: Drawable?)
}
