/*
 * Draws a floating volume panel in an overlay window, with one slider row per audio stream, and
 * keeps it in step with volume state pushed by the controller. The concrete subclass supplies the
 * layouts, icons, show and hide animations and row refresh; initViews builds the view tree, and
 * show and dismiss add the window and animate it in and out. State changes arrive through
 * volumeCallback, which rebuilds the stream list and rebinds every row. Slider drags go back to
 * the controller as stream volumes. All timing, meaning auto-hide, delayed row rechecks and the
 * window recheck, runs through one main-looper handler, so these members are meant to be used on
 * the main thread.
 */
package app.gradient;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Slog;
import android.util.SparseBooleanArray;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.accessibility.overlay.OverlayPanel;
import app.crypto.AppUtilsKt;

import com.welvelia.volume.app.ForegroundActivity;
import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volume.volumedialog.CaptionsToggleImageButton;
import com.welvelia.volume.volumedialog.UltraSlider;
import com.welvelia.volumo.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("RtlHardcoded")
public abstract class BaseVolumeDialog {
    /**
     * Log tag shared by every log call in this class, built from the class by an app helper.
     */
    public static final String TAG = AppUtilsKt.createLogTag(BaseVolumeDialog.class);
    public final Context context;
    /**
     * Volume source and sink; the methods below cast it to AudioVolumeController to set volumes,
     * ringer mode, stream selection and vibration.
     */
    public final RowConfig controller;

    public View rootView;
    public View panel;
    public WindowManager windowManager;
    public WindowManager.LayoutParams windowParams;
    /**
     * True only between a successful addView in show and the window's removal; touch, timeout and
     * row-update logic all branch on it.
     */
    public boolean windowAdded;
    public final DialogHandler handler = new DialogHandler();
    public final List<StreamRow> rows = new ArrayList<>();
    /**
     * Stream ids chosen for the expanded view; setStreams stores them and updateRowVisibility
     * reads them, so setStreams must run before the panel is expanded.
     */
    public int[] streamIds;
    /**
     * Streams that the latest state marks as dynamic; removeStaleRows drops dynamic rows whose
     * stream is no longer in this set.
     */
    public final SparseBooleanArray enabledStreams = new SparseBooleanArray();
    public RowConfig.RowState state;
    /**
     * Whether the panel shows every configured row rather than only the current one; it lengthens
     * the timeout and switches off the captions overlay's touch cut-out.
     */
    public boolean expanded;
    public boolean startExpanded;
    public boolean dimBehind;
    public boolean onlySlide;
    public View dimView;
    public GradientAnimator gradientManager;
    public final Object lock = new Object();
    public WaveManager waveManager;
    public boolean gradientEnabled;
    public ViewCache viewCache;
    public int timeoutMillis;
    public ViewGroup panelContainer;
    public ViewGroup streamContainer;
    public CaptionsToggleImageButton captionsButton;
    public ImageView extraButton;
    public View overlayView;
    public OverlayPanel overlayPanel;
    public View sliderBackground;
    public ImageView modeIcon;
    public View ringerButton;
    public ImageView moreButton;
    public FrameLayout zenIcon;
    /**
     * Stream the controller last reported as active, or -1 before any state; getCurrentRow prefers
     * the row with this id.
     */
    public int focusedStream = -1;
    public boolean ringerVibrates;
    public boolean ringerEnabled = true;
    public int gravity;
    public ColorStateList accentTint;
    public ColorStateList iconTint;
    public int sliderHeight;
    /**
     * Last nonzero offset passed to setOffset, so setExpandedSize can restore the collapsed margin
     * after expanding sets it to 0.
     */
    public int savedOffset;
    public boolean volumeKeysEnabled = true;
    public boolean vibrateAtLimit;
    public boolean foregroundAllowed;
    public boolean showMediaOutput;
    /**
     * Set by dismiss and cleared by show; it stops a second dismiss and picks the dim target alpha
     * in animateDim.
     */
    public boolean hiding;
    /**
     * True while a hover pointer is over the panel, which stretches the auto-hide delay to 16
     * seconds.
     */
    public boolean hoverActive = false;
    /**
     * Makes the next dismiss call a no-op once; adjustStreamVolume sets it right after asking the
     * system to show its volume UI.
     */
    public boolean ignoreNextHide;

    public BaseVolumeDialog(Context context, RowConfig volumeController) {
        this.context = context;
        this.controller = volumeController;
    }

    /**
     * Returns the remote label when one is set, otherwise the string resource named by nameRes; a
     * missing resource gives an empty string and an error log rather than an exception.
     */
    public final String streamLabel(RowConfig.LabelInfo info) {
        String streamString = info.remoteLabel;
        if (streamString != null)
            return streamString;
        try {
            streamString = context.getResources().getString(info.nameRes);
        } catch (Resources.NotFoundException e) {
            streamString = "";
            Slog.e(TAG, "Can't find translation for stream " + info);
        }
        return streamString;
    }

    /**
     * Builds the whole view tree from the subclass layout. A null skin means the live dialog, with
     * full window parameters, every stream row, stored preferences and click handlers. A non-null
     * skin builds a preview with one music row at half volume and the skin's slider height.
     * Because windowParams is created only on the null path, applyGravity, show and the other
     * window code need that path to have run at least once.
     */
    public void initViews(String skin) {
        if (skin == null) {
            viewCache = new ViewCache(context);
            hoverActive = false;
            // Full-screen, non-focusable overlay that still gets outside touches, so touchListener
            // can dismiss on ACTION_OUTSIDE while touches elsewhere reach the apps below.
            windowParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AppUtilsKt.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            windowParams.setTitle("VolumeController");
        }
        rootView = LayoutInflater.from(context).inflate(getLayoutResId(), null, false);
        rootView.setOnTouchListener(touchListener);

        // The layout's first child is taken as the panel that gets moved, faded and measured; the
        // root itself only holds the panel and the optional dim view.
        panel = ((ViewGroup) rootView).getChildAt(0);

        // Any hover event resets the timer; while the pointer is in or moving over the panel,
        // resetTimeout uses the longer 16 second delay.
        panel.setOnHoverListener((view, motionEvent) -> {
            int action = motionEvent.getActionMasked();
            hoverActive = action == MotionEvent.ACTION_HOVER_ENTER ||
                    action == MotionEvent.ACTION_HOVER_MOVE;
            resetTimeout();
            return true;
        });
        sliderBackground = panel.findViewById(R.id.s2205);
        streamContainer = panel.findViewById(R.id.n2453);
        panelContainer = panel.findViewById(R.id.j2309);
        modeIcon = panelContainer.findViewById(R.id.n2310);
        captionsButton = rootView.findViewById(R.id.b2271);
        extraButton = rootView.findViewById(R.id.b2229);
        ringerButton = rootView.findViewById(R.id.t2340);
        moreButton = panel.findViewById(R.id.h2144);
        zenIcon = panelContainer.findViewById(R.id.f2126);
        // Clearing first keeps rebuilds, such as the one after a configuration change, from
        // stacking duplicate rows.
        rows.clear();
        if (skin != null) {
            int[] icons = getDefaultIcons();
            addRow(AudioManager.STREAM_MUSIC, icons[0], icons[1]);
        } else {
            // isSingleVolume is reached inside a catch-all, so if it is absent or throws, the
            // device is treated as having separate volumes and all seven rows are added.
            boolean singleVolume = false;
            try {
                singleVolume = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AudioSystem.isSingleVolume(context);
            } catch (Throwable ignore) {
            }
            int[] icons = getDefaultIcons();
            // Music is always added first, so rows.get(0) is the music row, which the preview
            // branch and getCurrentRow's last fallback rely on.
            addRow(AudioManager.STREAM_MUSIC, icons[0], icons[1]);
            if (!singleVolume) {
                int[] ringIcons = getRingIcons();
                int[] notificationIcons = getNotificationIcons();
                int[] alarmIcons = getAlarmIcons();
                int[] voiceCallIcons = getVoiceCallIcons();
                int[] bluetoothIcons = getBluetoothIcons();
                int[] systemIcons = getSystemIcons();
                addRow(AudioManager.STREAM_RING, ringIcons[0], ringIcons[1]);
                addRow(AudioManager.STREAM_NOTIFICATION, notificationIcons[0], notificationIcons[1]);
                addRow(AudioManager.STREAM_ALARM, alarmIcons[0], alarmIcons[1]);
                addRow(AudioManager.STREAM_VOICE_CALL, voiceCallIcons[0], voiceCallIcons[1]);
                addRow(AudioManager.STREAM_BLUETOOTH_SCO, bluetoothIcons[0], bluetoothIcons[1]);
                addRow(AudioManager.STREAM_SYSTEM, systemIcons[0], systemIcons[1]);
            }
        }
        setupLayout();
        // Without automatic dark mode the stored colors default to 0, fully transparent; the dark
        // variants fall back to an opaque green accent and an opaque dark grey background.
        if (!AppUtilsKt.isAutoDarkModeEnabled(context)) {
            setAccentColor(AppUtilsKt.getIntPref(context, "color_accent", 0));
            applyBackgroundTint(AppUtilsKt.getIntPref(context, "color_background", 0));
        } else {
            setAccentColor(AppUtilsKt.getIntPref(context, "color_accent_dark", 0xFF43DB7B));
            applyBackgroundTint(AppUtilsKt.getIntPref(context, "color_background_dark", 0xFF282828));
        }
        // Only the alpha byte of the stored color is used; the default Color.BLACK has alpha 255,
        // so panel children stay fully opaque unless a color was saved.
        setPanelAlpha(Color.alpha(AppUtilsKt.getIntPref(context, "color_transparency", Color.BLACK)));

        setWaves(AppUtilsKt.getBooleanPref(context, "use_wave", false));
        setAnimateWaves(AppUtilsKt.getBooleanPref(context, "animate_wave", true));
        // The gradient is animated only for the live dialog; a skin preview always gets a static
        // gradient.
        setGradient(AppUtilsKt.getBooleanPref(context, "use_gradient", false),
                skin == null && AppUtilsKt.getBooleanPref(context, "animate_gradient", false));

        if (skin == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // setForceDarkAllowed is called by reflection on Q and later, and any failure
                    // is ignored, so the system dark-mode pass does not recolour the custom panel
                    // colours.
                    View.class.getMethod("setForceDarkAllowed", boolean.class).invoke(rootView, Boolean.FALSE);
                } catch (Throwable ignored) {
                }
            }
            vibrateAtLimit = AppUtilsKt.getBooleanPref(context, "vibrate_at_limit", false);
            showMediaOutput = AppUtilsKt.getBooleanPref(context, "show_media_output", true);
            timeoutMillis = AppUtilsKt.getIntPref(context, "timeout", 3000);
            startExpanded = AppUtilsKt.getBooleanPref(context, "start_expanded", false);
            setOnlySlide(AppUtilsKt.getBooleanPref(context, "only_slide", false));
            setDimBehind(AppUtilsKt.getBooleanPref(context, "dim_behind", false));
            // A stored side equal to that one resource id places the panel on the left; any other
            // value, including the default 0, places it on the right, both vertically centred.
            applyGravity(AppUtilsKt.getIntPref(context, "controller_side", 0) != R.id.w2066 ?
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL);

