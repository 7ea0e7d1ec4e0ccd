/*
 * Shows a floating window listing the live-audio media routes, with the selected one in bold
 * accent colour, and moves audio to a route when it is tapped. attach() builds the views and adds
 * the window, fillRoutes() fills the list from MediaRouter, applyStyle() recolours and moves it,
 * and close() removes it. root is set from attach until close or a failed add, and those two paths
 * are the only ones that call onDismissed().
 */
package app.accessibility.overlay;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRouter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.crypto.AppUtilsKt;

/**
 * The media-output panel: a small overlay window listing the live-audio routes; a tap moves audio
 * to that route. It closes on a tap, a touch outside or back, and then calls onDismissed() once.
 */
public class OverlayPanel {
    public final Context context;
    public final WindowManager windowManager;
    public final MediaRouter mediaRouter;
    public final WindowManager.LayoutParams layoutParams;
    /**
     * Non-null from attach() until close or a failed add; attach and close use it as the attached
     * flag.
     */
    private FrameLayout root;
    private LinearLayout list;
    /**
     * Defaults used until applyStyle supplies the dialog's colours.
     */
    private int accentColor = 0xFF43DB7B;
    private int textColor = Color.BLACK;

    public OverlayPanel(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Focusable, so the back key reaches it.
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                AppUtilsKt.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        layoutParams.setTitle("MediaOutput");
    }

    /**
     * A second call while attached does nothing, so the window is never added twice.
     */
    public void attach() {
        if (root != null)
            return;
        // Both the down and the up of back are consumed so neither reaches other windows; only the
        // up closes.
        root = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        close();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. FLAG_NOT_TOUCH_MODAL lets
        // that outside touch still reach the window below.
        root.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                close();
                return true;
            }
            return false;
        });
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = AppUtilsKt.dpToPx(8);
        list.setPadding(pad, pad, pad, pad);
        list.setMinimumWidth(AppUtilsKt.dpToPx(200));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(AppUtilsKt.dpToPx(12));
        list.setBackground(background);
        root.addView(list);
        fillRoutes();
        // Horizontal inset only; y comes from applyStyle.
        layoutParams.x = AppUtilsKt.dpToPx(8);
        try {
            // If adding fails, root is cleared so a later attach can retry, and listeners still
            // hear onDismissed.
            windowManager.addView(root, layoutParams);
        } catch (Throwable e) {
            root = null;
            onDismissed();
        }
    }

    // One line per live-audio route; the selected one in the accent colour.
    private void fillRoutes() {
        // Cleared first, since applyStyle refills an attached list and would otherwise duplicate
        // rows.
        list.removeAllViews();
        MediaRouter.RouteInfo selected = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        for (int i = 0; i < mediaRouter.getRouteCount(); i++) {
            final MediaRouter.RouteInfo route = mediaRouter.getRouteAt(i);
            // Routes that cannot carry live audio are skipped, so the list may be empty.
            if ((route.getSupportedTypes() & MediaRouter.ROUTE_TYPE_LIVE_AUDIO) == 0)
                continue;
            TextView item = new TextView(context);
            item.setText(route.getName(context));
            item.setTextSize(16);
            int pad = AppUtilsKt.dpToPx(12);
            item.setPadding(pad, pad, pad, pad);
            // Compared by reference with the router's selected route object.
            boolean isSelected = route == selected;
            item.setTextColor(isSelected ? accentColor : textColor);
            item.setTypeface(isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // A disabled route still shows but does not respond to taps.
            item.setEnabled(route.isEnabled());
            // Selects the route first, then closes, which fires onDismissed.
            item.setOnClickListener(v -> {
                mediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, route);
                close();
            });
            list.addView(item);
        }
    }

    /**
     * Colours the panel like the dialog and lines it up with the dialog's vertical offset.
     */
    public void applyStyle(int accentColor, int iconColor, ColorStateList backgroundTint,
                           int topMargin, int bottomMargin) {
        // Colours and offset are stored even before attach, so the next fillRoutes uses them.
        // backgroundTint is applied only to an attached list, and attach sets no tint.
        this.accentColor = accentColor;
        this.textColor = iconColor;
        // Offset from the window's gravity origin, for example topMargin 48 and bottomMargin 16
        // give y 32.
        layoutParams.y = topMargin - bottomMargin;
        if (root == null)
            return;
        list.setBackgroundTintList(backgroundTint);
        fillRoutes();
        try {
            windowManager.updateViewLayout(root, layoutParams);
        } catch (Throwable ignored) {
        }
    }

    public void close() {
        // root is cleared before removeView, so a nested or repeated close returns early and
        // onDismissed runs once per attach.
        View view = root;
        if (view == null)
            return;
        root = null;
        try {
            windowManager.removeView(view);
        } catch (Throwable ignored) {
        }
        onDismissed();
    }

    // Called once when the panel closes.
    public void onDismissed() {
    }
}
