/*
 * Owns the single volume panel for the accessibility service and rebuilds it when the skin spec
 * changes. The constructor copies stored preferences onto the service, loads the ignored-package
 * set and sets up the media session monitor. It then builds the panel from the stored skin.
 * setSkin tears down any previous panel and overlay, creates the panel class for the spec and
 * registers the panel's volume callback with the audio controller. It then reattaches the media
 * controller and, when gestures are on, adds an edge gesture overlay. Static helpers map spec
 * strings to slider heights, labels and category flags.
 */
package app.gradient;

import app.crypto.AppUtilsKt;
import app.crypto.MediaNotificationListener;
import app.crypto.MediaPanelController;
import app.settings.support.VolumeGestureOverlay;
import app.volume.slider.ArrowIndicatorRow;
import app.volume.slider.ExpandRow;
import app.volume.slider.ExpandableSliderGroup;
import app.volume.slider.ExpandableSliderRow;
import app.volume.slider.ExpandableSliderRow2;
import app.volume.slider.ExpandableSliderView;
import app.volume.slider.ExpandableVolumeRow;
import app.volume.slider.ExpandedPanel;
import app.volume.slider.ExpandingSlider;
import app.volume.slider.IosVolumeRows;
import app.volume.slider.RingerPanel;
import app.volume.slider.RingerVolumeRow;
import app.volume.slider.TileExpander;
import app.volume.slider.VolumeExpandPanel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volume.services.NLService;
import com.welvelia.volumo.R;

import java.util.HashSet;
import java.util.Set;

public class VolumeDialogController {

    /**
     * Must be the accessibility service: the constructor, the blacklist loader and the media
     * method all cast it without a check.
     */
    public final Context context;
    /**
     * Replaced wholesale by setSkin, which the constructor calls last, so it is set once
     * construction completes.
     */
    public BaseVolumeDialog panel;
    public final AudioVolumeController host;
    public final DialogConfig config;
    public int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * When non-null, it is attached to every panel setSkin builds, and setMediaCallback moves it
     * between controllers.
     */
    public MediaPanelController mediaCallback;
    /**
     * Non-null only from a setSkin call with gestures enabled until the next removeOverlay.
     */
    public VolumeGestureOverlay skinOverlay;

    public VolumeDialogController(Context context, AudioVolumeController host) {
        this.context = context;
        this.host = host;
        config = new DialogConfig(context.getResources().getConfiguration());
        ((MAccessibilityService)this.context).preferRinger = AppUtilsKt.getBooleanPref(this.context, "prefer_ringer", false);
        ((MAccessibilityService)this.context).noFirstPress = AppUtilsKt.getBooleanPref(this.context, "no_first_press", false);
        loadBlacklist();
        ((MAccessibilityService)this.context).reverseLandscape = AppUtilsKt.getBooleanPref(this.context, "reverse_landscape", false);
        updateMediaSession();
        // Falls back to a fixed default spec when no skin is stored. It runs after the service
        // fields and the media monitor above are in place.
        setSkin(AppUtilsKt.getStringPref(this.context, "skin_spec", "paranoid"));
    }

    /**
     * Returns a fixed slider height for each listed spec. Null, every flat spec and any unlisted
     * spec give 0, and two specs share 116. Example: the default spec gives 174.
     */
    public static int skinSliderHeight(@Nullable String spec) {
        if (spec == null) {
            return 0;
        }
        switch (spec) {
            case "miui":
                return 182;
            case "cOS":
                return 194;
            case "realme":
                return 170;
            case "oxygen":
                return 136;
            case "emui":
                return 180;
            case "one":
                return 144;
            case "one_3":
                return 202;
            case "ios":
                return 152;
            case "paranoid":
                return 174;
            case "aosp":
            case "ancient":
                return 116;
            default:
                return 0;
        }
    }

    /**
     * Maps a spec to a label: three specs read string resources and the rest use literals. Null
     * yields the text null, and any unlisted spec, such as ad, yields empty.
     */
    public static String getSkinDisplayName(@Nullable String spec, Resources res) {
        if (spec == null) {
            return "null";
        }
        switch (spec) {
            case "oreo":
                return "Android 8";
            case "miui":
                return "MIUI";
            case "cOS":
                return "ColorOS";
            case "realme":
                return "RealmeUI";
            case "oxygen":
                return "Oxygen";
            case "emui":
                return "EMUI";
            case "ancient":
                return res.getString(R.string.c2723);
            case "one":
                return "OneUI";
            case "one_3":
                return "OneUI 3";
            case "one_h":
                return "OneUI 2";
            case "ios":
                return "iOS";
            case "paranoid":
                return "Paranoid";
            case "status":
                return res.getString(R.string.s2881);
            case "nav":
                return res.getString(R.string.r2859);
            case "aosp":
                return "Android 10";
        }
        return "empty";
    }


