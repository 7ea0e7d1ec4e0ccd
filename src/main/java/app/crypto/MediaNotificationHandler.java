package app.crypto;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.palette.graphics.Palette;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Builds the {@link MediaNotificationData} of a media notification on the background executor and
 * hands it to the {@link Callback} on the main executor
 */
public final class MediaNotificationHandler {

    public final Context context;
    public final MediaSessionStore store;

    /**
     * The background executor; notifications are processed on it.
     */
    public final Executor executor;
    public final Executor mainExecutor;

    /**
     * The key of the notification the card shows; read and written on the main thread.
     */
    @Nullable
    public String currentKey;

    public Callback callback;

    public MediaNotificationHandler(Context context, MediaSessionStore store, Executor backgroundExecutor,
                                    Executor mainExecutor) {
        this.context = context;
        this.store = store;
        this.executor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
        // Created by the first handler and shared by every later one.
        if (ArtworkGrayscaleDetector.instance == null) {
            ArtworkGrayscaleDetector.instance = new ArtworkGrayscaleDetector(context.getResources());
        }
    }

    public void postNotification(StatusBarNotification sbn) {
        Notification notif = sbn.getNotification();
        MediaController controller;
        // Locked so the map isn't read while updateSessions clears and refills it.
        synchronized (store.sessions) {
            controller = store.sessions.get(sbn.getPackageName());
        }
        MediaMetadata metadata = controller != null ? controller.getMetadata() : null;

        // Title from the session, else from the notification
        CharSequence title = metadata != null ? metadata.getString(MediaMetadata.METADATA_KEY_TITLE) : null;
        if (title == null) {
            title = notif.extras.getCharSequence(Notification.EXTRA_TITLE);
        }

        List<MediaAction> actions = new ArrayList<>();
        if (notif.actions != null) {
            for (Notification.Action action : notif.actions) {
                Icon icon = action.getIcon();
                // Actions without an icon are skipped.
                if (icon != null) {
                    actions.add(new MediaAction(icon.loadDrawable(context), new ActionInvokeTask(action), action.title));
                }
            }
        } else {
            // A custom layout has no actions: its buttons are the clickable images in its views
            RemoteViews remoteViews = notif.bigContentView != null ? notif.bigContentView : notif.contentView;
            if (remoteViews != null) {
                try {
                    // The custom views are inflated here only to read their click listeners; they
                    // are never shown.
                    View root = remoteViews.apply(context, null);
                    if (root instanceof ViewGroup) {
                        addViewActions((ViewGroup) root, actions);
                    }
                } catch (RuntimeException ignored) {
                    // A layout that fails to inflate here gives no buttons
                }
            }
        }

        // Colours from the artwork, else the large icon
        Bitmap artworkBitmap = null;
        if (metadata != null) {
            // Track art first, then album art, then the large icon below.
            artworkBitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (artworkBitmap == null) {
                artworkBitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            }
        }
        if (artworkBitmap == null && notif.getLargeIcon() != null) {
            artworkBitmap = toBitmap(notif.getLargeIcon().loadDrawable(context));
        }
        // Used when no image is found at all.
        int backgroundColor = Color.WHITE;
        int foregroundColor = Color.BLACK;
        if (artworkBitmap != null) {
            int width = artworkBitmap.getWidth();
            int height = artworkBitmap.getHeight();
            // The background comes from the left half, with black and white allowed
            Palette.Builder builder = Palette.from(artworkBitmap)
                    .setRegion(0, 0, width / 2, height)
                    .clearFilters()
                    .resizeBitmapArea(22500);
            // The region is scaled to about 22500 pixels (150 by 150 for a square) before
            // counting. clearFilters keeps near-black and near-white swatches.
            Palette palette = builder.generate();
            Palette.Swatch dominant = palette.getDominantSwatch();
            Palette.Swatch background = dominant;
            if (dominant != null && AppUtilsKt.isExtremeLightness(dominant.getHsl())) {
                // Black or white: prefer the largest coloured swatch unless it is far smaller
                Palette.Swatch second = null;
                for (Palette.Swatch swatch : palette.getSwatches()) {
                    if (swatch != dominant && !AppUtilsKt.isExtremeLightness(swatch.getHsl())
                            && (second == null || swatch.getPopulation() > second.getPopulation())) {
                        second = swatch;
                    }
                }
                // Example: a dominant population of 500 against 250 picks the second swatch (500
                // <= 625). 600 against 200 keeps the dominant one.
                if (second != null && dominant.getPopulation() <= 2.5f * second.getPopulation()) {
                    background = second;
                }
            }
            // background is null only when the palette found no dominant swatch.
            if (background != null) {
                backgroundColor = background.getRgb();
            }

            // The foreground comes from most of the image, in a hue apart from a coloured background
            builder.setRegion((int) (width * 0.4f), 0, width, height);
            // The reused builder now covers 40% to 100% of the width. For example, a 200-pixel
            // image gives 80 to 200, overlapping the left half by 20 pixels. Only a coloured
            // background adds the hue filter.
            if (background != null && !AppUtilsKt.isExtremeLightness(background.getHsl())) {
                builder.addFilter(new ContrastThresholdPredicate(background.getHsl()[0]));
            }
            // Filters accumulate on the reused builder, so this palette applies both.
            builder.addFilter(DefaultContrastPredicate.instance);
            palette = builder.generate();
            // A dark background is offered light swatches with white last; a light one dark
            // swatches with black last.
            if (AppUtilsKt.isDarkColor(backgroundColor)) {
                foregroundColor = AppUtilsKt.selectSwatchColor(palette.getLightVibrantSwatch(), palette.getVibrantSwatch(),
                        palette.getLightMutedSwatch(), palette.getMutedSwatch(), palette.getDominantSwatch(), Color.WHITE);
            } else {
                foregroundColor = AppUtilsKt.selectSwatchColor(palette.getDarkVibrantSwatch(), palette.getVibrantSwatch(),
                        palette.getDarkMutedSwatch(), palette.getMutedSwatch(), palette.getDominantSwatch(), Color.BLACK);
            }
        }

        // The app's small icon, when monochrome; otherwise the card shows its fallback icon
        Drawable artwork = notif.getSmallIcon() != null ? notif.getSmallIcon().loadDrawable(context) : null;
        if (!ArtworkGrayscaleDetector.instance.isGrayscaleDrawable(artwork)) {
            artwork = null;
        }

        MediaNotificationData data = new MediaNotificationData(backgroundColor, foregroundColor,
                notif.contentIntent, artwork, title, actions);
        String key = sbn.getKey();
        // currentKey is read only on the main thread, so the check runs in the posted task, not
        // here.
        mainExecutor.execute(() -> {
            // Dropped when the notification went or another one took its place meanwhile
            if (key.equals(currentKey)) {
                // callback must be set before the first notification is posted; it is not
                // null-checked.
                callback.onDataChanged(data);
            }
        });
    }