            setOffset(AppUtilsKt.dpToPx(AppUtilsKt.getIntPref(context, "controller_offset", 0)));
            // sliderHeight is kept in pixels and 0 means no override; setSliderHeight then does
            // nothing and the layout's own heights stay.
            sliderHeight = AppUtilsKt.dpToPx(AppUtilsKt.getIntPref(context, "slider_height", 0));
            setSliderHeight(sliderHeight);
            setStreams(AppUtilsKt.getExpandedStreams(context));
        } else {
            UltraSlider slider = rows.get(0).slider;
            // set variable slider height
            int skinHeight = AppUtilsKt.dpToPx(VolumeDialogController.skinSliderHeight(skin));
            if (skinHeight != 0)
                ((View) slider.getParent()).getLayoutParams().height = skinHeight;
            // The preview slider starts at half of its maximum so the skin's colours show on both
            // the filled and empty parts.
            slider.setProgress(slider.getMax() / 2);
            if (captionsButton != null)
                captionsButton.setVisibility(View.GONE);
            onRowsUpdated();
        }
        // Before any state arrives focusedStream is -1, so this picks the music row and hides the
        // rest.
        updateRowVisibility(getCurrentRow());
        if (skin == null) {
            (modeIcon.getBackground() != null ? modeIcon : (View) modeIcon.getParent())
                    .setOnClickListener(new ControlClickListener2(this));
            updateModeIcon();
            (ringerButton.getBackground() != null ? ringerButton : (View) ringerButton.getParent())
                    .setOnClickListener(new SoundSettingsClickListener(this));
            moreButton.setOnClickListener(new CaptionsToggleClickListener(this));
            if (extraButton != null) {
                extraButton.setOnClickListener(new ControlClickListener(this));
            }
            if (captionsButton != null) {
                // Registers the confirmed-tap callback on the captions button
                captionsButton.listener = new CaptionsCallbackAdapter(this);
                // The gesture detector is created once and given the dialog handler, so its
                // callbacks run on the main looper.
                if (captionsButton.gestureDetector == null)
                    captionsButton.gestureDetector = new GestureDetector(captionsButton.getContext(),
                            captionsButton.gestureListener, handler);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AudioVolumeController audioController = (AudioVolumeController) controller;
                // A destroyed controller is skipped so no message is sent to its worker handler
                // after teardown; the same guard appears in show.
                if (!audioController.destroyed)
                    audioController.workerHandler.sendEmptyMessage(16);
            }
        }
    }

    /**
     * Makes a newly added row match the existing ones. It reads the last row in the list, so it
     * must be called straight after addRow, and copies orientation, grow settings, colours, thumb,
     * waves, gradient and container height from getOtherRow. The new row starts hidden until
     * updateRowVisibility shows it.
     */
    public void copyRowStyle() {
        final StreamRow row = rows.get(rows.size() - 1);
        final StreamRow oldRow = getOtherRow();
        row.slider.setHorizontal(oldRow.slider.horizontal);
        row.slider.setGrowable(oldRow.slider.growable);
        row.slider.setGrowFactor(oldRow.slider.getGrowFactor());
        row.slider.setOnlySlide(onlySlide);
        row.slider.setWaveManager(waveManager);
        View sliderView = row.slider;
        ((View) sliderView.getParent()).getLayoutParams().height =
                ((View) oldRow.slider.getParent()).getLayoutParams().height;
        sliderView.requestLayout();
        row.slider.setProgressColor(oldRow.slider.getProgressPaint().getColor());
        if (oldRow.slider.getThumbPaint() != null)
            row.slider.setThumbColor(oldRow.slider.getThumbPaint().getColor());
        row.slider.setProgressBackgroundColor(oldRow.slider.getProgressBackgroundColor());
        row.slider.setThumbSize(oldRow.slider.getThumbSize());
        row.iconButton.setImageTintList(oldRow.iconButton.getImageTintList());
        row.slider.setGradientColors(oldRow.slider.getGradientColors());
        AppUtilsKt.setVisibleOrGone(row.rowView, false);
    }

    /**
     * The row view's id is set to the stream id; reorderRows finds the music row by that id among
     * streamContainer's children.
     */
    public void initRow(final StreamRow row, final int stream, int iconRes, int iconResMuted) {
        row.streamId = stream;
        row.activeIcon = iconRes;
        row.inactiveIcon = iconResMuted;
        row.rowView = LayoutInflater.from(context).inflate(getRowLayoutResId(), null);
        row.rowView.setId(row.streamId);
        row.rowContainer = row.rowView.findViewById(R.id.f2126);
        row.slider = row.rowView.findViewById(R.id.u2455);
        row.slider.setOnChangeListener(new RowSliderListener(row));
        // The animator and state are cleared so setRowValue makes a fresh animator and bindRow
        // supplies real levels before the slider is moved.
        row.progressAnimator = null;
        row.streamState = null;
        row.iconButton = row.rowView.findViewById(R.id.n2454);
        row.iconButton.setImageResource(iconRes);
        row.iconButton.setOnClickListener(new StreamClickListener(this, row, stream));
    }

    /**
     * Cycles the ringer from the mode icon. Normal goes to vibrate, or to silent without a
     * vibrator. Vibrate goes to silent unless ringerVibrates is set, in which case it returns to
     * normal. Silent returns to normal, first raising the ring volume to 1 if it is 0 so the
     * stream is audible. Nothing happens before the ring stream appears in state.
     */
    public void onRingerClick(View view) {
        RowConfig.LabelInfo streamState = state.states.get(AudioManager.STREAM_RING);
        if (streamState == null)
            return;
        int ringerMode = AudioManager.RINGER_MODE_NORMAL;
        int currentRingerMode = state.ringerMode;
        if (currentRingerMode == AudioManager.RINGER_MODE_NORMAL) {
            ringerMode = ((AudioVolumeController) controller).hasVibrator ? AudioManager.RINGER_MODE_VIBRATE :
                    AudioManager.RINGER_MODE_SILENT;
        } else if (currentRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
            if (!ringerVibrates)
                ringerMode = AudioManager.RINGER_MODE_SILENT;
        } else if (streamState.level == 0) {
            ((AudioVolumeController) controller).setStreamVolume(AudioManager.STREAM_RING, 1);
        }
        updateModeIcon();
        // The haptic for the new mode is played before the controller is told to switch.
        updateRingerMode(ringerMode);
        ((AudioVolumeController) controller).setRingerMode(ringerMode);
        // Collapsed panels restart the timer on each tap; expanded panels keep their current
        // countdown.
        if (!expanded) resetTimeout();
    }

    /**
     * Tapping a row icon toggles mute. For the ring stream it switches between vibrate (or volume
     * 0 without a vibrator) and normal. For other streams it toggles between levelMin and
     * volumeStep, the last nonzero level: with levelMin 0 and volumeStep 7, a row at 0 goes to 7
     * and any other level goes to 0. The stream with id 50 is toggled through the controller's
     * custom mute call instead.
     */
    public void onRowClick(StreamRow row, int stream, View view) {
        ((AudioVolumeController) controller).selectStream(row.streamId);
        if (row.streamId == AudioManager.STREAM_RING) {
            if (state.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                if (((AudioVolumeController) controller).hasVibrator) {
                    ((AudioVolumeController) controller).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else {
                    ((AudioVolumeController) controller).setStreamVolume(stream,
                            row.streamState.level == 0 ? row.volumeStep : 0);
                }
            } else {
                ((AudioVolumeController) controller).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                if (row.streamState.level == 0)
                    ((AudioVolumeController) controller).setStreamVolume(stream, 1);
            }
        } else if (row.streamState != null) {
            if (row.streamId == 50) {
                ((AudioVolumeController) controller).toggleCustomStreamMute(row.streamState.muted);
            } else {
                ((AudioVolumeController) controller).setStreamVolume(stream,
                        row.streamState.level == row.streamState.levelMin ? row.volumeStep : row.streamState.levelMin);
            }
        }
        // Zero makes setRowValue's recent-touch check fail, so the new level is animated in at
        // once instead of being deferred for a second.
        row.lastTouchTime = 0;
        resetTimeout();
    }

    public void refresh() {
        resetState();
        animateOverlay();
    }

    /**
     * Puts the current row first in the collapsed panel. For the music row, leading children are
     * taken off and put back at their index in rows until music, which addRow placed first, is at
     * the front again. For any other stream the active row is moved to index 0. Expanded panels
     * keep their order.
     */
    public void reorderRows() {
        if (expanded) return;
        StreamRow activeRow = getCurrentRow();
        if (activeRow.streamId == AudioManager.STREAM_MUSIC) {
            View first = streamContainer.getChildAt(0);
            while (first.getId() != AudioManager.STREAM_MUSIC) {
                streamContainer.removeView(first);
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).rowView == first)
                        streamContainer.addView(first, i);
                }
                first = streamContainer.getChildAt(0);
            }
        } else {
            streamContainer.removeView(activeRow.rowView);
            streamContainer.addView(activeRow.rowView, 0);
        }
    }

    /**
     * Asks the system to show its own UI for music without changing the volume, flagging the
     * service first that a dialog is expected; a failure is ignored.
     */
    public final void adjustStreamVolume() {
        AudioVolumeController audioController = (AudioVolumeController) controller;
        ((MAccessibilityService) audioController.context).awaitingVolumeDialog = true;
        try {
            audioController.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        } catch (Throwable ignored) {
        }

        // Captions state is refreshed and the timer restarted, then the next dismiss is blocked
        // once.
        syncCaptionsState();
        resetTimeout();
        ignoreNextHide = true;
    }

    /**
     * Plays the haptic for a new ringer mode. Before P, silent and vibrate both use the
     * controller's default vibration. From P on, silent plays a click, normal plays nothing and
     * any other mode plays a double click, and only when the device has a vibrator.
     */
    public final void updateRingerMode(int ringerMode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                ((AudioVolumeController) controller).vibrateDefault();
            return;
        }
        VibrationEffect effect = null;
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                effect = VibrationEffect.get(VibrationEffect.EFFECT_CLICK);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                break;
            default:
                effect = VibrationEffect.get(VibrationEffect.EFFECT_DOUBLE_CLICK);
                break;
        }
        if (effect != null) {
            AudioVolumeController audioController = (AudioVolumeController) controller;
            if (audioController.hasVibrator)
                audioController.vibrator.vibrate(effect, AudioVolumeController.VIBRATION_ATTRIBUTES);
        }
    }

    public abstract void onWindowShown();

    // Restricts touches to the visible panel area
    public final ViewTreeObserver.OnComputeInternalInsetsListener touchableInsetsListener =
            new ViewTreeObserver.OnComputeInternalInsetsListener() {
                @Override
                public void onComputeInternalInsets(ViewTreeObserver.InternalInsetsInfo inoutInfo) {
                    // After destroy clears panel, the listener detaches itself; a failure there is
                    // ignored so the layout pass can go on.
                    if (panel == null) {
                        try {
                            setInsetsListenersAttached(false);
                        } catch (Throwable ignored) {
                        }
                        return;
                    }
                    inoutInfo.setTouchableInsets(ViewTreeObserver.InternalInsetsInfo.TOUCHABLE_INSETS_REGION);
                    final int x = (int) panel.getX();
                    final int y = (int) panel.getY();
                    boolean hasCaptionsOverlay = hasCaptionsOverlay();
                    // With the captions overlay visible in the collapsed panel, the touchable
                    // rectangle is shortened by the overlay's height and narrowed by the overlay
                    // width less the slider background width. For example, a 300 by 500 panel at
                    // (20, 100) with a 200 by 120 overlay and a 60 wide background gives a region
                    // from (20, 100) to (180, 480).
                    inoutInfo.touchableRegion.set(x, y, x + panel.getWidth() -
                                    (hasCaptionsOverlay ? overlayView.getWidth() - sliderBackground.getWidth() : 0),
                            y + panel.getHeight() - (hasCaptionsOverlay ? overlayView.getHeight() : 0));
                }
            };

    public final View.OnApplyWindowInsetsListener applyInsetsListener =
            new View.OnApplyWindowInsetsListener() {
                @Override
                @SuppressLint("NewApi")
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Insets can arrive after destroy has cleared rootView, so they are passed
                    // through unchanged.
                    if (rootView == null) return insets;
                    DisplayCutout cutout = insets.getDisplayCutout();
                    // Only left and right cutout insets are applied as padding so a side panel
                    // clears the notch; top and bottom padding are set to 0.
                    if (cutout != null)
                        rootView.setPadding(cutout.getSafeInsetLeft(), 0, cutout.getSafeInsetRight(), 0);
                    return insets;
                }
            };

    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Outside touches dismiss the dialog only while it is shown; every other event is left
            // unconsumed.
            if (windowAdded && event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            }
            return false;
        }
    };

    public final RowConfig.VolumeStateListener volumeCallback = new RowConfig.VolumeStateListener() {

        @Override
        public void onStateChanged(RowConfig.RowState newState) {
            // A haptic plays only when the ringer has just become vibrate while the window is
            // shown, so the first state and changes while hidden stay silent.
            if (windowAdded && state != null && newState != null &&
                    state.ringerMode != newState.ringerMode && newState.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ((AudioVolumeController) controller).vibrate(
                            VibrationEffect.get(VibrationEffect.EFFECT_HEAVY_CLICK));
                else
                    ((AudioVolumeController) controller).vibrateDefault();
            }
            state = newState;
            // enabledStreams is rebuilt from scratch on every state, so removeStaleRows sees only
            // the current dynamic streams.
            enabledStreams.clear();
            for (int i = 0; i < newState.states.size(); i++) {
                int streamType = newState.states.keyAt(i);
                RowConfig.LabelInfo info = newState.states.valueAt(i);
                if (!info.dynamic)
                    continue;
                enabledStreams.put(streamType, true);
                StreamRow row = findRow(streamType);
                if (row == null) {
                    // An unknown dynamic stream gets a new row with generic icons, styled like the
                    // others and hidden at first.
                    addRow(streamType, R.drawable.c1878, R.drawable.x1879);
                    copyRowStyle();
                }
            }
            // The focused stream is only changed while the window is hidden, so rows do not jump
            // around under the user; a pending auto-hide is restarted so the new row gets the full
            // delay.
            if (focusedStream != newState.activeStream && !windowAdded) {
                focusedStream = newState.activeStream;
                reorderRows();
                updateRowVisibility(getCurrentRow());
                if (handler.hasMessages(DialogHandler.TIMEOUT))
                    resetTimeout();
            }
            // Every row is rebound, including rows just added, so sliders and icons match the new
            // state.
            for (StreamRow row : rows) {
                bindRow(row);
            }
            updateModeIcon();
        }

        @Override
        public void onDismissRequested() {
            BaseVolumeDialog.this.dismiss();
        }

        @Override
        public void onCaptionsComponentStateChanged(boolean available) {
            setCaptionsVisible(available);
        }

        @Override
        public void onShowRequested() {
            BaseVolumeDialog.this.show();
        }

        @Override
        public void onConfigurationChanged() {
            // The window is removed and the views rebuilt with a null skin, so new resources and
            // preferences apply; the old window must go first because initViews replaces rootView
            // and panel.
            BaseVolumeDialog.this.removeWindow();
            BaseVolumeDialog.this.initViews(null);
            ViewCache cache = viewCache;
            // If the view cache holds any view, its update runnable is posted through the first
            // one so it runs after the rebuilt layout.
            if (!cache.views.isEmpty())
                cache.views.keyAt(0).post(cache.updateRunnable);
            reorderRows();
        }
    };

    public abstract void resetState();

    public abstract void onRowsUpdated();

    /**
     * Drops rows whose dynamic stream left enabledStreams. Rows without state, or whose state is
     * not dynamic, are kept. Iterating from the end lets rows.remove(i) run without shifting
     * indices still to be visited.
     */
    public void removeStaleRows() {
        for (int i = rows.size() - 1; i >= 0; i--) {
            StreamRow row = rows.get(i);
            RowConfig.LabelInfo streamState = row.streamState;
            if (streamState != null && streamState.dynamic && !enabledStreams.get(row.streamId)) {
                rows.remove(i);
                streamContainer.removeView(row.rowView);
            }
        }
    }

    /**
     * Appends both the view and the row, so streamContainer's child order starts out equal to the
     * order of rows, which reorderRows relies on.
     */
    public void addRow(int stream, int iconRes, int iconResMuted) {
        final StreamRow row = new StreamRow();
        initRow(row, stream, iconRes, iconResMuted);
        streamContainer.addView(row.rowView);
        rows.add(row);
    }

    /**
     * The field is cleared before the view is removed, so hasCaptionsOverlay reports false at
     * once.
     */
    public void removeOverlay() {
        View view = overlayView;
        overlayView = null;
        if (view != null && getContainer() != null)
            getContainer().removeView(view);
    }

    public void setAccentColor(int color) {
        // An accent of -1, opaque white, is replaced by 0xEFFFFFFF, the same white with alpha
        // 0xEF; other colours are used as given. An active gradient is rebuilt with the new accent
        // and keeps its animated state.
        accentTint = ColorStateList.valueOf(color == -1 ? -1 - 0x10000000 : color);
        if (gradientEnabled)
            setGradient(true, gradientManager != null);
    }

    /**
     * Restarts auto-hide. The delay is 16 seconds while hovering; when expanded it is twice the
     * stored timeout but at least 8 seconds; otherwise it is the stored timeout. With the default
     * 3000 ms, expanded gives 8000 ms, and with 5000 ms it gives 10000 ms.
     */
    public void resetTimeout() {
        handler.removeMessages(DialogHandler.TIMEOUT);
        final int duration = hoverActive ? 16000 :
                expanded ? Math.max(8 * 1000, timeoutMillis * 2) : timeoutMillis;
        handler.sendMessageDelayed(handler.obtainMessage(DialogHandler.TIMEOUT), duration);
    }

    public void fadeAnimator(ViewPropertyAnimator animator, boolean fadeOut) {
        // On P alone the alpha step is skipped and the hide or show uses only the slide.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P)
            animator.alpha(fadeOut ? 0 : 1);
    }

    public abstract ViewPropertyAnimator createHideAnimator();

    public boolean hasCaptionsOverlay() {
        return overlayView != null && !expanded;
    }

    public boolean isPortrait() {
        // On P this always reports portrait, so the slide animation runs on that version in every
        // orientation.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P ||
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * With no animator, the panel is placed at its start position half its measured size off its
     * side: left moves left, right moves right, and otherwise top moves up and bottom moves down.
     * With an animator, the same offset from the laid-out size becomes the slide target. On P both
     * distances are doubled; for example, a 200 px wide right-side panel moves 100 px, or 200 px
     * on P.
     */
    public void applySlideOffset(ViewPropertyAnimator animator) {
        if (animator == null) {
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                panel.setTranslationX(-panel.getMeasuredWidth() / 2f);
            } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                panel.setTranslationX(panel.getMeasuredWidth() / 2f);
            } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                panel.setTranslationY(-panel.getMeasuredHeight() / 2f);
            } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                panel.setTranslationY(panel.getMeasuredHeight() / 2f);
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                panel.setTranslationX(panel.getTranslationX() * 2);
                panel.setTranslationY(panel.getTranslationY() * 2);
            }
        } else {
            float x = 0;
            float y = 0;
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                x = -panel.getWidth() / 2f;
            } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                x = panel.getWidth() / 2f;
            } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                y = -panel.getHeight() / 2f;
            } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                y = panel.getHeight() / 2f;
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                x *= 2;
                y *= 2;
            }
            // Only a nonzero axis is animated, so the other axis keeps whatever translation it
            // has.
            if (x != 0)
                animator.translationX(x);
            if (y != 0)
                animator.translationY(y);
        }
    }

    /**
     * Icons turn white on a dark background and black on a light one. The background tint goes to
     * streamContainer when it has its own background, otherwise to sliderBackground, so only one
     * of them is tinted.
     */
    public void applyBackgroundTint(int backgroundColor) {
        ColorStateList tint = ColorStateList.valueOf(backgroundColor);
        if (AppUtilsKt.isDarkColor(backgroundColor))
            iconTint = ColorStateList.valueOf(Color.WHITE);
        else
            iconTint = ColorStateList.valueOf(Color.BLACK);

        panelContainer.setBackgroundTintList(tint);
        if (streamContainer.getBackground() != null)
            streamContainer.setBackgroundTintList(tint);
        else
            sliderBackground.setBackgroundTintList(tint);
        ((ImageView) zenIcon.getChildAt(0)).setImageTintList(iconTint);
        // Each row's icon is taken to be the first child of its row container.
        for (StreamRow row : rows)
            ((ImageView) row.rowContainer.getChildAt(0)).setImageTintList(iconTint);

        if (captionsButton != null) {
            captionsButton.setBackgroundTintList(tint);
            captionsButton.setImageTintList(iconTint);
        }
        if (extraButton != null) {
            extraButton.setBackgroundTintList(tint);
            extraButton.setImageTintList(iconTint);
        }
    }

    /**
     * The gradient pauses while waves are animating and runs when they are not.
     */
    public void setAnimateWaves(boolean animateWaves) {
        if (waveManager != null)
            waveManager.animated = animateWaves;
        if (gradientManager != null)
            gradientManager.paused = waveManager != null && waveManager.animated;
    }

    /**
     * Sets the slider to its own current progress; setWaves posts this after swapping the wave
     * manager.
     */
    public static void resetProgress(StreamRow row) {
        row.slider.setProgress(row.slider.getProgress());
    }


    public abstract int getLayoutResId();

    public abstract int getRowLayoutResId();

    /**
     * Ten dp converted to pixels for the current display.
     */
    public int getDefaultOffset() {
        return AppUtilsKt.dpToPx(10);
    }

    public abstract int[] getDefaultIcons();

    public abstract int[] getVoiceCallIcons();

    public abstract int[] getRingIcons();

    public abstract int[] getAlarmIcons();

    public abstract int[] getBluetoothIcons();

    public abstract int[] getSystemIcons();

    public abstract int[] getNotificationIcons();

    public abstract int getRingerResId();

    public abstract void setupLayout();

    /**
     * Sets the spoken description from the ringer mode, with anything that is not silent or
     * vibrate read as normal, and adds a click action whose label names what a tap will do.
     */
    public final void setRingerIconAccessibility(View view, int ringerMode, String actionLabel) {
        String description;
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                description = context.getString(R.string.p2956);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                description = context.getString(R.string.k2957);
                break;
            default:
                description = context.getString(R.string.g2955);
        }
        // Set accessibility text
        view.setContentDescription(description);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfo.AccessibilityAction action = new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_CLICK, actionLabel);
                info.addAction(action);
            }
        });
    }

    /**
     * Fades the captions overlay in over 300 ms when expanded and out over 250 ms when collapsed;
     * without an overlay nothing happens.
     */
    public void animateOverlay() {
        View view = overlayView;
        if (view == null)
            return;
        if (expanded)
            view.animate().alpha(1f).setInterpolator(Interpolators.FADE_IN).setDuration(300);
        else
            view.animate().alpha(0f).setInterpolator(Interpolators.FADE_OUT).setDuration(250);
    }

    /**
     * Adds or removes the touchable-region listener, plus the cutout listener on P and later;
     * without a root view it does nothing.
     */
    public void setInsetsListenersAttached(boolean isAttached) {
        if (rootView == null)
            return;
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        if (isAttached) {
            observer.addOnComputeInternalInsetsListener(touchableInsetsListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                rootView.setOnApplyWindowInsetsListener(applyInsetsListener);
        } else {
            observer.removeOnComputeInternalInsetsListener(touchableInsetsListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                rootView.setOnApplyWindowInsetsListener(null);
        }
    }

    public void addOverlayView(View overlay) {
        getContainer().addView(overlay);
    }

    /**
     * Shows or hides the captions button; only when showing does it re-read the captions setting
     * so the icon matches.
     */
    public void setCaptionsVisible(boolean visible) {
        if (captionsButton != null)
            captionsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        syncCaptionsState();
    }

    /**
     * Reads the secure setting odi_captions_enabled, where 1 means on and an unset value means
     * off. The button is updated only when its flag differs, and then its flag, its accessibility
     * click label and its image change together; the image is set through a runnable posted to the
     * dialog handler.
     */
    public void syncCaptionsState() {
        if (captionsButton == null) return;
        ContentResolver resolver = ((AudioVolumeController) controller).context.getContentResolver();
        boolean isEnabled = Settings.Secure.getInt(resolver, "odi_captions_enabled", 0) == 1;
        if (captionsButton.getCaptionsEnabled() != isEnabled) {
            CaptionsToggleImageButton button = captionsButton;
            button.captionsEnabled = isEnabled;
            ViewCompat.replaceAccessibilityAction(button,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                    isEnabled ? "disable" : "enable", new CaptionsAccessibilityDelegate(button));
            handler.post(button.setImageResourceAsync(button.captionsEnabled ? R.drawable.i1876
                    : R.drawable.e1877));
        }
    }

    public final void animateDim() {
        // Without a dim view this does nothing; otherwise it fades the dim view to 0 while hiding
        // and to 1 while showing.
        if (dimBehind)
            dimView.animate()
                    .alpha(hiding ? 0f : 1f)
                    .setInterpolator(Interpolators.FADE_IN);
    }

    /**
     * Applies one gravity to the window, the panel and its layout parameters. The stream container
     * is set left-to-right for a left panel and right-to-left for a right panel, so the rows'
     * order is mirrored to match the side.
     */
    public void applyGravity(int newGravity) {
        gravity = newGravity;
        windowParams.gravity = newGravity;
        if (panel instanceof LinearLayout)
            ((LinearLayout) panel).setGravity(newGravity);
        ((FrameLayout.LayoutParams) panel.getLayoutParams()).gravity = gravity;
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
            streamContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
            streamContainer.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * A positive offset becomes a top margin and a negative one a bottom margin of the same size;
     * for example, -24 gives bottom 24 and top 0. Zero clears both margins without changing
     * savedOffset.
     */
    public void setOffset(int offset) {
        if (offset != 0)
            savedOffset = offset;
        if (offset > 0) {
            ((FrameLayout.LayoutParams) panel.getLayoutParams()).topMargin = offset;
            ((FrameLayout.LayoutParams) panel.getLayoutParams()).bottomMargin = 0;
        } else {
            ((FrameLayout.LayoutParams) panel.getLayoutParams()).bottomMargin = -offset;
            ((FrameLayout.LayoutParams) panel.getLayoutParams()).topMargin = 0;
        }
    }

    public void setDimBehind(boolean dimBehind) {
        // A rebuilt root has no dim view yet, so it gets a new one.
        if (this.dimBehind == dimBehind && (dimView == null || dimView.getParent() == rootView))
            return;
        // The dim view goes in at index 0 under the panel and starts at alpha 0; animateDim fades
        // it in when the dialog shows.
        this.dimBehind = dimBehind;
        if (dimBehind) {
            dimView = new View(context);
            dimView.setAlpha(0);
            dimView.setBackgroundColor(0x43000000);
            ((ViewGroup) rootView).addView(dimView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            ((ViewGroup) rootView).removeView(dimView);
            dimView = null;
        }
    }

    /**
     * Expanding drops the offset and caps slider height at 41 percent of the display height; for a
     * 2000 px display the cap is 820 px, so a 1000 px slider shrinks to 820. Collapsing restores
     * the saved offset and the stored height. With sliderHeight 0 the minimum is 0 and
     * setSliderHeight leaves heights unchanged.
     */
    public void setExpandedSize(boolean expanded) {
        if (expanded) {
            setOffset(0);
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            setSliderHeight((int) Math.min(sliderHeight, size.y * 0.41f));
        } else {
            setOffset(savedOffset);
            setSliderHeight(sliderHeight);
        }
    }

    public void alignCaptionsMargin(ViewGroup.MarginLayoutParams overlayParams) {
        ViewGroup.MarginLayoutParams buttonParams =
                (ViewGroup.MarginLayoutParams) captionsButton.getLayoutParams();
        // Only the top margin is copied, so the overlay's top lines up with the captions button.
        overlayParams.topMargin = buttonParams.topMargin;
    }

    public void ensureOverlay() {
        // lock guards overlayPanel; the subclass clears the field when the panel is dismissed, so
        // the next call builds a new panel. The panel takes the dialog's gravity, accent and icon
        // colours, the captions button tint and the panel's margins, so captionsButton, accentTint
        // and iconTint must already be set.
        synchronized (lock) {
            if (overlayPanel == null) {
                overlayPanel = new OverlayPanel(context) {
                    @Override
                    public void onDismissed() {
                        synchronized (lock) {
                            overlayPanel = null;
                        }
                    }
                };
                overlayPanel.layoutParams.gravity = gravity;
                overlayPanel.attach();
                overlayPanel.applyStyle(
                        accentTint.getDefaultColor(), iconTint.getDefaultColor(),
                        captionsButton.getBackgroundTintList(),
                        ((FrameLayout.LayoutParams) panel.getLayoutParams()).topMargin,
                        ((FrameLayout.LayoutParams) panel.getLayoutParams()).bottomMargin
                );
            }
        }
    }

    /**
     * Stores the expanded stream list and hides the more button when it has a single entry. If the
     * list contains 50, a row for that id is added once and the controller enables the custom
     * stream; otherwise an existing row with that id is removed and the custom stream is disabled.
     */
    public void setStreams(int[] streamIds) {
        this.streamIds = streamIds;
        moreButton.setVisibility(streamIds.length == 1 ? View.GONE : View.VISIBLE);
        for (int streamId : streamIds) {
            if (streamId == 50) {
                if (findRow(50) == null) {
                    addRow(50, R.drawable.m1786, R.drawable.f1787);
                    copyRowStyle();
                    ((AudioVolumeController) controller).setCustomStreamEnabled(true);
                }
                return;
            }
        }
        for (StreamRow row : rows) {
            if (row.streamId == 50) {
                if (rows.remove(row)) {
                    streamContainer.removeView(row.rowView);
                    ((AudioVolumeController) controller).setCustomStreamEnabled(false);
                }
                // The method returns straight after rows.remove so the for-each loop never moves
                // on over the changed list.
                return;
            }
        }
    }

    /**
     * Detaches the insets listeners, then clears rows, removes the window and overlay, drops view
     * and window references, and unregisters from the controller. A shown dialog is dismissed
     * first and torn down 500 ms later, so the hide animation runs before the view is removed.
     */
    public void destroy() {
        if (rootView != null)
            setInsetsListenersAttached(false);
        final Runnable doDestroy = new Runnable() {
            @Override
            public void run() {
                rows.clear();
                try {
                    if (windowAdded) {
                        windowManager.removeViewImmediate(rootView);
                        windowAdded = false;
                    }
                } catch (Throwable ignored) {
                }
                removeOverlay();
                rootView = null;
                panel = null;
                windowManager = null;
                windowParams = null;

                if (controller != null) {
                    ((AudioVolumeController) controller).registry.callbacks.remove(volumeCallback);
                    // Every pending show, timeout and row message is dropped, so nothing runs
                    // against the cleared views.
                    handler.removeCallbacksAndMessages(null);
                }
            }
        };
        if (windowAdded) {
            dismiss();
            handler.postDelayed(doDestroy, 500);
        } else
            doDestroy.run();
    }

    /**
     * Removes the window at once, with no animation. The finally block resets windowAdded and
     * detaches the listeners even when removal throws, and queues a full recheck that prunes stale
     * rows and rebinds every row.
     */
    public void removeWindow() {
        if (panel == null || !windowAdded)
            return;
        try {
            windowManager.removeViewImmediate(rootView);
        } finally {
            windowAdded = false;
            setInsetsListenersAttached(false);
            handler.sendEmptyMessage(DialogHandler.RECHECK_ALL);
        }
    }

    /**
     * Hides the dialog. It does nothing while already hiding or after destroy, and once when
     * ignoreNextHide is set. Otherwise it cancels pending show and timeout messages and any
     * running panel animation, stops gradient and waves, hides the overlay, starts the subclass
     * hide animator with fade and, in portrait, slide, and fades the dim layer. The window itself
     * stays attached.
     */
    public void dismiss() {
        if (hiding || panel == null)
            return;

        if (ignoreNextHide) {
            ignoreNextHide = false;
            return;
        }
        handler.removeMessages(DialogHandler.TIMEOUT);
        handler.removeMessages(DialogHandler.SHOW);
        panel.animate().cancel();
        if (gradientManager != null)
            gradientManager.setRunning(false);
        if (waveManager != null)
            waveManager.setRunning(false);
        if (overlayView != null)
            overlayView.setAlpha(0);
        ViewPropertyAnimator animator = createHideAnimator();
        if (animator != null) {
            fadeAnimator(animator, true);
            if (isPortrait())
                applySlideOffset(animator);
            animator.start();
        }
        hiding = true;
        animateDim();
    }

    /**
     * Clears hiding and restarts the timer even when the window is already attached, so repeated
     * show calls only extend the visible time. The window is added only the first time; if addView
     * throws, the method returns with windowAdded still false.
     */
    public void show() {
        hiding = false;
        handler.removeMessages(DialogHandler.SHOW);
        handler.removeMessages(DialogHandler.TIMEOUT);
        resetTimeout();
        if (windowAdded)
            return;

        // The forward-navigation soft input flag is present only for the addView call and removed
        // right after.
        windowParams.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        try {
            windowManager.addView(rootView, windowParams);
        } catch (Throwable ignored) {
            return;
        }
        windowParams.softInputMode &= ~WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        setInsetsListenersAttached(true);
        windowAdded = true;

        // A panel not yet laid out is measured here so applySlideOffset has a nonzero measured
        // size to place it from.
        if (panel.getWidth() == 0)
            panel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (isPortrait())
            applySlideOffset(null);
        onWindowShown();
        animateDim();

        // With start expanded set, the expanded flag is set at once and the expansion itself is
        // posted to run after the panel's next layout.
        if (startExpanded) {
            expanded = true;
            panel.post(new ExpandRunnable(this));
        }
        if (!windowAdded) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AudioVolumeController audioController = (AudioVolumeController) controller;
            if (!audioController.destroyed)
                audioController.workerHandler.sendEmptyMessage(16);
        }
        if (gradientManager != null)
            gradientManager.setRunning(true);
        if (waveManager != null)
            waveManager.setRunning(true);
    }

    /**
     * Passes the setting to every row slider only when it changes; copyRowStyle gives later rows
     * the current value.
     */
    public void setOnlySlide(boolean onlySlide) {
        if (this.onlySlide == onlySlide)
            return;
        this.onlySlide = onlySlide;
        for (StreamRow row : rows) {
            row.slider.setOnlySlide(onlySlide);
        }
    }

    /**
     * Picks the mode icon and its spoken text from ringer mode and zen state; without state or a
     * ring stream it does nothing. Silent shows the muted ring icon and vibrate shows the ringer
     * icon. In normal mode the muted ring icon shows only when the ring stream is muted, or at
     * level 0 with ringerEnabled, and zen is not already muting it.
     */
    public void updateModeIcon() {
        if (state == null)
            return;
        final RowConfig.LabelInfo audioStreamState = state.states.get(AudioManager.STREAM_RING);
        if (audioStreamState == null) return;
        // zen modes: 1 priority only, 2 total silence, 3 alarms only
        final boolean isZenMuted = state.zenMode == Settings.Global.ZEN_MODE_ALARMS ||
                state.zenMode == Settings.Global.ZEN_MODE_NO_INTERRUPTIONS ||
                (state.zenMode == Settings.Global.ZEN_MODE_IMPORTANT_INTERRUPTIONS && state.disallowRinger);
        // The zen indicator is shown only for the zen states that silence the ringer.
        setZenIconHidden(!isZenMuted);
        // Update primary mode icon
        switch (state.ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                modeIcon.setImageResource(getRingIcons()[1]);
                setRingerIconAccessibility(modeIcon, AudioManager.RINGER_MODE_SILENT,
                        context.getString(R.string.k2953));
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                modeIcon.setImageResource(getRingerResId());
                setRingerIconAccessibility(modeIcon, AudioManager.RINGER_MODE_VIBRATE,
                        context.getString(R.string.m2952));
                break;
            default:
                final boolean isMuted = (ringerEnabled && audioStreamState.level == 0) ||
                        audioStreamState.muted;
                if (!isZenMuted && isMuted) {
                    modeIcon.setImageResource(getRingIcons()[1]);
                    setRingerIconAccessibility(modeIcon, AudioManager.RINGER_MODE_NORMAL,
                            context.getString(R.string.k2953));
                } else {
                    modeIcon.setImageResource(getRingIcons()[0]);
                    if (((AudioVolumeController) controller).hasVibrator)
                        setRingerIconAccessibility(modeIcon, AudioManager.RINGER_MODE_NORMAL,
                                context.getString(R.string.i2954));
                    else
                        setRingerIconAccessibility(modeIcon, AudioManager.RINGER_MODE_NORMAL,
                                context.getString(R.string.m2952));
                }
                break;
        }
    }

    /**
     * Below P the zen indicator's visibility is never changed.
     */
    public void setZenIconHidden(boolean hidden) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return;
        zenIcon.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the given row and hides the rest. When expanded, rows with stream id 100 or above and
     * rows listed in streamIds are shown too. Stale dynamic rows are pruned only while the window
     * is hidden, so visible rows are not removed.
     */
    public void updateRowVisibility(final StreamRow row) {
        if (row == null) return;
        if (!windowAdded) removeStaleRows();
        for (StreamRow otherRow : rows) {
            boolean visible = otherRow == row;
            if (!visible && expanded) {
                if (otherRow.streamId >= 100) {
                    visible = true;
                } else {
                    for (int streamId : streamIds) {
                        if (streamId == otherRow.streamId) {
                            visible = true;
                            break;
                        }
                    }
                }
            }
            AppUtilsKt.setVisibleOrGone(otherRow.rowView, visible);
        }
    }

    public void setRowHidden(StreamRow row, boolean hidden) {
        row.rowContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Zero means no override and changes nothing. Otherwise each row's slider container gets the
     * height and the slider is asked to lay out again; the shared background wraps its content so
     * it follows the new height.
     */
    public void setSliderHeight(int height) {
        if (height == 0)
            return;
        for (StreamRow row : rows) {
            View sliderView = row.slider;
            ((View) sliderView.getParent()).getLayoutParams().height = height;
            sliderView.requestLayout();
        }
        sliderBackground.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public final StreamRow findRow(int stream) {
        for (StreamRow row : rows)
            if (row.streamId == stream)
                return row;
        return null;
    }

    /**
     * Zero colours and a null tint leave the current value, so a caller can change only some
     * properties.
     */
    public void applyColors(int sliderColor, int progressBackgroundColor,
                            int sliderThumbColor, ColorStateList iconTintList) {
        for (StreamRow row : rows) {
            if (sliderColor != 0)
                row.slider.setProgressColor(sliderColor);
            if (sliderThumbColor != 0)
                row.slider.setThumbColor(sliderThumbColor);
            if (progressBackgroundColor != 0)
                row.slider.setProgressBackgroundColor(progressBackgroundColor);
            if (iconTintList != null)
                row.iconButton.setImageTintList(iconTintList);
        }
    }

    /**
     * Returns the focused stream's row, or the music row, or the first row; it returns null only
     * when there are no rows.
     */
    public StreamRow getCurrentRow() {
        if (rows.isEmpty())
            return null;
        for (StreamRow row : rows)
            if (row.streamId == focusedStream)
                return row;
        for (StreamRow row : rows)
            if (row.streamId == AudioManager.STREAM_MUSIC)
                return row;
        return rows.get(0);
    }

    /**
     * Maps an alpha of 0 to 255 onto each direct child of the panel; 128 gives about 0.5. The
     * panel's own alpha stays unchanged, so the dim view, a sibling of the panel, is not affected.
     */
    public void setPanelAlpha(int alpha) {
        for (int i = 0; i < ((ViewGroup) panel).getChildCount(); i++) {
            ((ViewGroup) panel).getChildAt(i).setAlpha((float) alpha / 255f);
        }
    }

    /**
     * Builds a two-colour gradient from the dialog accent and the app accent. When animated, one
     * animator is reused and its start and end colours are updated in place; a static gradient
     * drops the animator. Turning the gradient off stops any animator and clears every slider's
     * gradient.
     */
    public void setGradient(boolean gradientEnabled, boolean animate) {
        this.gradientEnabled = gradientEnabled;
        if (gradientEnabled) {
            final int baseColor = accentTint.getDefaultColor();
            final int accentColor = AppUtilsKt.getAccentColor(context);
            final int[] gradientColors = {baseColor, accentColor};
            if (animate) {
                if (gradientManager == null) {
                    gradientManager = new GradientAnimator(rows);
                    gradientManager.paused = waveManager != null && waveManager.animated;
                }
                GradientAnimator animator = gradientManager;
                System.arraycopy(gradientColors, 0, animator.colors, 0, 2);
                animator.startColor = animator.colors[0];
                animator.endColor = animator.colors[1];
            } else {
                gradientManager = null;
            }
            for (StreamRow row : rows) {
                row.slider.setGradientColors(gradientColors);
                row.slider.updateGradient();
            }
        } else {
            if (gradientManager != null) {
                gradientManager.setRunning(false);
                gradientManager = null;
            }
            for (StreamRow row : rows) {
                row.slider.setGradientColors(null);
                row.slider.updateGradient();
            }
        }
    }

    public void setWaves(boolean useWaves) {
        // A new wave manager is made on every call, so settings already applied to an older one
        // are not carried over.
        waveManager = useWaves ? new WaveManager(rows) : null;
        if (useWaves) {
            final int waveCount = AppUtilsKt.getIntPref(context, "wave_number", 3);
            if (waveManager != null)
                waveManager.waveCount = waveCount;
            // The wave height is read as a float directly from the default preferences, unlike the
            // int helpers used for the other wave settings.
            final float height = PreferenceManager.getDefaultSharedPreferences(context).getFloat("wave_height", 3.5f);
            if (waveManager != null)
                waveManager.waveHeight = height;
            final int frequency = AppUtilsKt.getIntPref(context, "wave_frequency", 8);
            // Stored frequency is in tenths, so the default 8 becomes 0.8; speed is scaled by
            // -0.01, so the default 4 becomes -0.04.
            if (waveManager != null)
                waveManager.frequency = frequency / 10f;
            final int speed = AppUtilsKt.getIntPref(context, "wave_speed", 4);
            if (waveManager != null)
                waveManager.speed = -0.01f * speed;
        } else if (gradientManager != null) {
            gradientManager.paused = false;
        }
        // Every slider is reset to full progress-paint alpha and given the new manager, or none;
        // with waves on, each row's progress is re-applied after the slider handles its next
        // posted message.
        for (final StreamRow row : rows) {
            row.slider.getProgressPaint().setAlpha(255);
            row.slider.setWaveManager(waveManager);
            if (useWaves)
                row.slider.post(() -> resetProgress(row));
        }
    }

    /**
     * Copies one stream's state onto its row: slider range, icon, enabled state, spoken text and
     * value. Without state for the row's stream it does nothing.
     */
    public void bindRow(StreamRow row) {
        if (state == null) return;
        final RowConfig.LabelInfo audioStreamState = state.states.get(row.streamId);
        if (audioStreamState == null) return;
        row.streamState = audioStreamState;
        // volumeStep keeps the last nonzero level so a mute toggle in onRowClick can return to it.
        if (row.streamState.level > 0)
            row.volumeStep = row.streamState.level;
        // A reported level equal to the pending one means the drag's request arrived, so the next
        // drag step is sent again.
        if (row.streamState.level == row.pendingVolume)
            row.pendingVolume = -1;
        final boolean isRingStream = row.streamId == AudioManager.STREAM_RING;
        final boolean isSystemStream = row.streamId == AudioManager.STREAM_SYSTEM;
        final boolean isAlarmStream = row.streamId == AudioManager.STREAM_ALARM;
        final boolean isMusicStream = row.streamId == AudioManager.STREAM_MUSIC;
        final boolean isRingVibrate = isRingStream && state.ringerMode == AudioManager.RINGER_MODE_VIBRATE;
        final boolean isRingSilent = isRingStream && state.ringerMode == AudioManager.RINGER_MODE_SILENT;
        final boolean isZenPriorityOnly = state.zenMode == Settings.Global.ZEN_MODE_IMPORTANT_INTERRUPTIONS;
        final boolean isZenAlarms = state.zenMode == Settings.Global.ZEN_MODE_ALARMS;
        final boolean isZenNone = state.zenMode == Settings.Global.ZEN_MODE_NO_INTERRUPTIONS;
        // Zen muting by mode: alarms-only silences ring and system; no interruptions also silences
        // alarm and music; priority silences each of these four only when its disallow flag is
        // set. Other modes mute nothing.
        final boolean zenMuted = isZenAlarms ? isRingStream || isSystemStream :
                isZenNone ? isRingStream || isSystemStream || isAlarmStream || isMusicStream :
                        isZenPriorityOnly && ((isAlarmStream && state.disallowAlarms) || (isMusicStream &&
                                state.disallowMedia) || (isRingStream && state.disallowRinger) ||
                                (isSystemStream && state.disallowSystem));

        // Slider units are levels times 100, so a stream with 15 levels gets a maximum of 1500,
        // which leaves room for smooth drags between steps.
        int max = row.streamState.levelMax * 100;
        if (max != row.slider.getMax())
            row.slider.setMax(max);
        int min = row.streamState.levelMin * 100;
        if (min != row.slider.getMin())
            row.slider.setMin(min);

        // The icon is tappable when the ringer is enabled or the stream can be muted, and never
        // while zen mutes the stream; a disabled icon is drawn at half opacity.
        boolean iconEnabled = (ringerEnabled || row.streamState.muteSupported) && !zenMuted;
        row.iconButton.setEnabled(iconEnabled);
        row.iconButton.setAlpha(iconEnabled ? 1 : 0.5f);
        // Icon priority: ring in vibrate uses the ringer icon; ring in silent or a zen-muted
        // stream uses the row's inactive icon; a stream routed to Bluetooth uses the Bluetooth
        // pair; otherwise the inactive icon appears when muted, or at level 0 with ringerEnabled,
        // and the active icon in every other case.
        final int icon = isRingVibrate ? getRingerResId() :
                isRingSilent || zenMuted ? row.inactiveIcon :
                        row.streamState.routedToBluetooth ?
                                (row.streamState.muted ? getBluetoothIcons()[1] : getBluetoothIcons()[0]) :
                                (ringerEnabled && row.streamState.level == 0)
                                        || row.streamState.muted ? row.inactiveIcon : row.activeIcon;
        row.iconButton.setImageResource(icon);

        if (iconEnabled) {
            if (isRingStream) {
                if (isRingVibrate)
                    row.iconButton.setContentDescription(context.getString(
                            R.string.b2959, streamLabel(row.streamState)));
                else if (((AudioVolumeController) controller).hasVibrator) {
                    row.iconButton.setContentDescription(context.getString(
                            R.string.r2960, streamLabel(row.streamState)));
                } else {
                    row.iconButton.setContentDescription(context.getString(
                            R.string.d2958, streamLabel(row.streamState)));
                }
            } else {
                if (row.streamState.muted || (ringerEnabled && row.streamState.level == 0)) {
                    row.iconButton.setContentDescription(context.getString(
                            R.string.b2959, streamLabel(row.streamState)));
                } else {
                    row.iconButton.setContentDescription(context.getString(
                            R.string.d2958, streamLabel(row.streamState)));
                }
            }
        } else {
            row.iconButton.setContentDescription(streamLabel(row.streamState));
        }

        // A zen-muted row drops its touch flag so the slider value below is still applied.
        if (zenMuted)
            row.sliderTouched = false;
        setRowHidden(row, !zenMuted);
        // A muted stream shows 0 unless it is the ring stream, zen-muted or the stream with id 50,
        // which keep their real level.
        final int progress = !row.streamState.muted || isRingStream || zenMuted ||
                row.streamId == 50 ? row.streamState.level : 0;
        setRowValue(row, !zenMuted, progress);
    }

    /**
     * Returns the first row whose stream is not focused, or the first row when every row is
     * focused; with no rows rows.get(0) throws.
     */
    public StreamRow getOtherRow() {
        for (int i = 0; i < rows.size(); i++) {
            StreamRow otherRow = rows.get(i);
            if (otherRow.streamId != focusedStream)
                return otherRow;
        }
        return rows.get(0);
    }

    /**
     * Moves the slider to a reported level without fighting the user. It does nothing while a
     * finger is on the slider. Within one second of the last touch on a visible, shown row, the
     * update is pushed to that second's end. A shown, visible row animates over 200 ms; otherwise
     * the value is set directly.
     */
    public void setRowValue(StreamRow row, boolean enable, int progress) {
        row.slider.setEnabled(enable);
        if (row.streamId == focusedStream)
            row.slider.requestFocus();
        if (row.sliderTouched)
            return;

        final int initialProgress = row.slider.getProgress();
        final int steppedProgress = progressToStep(row.slider, initialProgress);

        boolean rowVisible = row.rowView.getVisibility() == View.VISIBLE;
        boolean userAttempting = (SystemClock.uptimeMillis() - row.lastTouchTime) < 1000;
        // Any earlier deferred update for this row is dropped first, so at most one UPDATE_ROW
        // message per row is queued.
        handler.removeMessages(DialogHandler.UPDATE_ROW, row);
        if (windowAdded && rowVisible && userAttempting) {
            Message msg = handler.obtainMessage(DialogHandler.UPDATE_ROW, row);
            handler.sendMessageAtTime(msg, row.lastTouchTime + 1000);
            return;
        }

        // If the slider already sits within the target step on a shown row, it is left where the
        // user put it rather than snapped to the exact level.
        if (progress == steppedProgress && windowAdded && rowVisible)
            return;

        int intendedLevel = progress * 100;
        if (initialProgress == intendedLevel)
            return;

        if (windowAdded && rowVisible) {
            // An animation already running to the same target is left alone so repeated identical
            // states do not restart it.
            if (row.progressAnimator != null && row.progressAnimator.isRunning()
                    && row.animatedTarget == intendedLevel)
                return;
            if (row.progressAnimator == null) {
                row.progressAnimator = ObjectAnimator.ofInt(row.slider, "progress", initialProgress, intendedLevel);
                row.progressAnimator.setInterpolator(new DecelerateInterpolator());
            } else {
                row.progressAnimator.cancel();
                row.progressAnimator.setIntValues(initialProgress, intendedLevel);
            }
            row.animatedTarget = intendedLevel;
            row.progressAnimator.setDuration(200);
            row.progressAnimator.start();
        } else {
            if (row.progressAnimator != null)
                row.progressAnimator.cancel();
            row.slider.setProgress(intendedLevel);
        }
    }

    public ViewGroup getContainer() {
        return (ViewGroup) panel;
    }

    /**
     * Turns slider progress into a volume step: 0 gives 0, the maximum gives the top step, and
     * anything in between maps to 1 through steps - 1. With a maximum of 1500, progress 1 gives 1,
     * 750 gives (0.5 * 14) + 1 = 8, and 1499 gives 14.
     */
    public static int progressToStep(UltraSlider slider, int progress) {
        int max = slider.getMax();
        int stepsCount = max / 100;
        int stepProgress;
        if (progress == 0) stepProgress = 0; // muted
        else if (progress == max) stepProgress = stepsCount; // max
        else stepProgress = (int) ((progress / ((float) max)) * (stepsCount - 1)) + 1;
        return stepProgress;
    }

    /**
     * Views and bookkeeping for one stream's row; rows holds one per stream shown in the panel.
     */
    public static class StreamRow {
        public View rowView;
        public FrameLayout rowContainer;
        public UltraSlider slider;
        public ObjectAnimator progressAnimator;
        /**
         * Slider-unit value the current progress animation is heading for, used to skip restarting
         * the same animation.
         */
        public int animatedTarget;
        public int activeIcon;
        public int inactiveIcon;
        public ImageButton iconButton;
        /**
         * Last nonzero level seen for the stream, starting at 1; onRowClick restores it when
         * unmuting.
         */
        public int volumeStep = 1;
        public int streamId;
        public RowConfig.LabelInfo streamState;
        /**
         * True from the start to the end of a drag; while set, setRowValue leaves the slider
         * alone.
         */
        public boolean sliderTouched;
        /**
         * Uptime of the last drag step or drag end, or 0 after an icon tap; setRowValue defers
         * updates for one second after it.
         */
        public long lastTouchTime;
        /**
         * Level last sent to the controller during a drag, or -1 when none is waiting; bindRow
         * clears it once the state shows it.
         */
        public int pendingVolume = -1;
    }

    public final class RowSliderListener implements UltraSlider.SliderChangeListener {
        public final StreamRow row;

        private RowSliderListener(StreamRow row) {
            this.row = row;
        }

        /**
         * Only for the music row and only when allowed: drag start launches ForegroundActivity
         * through a PendingIntent, ignoring failures, and drag end runs the runnable that activity
         * has published, if any.
         */
        public final void setForegroundActive(boolean start) {
            if (!foregroundAllowed) return;
            if (row.streamId != AudioManager.STREAM_MUSIC)
                return;
            if (start) {
                Intent intent = new Intent(context, ForegroundActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    PendingIntent.getActivity(context, 0, intent, 0).send();
                } catch (Throwable ignored) {
                }
            } else {
                Runnable runnable = ForegroundActivity.activeRunnable;
                if (runnable != null)
                    runnable.run();
            }
        }

        @Override
        public void onStartTrackingTouch(UltraSlider slider) {
            setForegroundActive(true);
            AudioVolumeController audioController = (AudioVolumeController) controller;
            // The controller's worker gets message 11 with this row's stream id, unless the
            // controller is destroyed.
            if (!audioController.destroyed)
                audioController.workerHandler.obtainMessage(11, row.streamId, 0).sendToTarget();
            row.sliderTouched = true;
            // Auto-hide is paused for the whole drag; onStopTrackingTouch starts it again.
            handler.removeMessages(DialogHandler.TIMEOUT);
        }

        /**
         * A drag sets the stream to the step under the thumb, once per new step.
         */
        @Override
        public void onProgressChanged(UltraSlider slider, int progress, boolean fromUser) {
            // Only user drags are acted on, and only once the row has state.
            if (!fromUser || row.streamState == null)
                return;
            final int minProgress = row.streamState.levelMin * 100;
            // The thumb cannot go below the stream's minimum: with levelMin 1, progress 40 is
            // pushed back to 100.
            if (progress < minProgress) {
                slider.setProgress(minProgress);
                progress = minProgress;
            }
            final int level = progressToStep(slider, progress);
            // A muted stream is also sent a level when dragged above 0, even if the level equals
            // its current one.
            if (row.streamState.level != level || row.streamState.muted && level > 0) {
                row.lastTouchTime = SystemClock.uptimeMillis();
                if (row.pendingVolume != level) {
                    AudioVolumeController audioController = (AudioVolumeController) controller;
                    audioController.selectStream(row.streamId);
                    audioController.setStreamVolume(row.streamId, level);
                    row.pendingVolume = level;
                    // With vibrate at limit on, reaching the stream's minimum or maximum level
                    // gives a tick, or the default vibration before P.
                    if (vibrateAtLimit && (level == row.streamState.levelMin || level == row.streamState.levelMax)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            audioController.vibrate(VibrationEffect.get(VibrationEffect.EFFECT_TICK));
                        else
                            audioController.vibrateDefault();
                    }
                }
            }
        }

        /**
         * If the system has not reported the dragged level yet, the row is rechecked a second
         * later.
         */
        @Override
        public void onStopTrackingTouch(UltraSlider slider) {
            setForegroundActive(false);
            // Clearing the touch flag and stamping the time together make setRowValue accept
            // reported levels again, but only after one more second.
            row.sliderTouched = false;
            row.lastTouchTime = SystemClock.uptimeMillis();
            resetTimeout();
            if (row.streamState != null && row.streamState.level != progressToStep(slider, slider.getProgress()))
                handler.sendMessageDelayed(handler.obtainMessage(DialogHandler.UPDATE_ROW, row), 1000);
        }
    }

    /**
     * A null row prunes stale rows and rebinds every row; otherwise only the given row is rebound.
     */
    public static void handleRowMessage(BaseVolumeDialog host, StreamRow row) {
        if (row == null) {
            host.removeStaleRows();
            for (StreamRow r : host.rows)
                host.bindRow(r);
        } else {
            host.bindRow(row);
        }
    }

    /**
     * Runs on the main looper so auto-hide, show and row rebinding touch views on the UI thread.
     * SHOW shows the window, TIMEOUT dismisses it, UPDATE_ROW rebinds the row carried in the
     * message, and RECHECK_ALL prunes and rebinds all rows.
     */
    public final class DialogHandler extends Handler {
        static final int SHOW = 1;
        static final int TIMEOUT = 2;
        static final int UPDATE_ROW = 3;
        static final int RECHECK_ALL = 4;

        public DialogHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW:
                    show();
                    break;
                case TIMEOUT:
                    dismiss();
                    break;

                case UPDATE_ROW:
                    handleRowMessage(BaseVolumeDialog.this, (StreamRow) msg.obj);
                    break;

                case RECHECK_ALL:
                    handleRowMessage(BaseVolumeDialog.this, null);
                    break;
            }
        }
    }
}