    /**
     * True for exactly five specs and false for null. The spec ad is among them, and setSkin sends
     * it to the default branch.
     */
    public static boolean isFlatSkin(@Nullable String spec) {
        if (spec == null) {
            return false;
        }
        return spec.equals("ad") || spec.equals("oreo") || spec.equals("one_h")
                || spec.equals("status") || spec.equals("nav");
    }

    /**
     * True for two specs only; null gives false.
     */
    public static boolean isOneUiSkin(@Nullable String spec) {
        if (spec == null) {
            return false;
        }
        return spec.equals("one") || spec.equals("ios");
    }

    /**
     * Spec must be non-null, because a switch on a null String throws NullPointerException. Any
     * spec without a case gets the same panel class as the first case.
     */
    public final void setSkin(String spec) {
        // An existing panel loses its overlay and is destroyed. The host's active stream is reset
        // to -1 before the replacement is built.
        if (panel != null) {
            removeOverlay();
            panel.destroy();
            host.streamStates.activeStream = -1;
        }
        BaseVolumeDialog newPanel;
        switch (spec) {
            case "aosp":
                newPanel = new ExpandRow(context, host);
                break;
            case "oreo":
                newPanel = new ExpandableVolumeRow(context, host);
                break;
            case "cOS":
                newPanel = new TileExpander(context, host);
                break;
            case "miui":
                newPanel = new RingerPanel(context, host);
                break;
            case "realme":
                newPanel = new ExpandableSliderView(context, host);
                break;
            case "one":
                newPanel = new ExpandableSliderGroup(context, host);
                break;
            case "status":
                newPanel = new ExpandedPanel(context, host);
                break;
            case "one_3":
                newPanel = new ExpandableSliderRow(context, host);
                break;
            case "paranoid":
                newPanel = new ExpandableSliderRow2(context, host);
                break;
            case "one_h":
                newPanel = new VolumeExpandPanel(context, host);
                break;
            case "oxygen":
                newPanel = new RingerVolumeRow(context, host);
                break;
            case "emui":
                newPanel = new ExpandingSlider(context, host);
                break;
            case "ios":
                newPanel = new IosVolumeRows(context, host);
                break;
            // Same panel class as the status spec, flagged to sit at the bottom.
            case "nav":
                newPanel = new ExpandedPanel(context, host);
                ((ExpandedPanel) newPanel).atBottom = true;
                break;
            case "ancient":
                newPanel = new ArrowIndicatorRow(context, host);
                break;
            default:
                newPanel = new ExpandRow(context, host);
        }
        // The flatness check reads the stored skin preference, not the spec argument. The overlay
        // width defaults to 24 and is 0 when gestures are off.
        boolean useGesture = AppUtilsKt.getBooleanPref(context, "use_gesture", false) && !
                isFlatSkin(AppUtilsKt.getStringPref(context, "skin_spec", "paranoid"));
        int gestureWidth = useGesture ? AppUtilsKt.getIntPref(context, "gesture_width", 24) : 0;
        // Each flag flip posts RECHECK_ALL. The panel always ends with the ringer enabled and volume
        // keys disabled.
        if (!newPanel.ringerEnabled) {
            newPanel.ringerEnabled = true;
            newPanel.handler.sendEmptyMessage(BaseVolumeDialog.DialogHandler.RECHECK_ALL);
        }
        if (newPanel.volumeKeysEnabled) {
            newPanel.volumeKeysEnabled = false;
            newPanel.handler.sendEmptyMessage(BaseVolumeDialog.DialogHandler.RECHECK_ALL);
        }
        panel = newPanel;
        // The window manager and both brand flags are set before initViews runs.
        newPanel.windowManager = (WindowManager) newPanel.context.getSystemService(Context.WINDOW_SERVICE);
        // Two device brands drive both flags. One brand vibrates on every release and the other
        // only below Q, while foreground is allowed for either brand only from Q onward.
        newPanel.ringerVibrates = Build.BRAND.equalsIgnoreCase("oppo") || (Build.BRAND.equalsIgnoreCase("realme") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
        newPanel.foregroundAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (Build.BRAND.equalsIgnoreCase("oppo")
                || Build.BRAND.equalsIgnoreCase("realme"));
        newPanel.initViews(null);

        // The panel's controller must be an AudioVolumeController, or the cast throws, and its
        // registry must exist. A null callback or handler throws IllegalArgumentException. Only
        // after these checks is the callback stored against its handler in the registry.
        RowConfig controller = newPanel.controller;
        RowConfig.VolumeStateListener volumeCallback = newPanel.volumeCallback;
        BaseVolumeDialog.DialogHandler handler = newPanel.handler;
        AudioVolumeController.ListenerRegistry registry = ((AudioVolumeController)controller).registry;
        if (registry == null) {
            throw null;
        }
        if (volumeCallback == null || handler == null) {
            throw new IllegalArgumentException();
        }
        registry.callbacks.put(volumeCallback, handler);
        // Message 3 (read the state) is sent only while the controller is alive.
        if (!((AudioVolumeController)newPanel.controller).destroyed) {
            ((AudioVolumeController)newPanel.controller).workerHandler.sendEmptyMessage(3);
        }
        // A media controller set before this skin change moves to the new panel.
        if (mediaCallback != null) {
            mediaCallback.host = panel;
            mediaCallback.attachView();
        }
        // Runs even on the first build, so no earlier overlay survives when gestures are off.
        removeOverlay();
        if (useGesture) {
            skinOverlay = new VolumeGestureOverlay(context, panel, gestureWidth);
            if (skinOverlay.showBackground) {
                skinOverlay.setBackgroundTint(panel.accentTint.getDefaultColor());
            }
            // Rows are reordered, then the root view is added at alpha 0 and removed at once.
            // Failures are ignored, and alpha returns to 1 in every case.
            panel.reorderRows();
            panel.windowParams.alpha = 0;
            try {
                panel.windowManager.addView(panel.rootView, panel.windowParams);
                panel.windowManager.removeView(panel.rootView);
            } catch (Throwable ignored) { }
            panel.windowParams.alpha = 1;
        }
    }

    /**
     * Does nothing when no overlay exists. Otherwise it unhooks the overlay's attach listener from
     * the panel view, removes the gesture view immediately while ignoring any error, and clears
     * the field.
     */
    public final void removeOverlay() {
        if (skinOverlay != null) {
            skinOverlay.skinView.panel.removeOnAttachStateChangeListener(skinOverlay.attachListener);
            try {
                skinOverlay.windowManager.removeViewImmediate(skinOverlay.gestureView);
            } catch (Throwable ignored) { }
            skinOverlay = null;
        }
    }

    /**
     * When an old controller and a panel both exist, the panel's own removeOverlay runs before the
     * field changes. The new controller attaches only if a panel exists, and passing null just
     * detaches the old one.
     */
    public void setMediaCallback(MediaPanelController callback) {
        if (mediaCallback != null && panel != null) {
            panel.removeOverlay();
        }
        mediaCallback = callback;
        if (mediaCallback != null && panel != null) {
            mediaCallback.host = panel;
            mediaCallback.attachView();
        }
    }

    /**
     * Needs the panel that setSkin provides; rows are reordered before the panel is shown.
     */
    public final void resetDialogState() {
        panel.reorderRows();
        panel.show();
    }

    public final void loadBlacklist() {
        MAccessibilityService service = (MAccessibilityService) context;
        Set<String> blacklist = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("blacklist", new HashSet<>(0));
        // The service keeps the ignored-package set, empty by default, and the package of the
        // activity the system resolves for a home intent.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        service.lastPackage = service.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        service.ignoredPackages = blacklist;
    }

    /**
     * Stops any previous monitor first: it unregisters the monitor's session listener when it has
     * a session manager, clears its host's media controller and quits its looper safely. A new
     * monitor is made only when show_media is on, and a SecurityException leaves none. Sessions
     * are registered only while NLService.instance exists.
     */
    public final void updateMediaSession() {
        MAccessibilityService service = (MAccessibilityService) context;
        boolean showMedia = AppUtilsKt.getBooleanPref(context, "show_media", false);
        MediaNotificationListener oldMonitor = service.sessionMonitor;
        MediaNotificationListener monitor = null;
        if (oldMonitor != null) {
            if (oldMonitor.sessionManager != null) {
                oldMonitor.sessionManager.removeOnActiveSessionsChangedListener(oldMonitor.sessionsListener);
            }
            oldMonitor.host.setMediaCallback(null);
            oldMonitor.looper.quitSafely();
        }
        if (showMedia) {
            try {
                monitor = new MediaNotificationListener(service, this);
            } catch (SecurityException ignored) { }
        }
        service.sessionMonitor = monitor;
        if (NLService.instance != null) {
            service.registerMediaSessions();
        }
    }

}