    /**
     * Adds the visible clickable images under the group as actions that replay their click.
     */
    private static void addViewActions(ViewGroup group, List<MediaAction> actions) {
        // Depth-first, so actions follow the order of the views in the layout.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                addViewActions((ViewGroup) child, actions);
            } else if (child instanceof ImageView && child.isClickable() && child.getVisibility() == View.VISIBLE) {
                View.OnClickListener listener = getClickListener(child);
                // Images whose listener can't be read are skipped.
                if (listener != null) {
                    // The click is replayed with the parent group as the view, not the image.
                    actions.add(new MediaAction(((ImageView) child).getDrawable(),
                            new ViewClickTask(listener, group), child.getContentDescription()));
                }
            }
        }
    }

    /**
     * The view's click listener; the framework has no getter for it.
     */
    @Nullable
    private static View.OnClickListener getClickListener(View view) {
        try {
            // Reads private framework fields by name. If one is missing, null is returned and the
            // view gives no action.
            Field infoField = View.class.getDeclaredField("mListenerInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(view);
            // No listener info: no listener to read.
            if (info == null) {
                return null;
            }
            Field listenerField = info.getClass().getDeclaredField("mOnClickListener");
            listenerField.setAccessible(true);
            return (View.OnClickListener) listenerField.get(info);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Nullable
    private static Bitmap toBitmap(@Nullable Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A bitmap drawable's own bitmap is returned, not a copy.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable without an intrinsic size (-1) is drawn at 1 by 1 pixel.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A foreground hue counts when it is at least 10 degrees from the background's.
     */
    public static boolean isContrastSufficient(float backgroundHue, int rgb, float[] hsl) {
        // Hues wrap at 360. For example, 20 against 35 differs by 15 and counts; 355 against 2
        // gives 353 and is too close.
        float diff = Math.abs(hsl[0] - backgroundHue);
        return diff > 10 && diff < 350;
    }

    /**
     * Replays a custom layout's click; the listener may fail on a view it does not know.
     */
    public static void performClick(View.OnClickListener listener, ViewGroup parent) {
        try {
            // The listener receives the parent, not the image that held it.
            listener.onClick(parent);
        } catch (Throwable ignored) {
        }
    }

    public static void invokeAction(Notification.Action action) {
        // An action without an intent does nothing.
        if (action.actionIntent != null) {
            try {
                action.actionIntent.send();
            } catch (PendingIntent.CanceledException ignored) {
                // The player withdrew the action
            }
        }
    }

    public interface Callback {
        /**
         * data may be null.
         */
        void onDataChanged(@Nullable MediaNotificationData data);

        void onHidden();
    }
}
