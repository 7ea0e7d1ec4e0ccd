/*
 * Holds the values MediaNotificationHandler extracts from one media notification for the card. It
 * is created once per processed notification, and its fields are final.
 */
package app.crypto;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * What the media card shows for one notification
 */
public final class MediaNotificationData {

    /**
     * Taken from the artwork palette when artwork exists, otherwise white with black foreground.
     */
    public final int backgroundColor;
    public final int foregroundColor;

    /**
     * The notification's content intent; null when the notification has none.
     */
    @Nullable
    public final PendingIntent clickIntent;

    /**
     * A monochrome app icon, or null for the fallback icon
     */
    @Nullable
    public final Drawable artwork;

    /**
     * Session title when present, else the notification's title extra; both may be absent, leaving
     * null.
     */
    public final CharSequence title;

    /**
     * In notification action order, or, for a custom layout, the clickable images in view-tree
     * order.
     */
    public final List<MediaAction> actions;

    public MediaNotificationData(int backgroundColor, int foregroundColor, @Nullable PendingIntent clickIntent,
                                 @Nullable Drawable artwork, CharSequence title, List<MediaAction> actions) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.clickIntent = clickIntent;
        this.artwork = artwork;
        this.title = title;
        this.actions = actions;
    }
}
