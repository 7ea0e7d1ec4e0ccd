/*
 * Shows a two-column grid of volume-panel skins, stores the chosen skin in the default shared
 * preferences, and sends message 2 to the accessibility service after each change. Tapping an item
 * selects that skin permanently, unless the user lacks pro access and the skin is a One UI skin;
 * then an upgrade prompt appears instead. A second listener starts a trial: it saves the tried
 * skin at once and keeps the earlier skin in previousSkin, and onPause writes that earlier skin
 * back if the trial is still pending. Both paths go through saveSkin, which may also show a
 * one-time tip.
 */
package com.welvelia.volume.app

import app.crypto.setupSystemBars
import app.settings.support.BaseActivity
import app.settings.support.SkinListAdapter
import app.gradient.VolumeDialogController
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welvelia.volume.services.MAccessibilityService
import com.welvelia.volumo.R

class SkinsActivity : BaseActivity() {

    private lateinit var adapter: SkinListAdapter

    /**
     * pendingSkin names the skin under trial, and an empty value means no trial is active;
     * pendingSkin and previousSkin are always cleared together.
     */
    private var pendingSkin = ""
    private var previousSkin = ""

    private fun saveSkin(preferences: SharedPreferences, skin: String) {
        val sliderHeight = VolumeDialogController.skinSliderHeight(skin)
        preferences.edit().putString("skin_spec", skin)
                .apply {
                    // slider_height is written only for a positive height; otherwise the stored
                    // value stays.
                    if (sliderHeight > 0) putInt("slider_height", sliderHeight)
                }.apply()
        // For these three skins a tip dialog appears at most once per skin, tracked by the
        // seen_tips set; dismissing it sends message 3 to the service.
        if (skin == "status" || skin == "nav" || skin == "ios") {
            // Copy, since the set returned by getStringSet must not be modified in place
            val seenSkins = LinkedHashSet(preferences.getStringSet("seen_tips", LinkedHashSet<String>())!!)
            if (seenSkins.contains(skin)) return
            seenSkins += skin
            preferences.edit()
                    .putStringSet("seen_tips", seenSkins)
                    .apply()
            // Tints the lock icon with the theme's primary text color, or white if that attribute
            // is absent; attrs is recycled once the color has been read.
            val attrs = obtainStyledAttributes(intArrayOf(
                android.R.attr.textColorPrimary))
            val lockDrawable = resources.getDrawable(R.drawable.lock_outline).apply {
                setTint(attrs.getColor(0, Color.WHITE))
            }
            attrs.recycle()
            MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.lock_manually_toggle))
                    .setIcon(lockDrawable)
                    .setMessage(getString(R.string.lock_manually_toggle_message))
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .setOnDismissListener { MAccessibilityService.sendMessage(this@SkinsActivity, 3) }
                    .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skins)
        setupSystemBars(this)
        findViewById<View>(R.id.toolbar).setOnClickListener { finishAfterTransition() }
        @Suppress("DEPRECATION") val mainPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val skins = mutableListOf("aosp", "miui", "one", "ios", "oxygen",
            "emui", "paranoid", "ancient", "cOS", "realme", "one_3", "status", "nav", "oreo", "one_h"
        )
        // On Q and later, the nav skin is dropped when the system navigation interaction mode is
        // 2; if the resource is missing its id is 0 and the list stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val res = resources
            val resourceId = res.getIdentifier("config_navBarInteractionMode", "integer", "android")
            if (resourceId > 0 && res.getInteger(resourceId) == 2) {
                skins.remove("nav")
            }
        }
        val columnCount = 2
        val layoutManager = GridLayoutManager(this, columnCount)
        // The first listener handles a plain selection; the item view's tag carries the skin name,
        // and tapping the skin that is already selected does nothing.
        adapter = SkinListAdapter(skins, View.OnClickListener { v ->
            val newSkin = v.tag as String
            val oldSkin = adapter.selectedItem
            if (oldSkin == newSkin) return@OnClickListener
            if (!isPro && VolumeDialogController.isOneUiSkin(newSkin)) {
                showUpgradePrompt()
                return@OnClickListener
            }
            // A real selection ends any trial, so onPause will not restore an older skin over it.
            pendingSkin = ""
            previousSkin = ""
            adapter.selectedItem = newSkin
            adapter.notifyItemChanged(skins.indexOf(newSkin))
            adapter.notifyItemChanged(skins.indexOf(oldSkin))
            saveSkin(mainPrefs, newSkin)
            MAccessibilityService.sendMessage(this@SkinsActivity, 2)
        }, View.OnClickListener { v ->
            val oldSkin = mainPrefs.getString("skin_spec", "paranoid")
            // The fallback is never a One UI skin; "paranoid" takes its place, and it is also the
            // default when nothing is saved. A second trial keeps the skin saved before the first.
            if (pendingSkin.isEmpty()) previousSkin = if (VolumeDialogController.isOneUiSkin(oldSkin)) "paranoid" else oldSkin!!
            // The trial button sits two levels below the item view, and that view's tag names the
            // skin.
            pendingSkin = (v.parent.parent as View).tag as String
            saveSkin(mainPrefs, pendingSkin)
            MaterialAlertDialogBuilder(this@SkinsActivity)
                    .setTitle("${getString(R.string.lets_try)} ${VolumeDialogController.getSkinDisplayName(pendingSkin, resources)}")
                    .setMessage(getString(R.string.confirm_selection))
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .show()
            MAccessibilityService.sendMessage(this@SkinsActivity, 2)
        })
        // The highlighted item starts as the saved skin, or paranoid when nothing is saved.
        adapter.selectedItem = mainPrefs.getString("skin_spec", "paranoid")!!
        adapter.proUnlocked = isPro
        // The adapter decides how many of the two columns each item spans.
        layoutManager.spanSizeLookup = adapter.spanSizeLookup
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun onPause() {
        super.onPause()
        if (pendingSkin.isNotEmpty()) {
            // Leaving the screen during a trial restores the skin saved before the first trial.
            // For example, with aosp saved, trying ios and then one leaves previousSkin at aosp,
            // so pausing saves aosp.
            saveSkin(PreferenceManager.getDefaultSharedPreferences(this), previousSkin)
            pendingSkin = ""
            previousSkin = ""
        }
    }

    /**
     * When pro status changes, the adapter gets the new flag and loses its ad entry, and then the
     * whole list is redrawn.
     */
    override fun refreshAdapter() {
        super.refreshAdapter()
        adapter.proUnlocked = isPro
        adapter.skins.remove("ad")
        adapter.notifyDataSetChanged()
    }
}
