/*
 * Turns a mutable list of skin identifiers into grid cells: the entry "ad" becomes a wide
 * native-ad cell, and every other entry becomes a checkable card. The activity supplies both click
 * listeners, and this adapter only attaches them. selectedItem and proUnlocked are read at bind
 * time, so the checked card and the pro badges change on screen only after a rebind.
 */
package app.settings.support

import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gradient.VolumeDialogController
import com.google.android.material.card.MaterialCardView
import com.welvelia.volumo.R

/**
 * Grid of skin cards for SkinsActivity. A card carries its skin name as tag for onSelect; its
 * "Try" button sits two levels below the card for onTry. The "ad" item holds a native ad.
 */
class SkinListAdapter(
    val skins: MutableList<String>,
    private val onSelect: View.OnClickListener,
    private val onTry: View.OnClickListener
) : RecyclerView.Adapter<SkinListAdapter.SkinViewHolder>() {

    var selectedItem = ""

    // The ad joins the list once while pro is locked; SkinsActivity.refreshAdapter drops it.
    var proUnlocked = false
        set(value) {
            field = value
            // Each assignment of false appends another "ad" entry unless the ad helper reports
            // isAncientVersion; assigning true appends nothing.
            if (!value && !NativeAdHelper.isAncientVersion) skins.add("ad")
        }

    val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        // An ad cell spans two columns and a skin card one.
        override fun getSpanSize(position: Int) = if (skins[position] == "ad") 2 else 1
    }

    override fun getItemCount() = skins.size

    /**
     * Type 1 selects item_skin_ad in onCreateViewHolder, and type 0 selects item_skin.
     */
    override fun getItemViewType(position: Int) = if (skins[position] == "ad") 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SkinViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(if (viewType == 1) R.layout.item_skin_ad else R.layout.item_skin, parent, false)
    )

    override fun onBindViewHolder(holder: SkinViewHolder, position: Int) {
        val skin = skins[position]
        val card = holder.cardView
        if (skin == "ad") {
            // The ad loads on AsyncTask's shared background executor and is handed to the callback
            // with this holder; ad cells get no tag or listeners.
            AsyncTask.execute(NativeAdLoadTask(card.context, NativeAdLoadedCallback(holder, card)))
            return
        }
        card.tag = skin
        card.setOnClickListener(onSelect)
        card.isChecked = skin == selectedItem
        // The badge appears only for One UI skins while pro is locked. Passing 0 clears a badge
        // left on a recycled card.
        val locked = !proUnlocked && VolumeDialogController.isOneUiSkin(skin)
        card.findViewById<TextView>(R.id.skin_name).apply {
            text = VolumeDialogController.getSkinDisplayName(skin, resources)
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (locked) R.drawable.ic_pro_badge else 0, 0)
        }
        card.findViewById<View>(R.id.try_button).setOnClickListener(onTry)
    }

    class SkinViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Exposed as a plain field to Java; the cast requires both layouts to have a
         * MaterialCardView root.
         */
        @JvmField
        val cardView = itemView as MaterialCardView
    }
}
