/*
 * Tests the media card end to end under Robolectric. A playing session of PLAYER is registered
 * with the shadow MediaSessionManager, and the accessibility service and NLService are connected.
 * The intents the listener starts are replayed into the service by hand. Each test posts or
 * removes StatusBarNotifications through the listener, settles the app, opens the panel with
 * pressUp and checks the card through its views. The show_media, expanded_streams and skin_spec
 * preferences decide whether the card shows, which streams the panel holds, and which skin's panel
 * hosts it.
 */
package app.crypto;

import static app.gradient.BaseVolumeDialogTest.pressUp;
import static com.welvelia.volume.AppDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import app.gradient.VolumeDialogController;

import com.welvelia.volume.AppDriver;
import com.welvelia.volume.media.IlluminationDrawable;
import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volume.services.NLService;
import com.welvelia.volumo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.time.Duration;
import java.util.Collections;

// The media card, fed by notifications that reach the app's notification listener.
@RunWith(RobolectricTestRunner.class)
public class MediaCardTest {
    /**
     * The package the session's controller reports; notifications are posted under it to match
     * that session.
     */
    private static final String PLAYER = "com.example.player";
    private final Application context = RuntimeEnvironment.getApplication();
    private MediaSession session;
    private MAccessibilityService service;
    private NLService listener;
    /**
     * Raised on each post, so every posted notification has its own id.
     */
    private int nextId;

    // A playing session of the player app, the accessibility service, then the notification
    // listener, connected as the system does; the listener's message 4 reaches the service.
    @Before
    public void connect() throws Exception {
        // commit is synchronous, so both preferences are in place before the service connects.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_media", true)
                .putStringSet("expanded_streams", Collections.singleton("2")).commit();
        session = new MediaSession(context, "player");
        MediaController player = new MediaController(context, session.getSessionToken());
        shadowOf(player).setPackageName(PLAYER);
        // Playing at position 0 and speed 1.
        shadowOf(player).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        ((ShadowMediaSessionManager) Shadow.extract(context.getSystemService(MediaSessionManager.class))).addController(player);
        service = AppDriver.connectService();
        listener = Robolectric.setupService(NLService.class);
        connectListener();
    }

    private void connectListener() throws Exception {
        listener.onListenerConnected();
        Intent message;
        // Robolectric only records startService calls, so each recorded intent is delivered to the
        // service here, in order.
        while ((message = shadowOf(context).getNextStartedService()) != null)
            service.onStartCommand(message, 0, 1);
        settle();
    }

    @After
    public void disconnect() {
        // The listener's instance is static and would outlive this test.
        listener.onListenerDisconnected();
    }

    private StatusBarNotification post(String pkg, Notification.Builder builder) throws Exception {
        // The package doubles as the op package; the tag is null, the uid and post time are 0, and
        // the user is the current process's.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, ++nextId, null, 0, 0,
                builder.build(), Process.myUserHandle(), null, 0);
        listener.onNotificationPosted(sbn);
        settle();
        return sbn;
    }

    private Notification.Builder media(String title) {
        // The MediaStyle carrying the session's token is what ties a notification to the playing
        // session.
        return new Notification.Builder(context, "media")
                .setSmallIcon(R.drawable.q1855)
                .setContentTitle(title)
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()));
    }

    private TextView cardTitle(View panel) {
        return panel.findViewById(R.id.i2172);
    }

    @Test
    public void aMediaNotificationShowsTheCardUntilItIsRemoved() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent("open"), PendingIntent.FLAG_IMMUTABLE);
        StatusBarNotification sbn = post(PLAYER, media("Song title").setContentIntent(open).addAction(
                new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.q1855), "Play", play).build()));
        ((AudioManager) context.getSystemService(AudioManager.class)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        View panel = pressUp(service);
        assertEquals("Song title", cardTitle(panel).getText().toString());
        // The card belongs to the expanded panel.
        panel.findViewById(R.id.h2144).performClick();
        // Half a second of main-looper time lets the expand finish before the card's visibility
        // and alpha are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View card = (View) cardTitle(panel).getParent();
        assertTrue(card.isShown());
        assertEquals(1f, card.getAlpha(), 0f);
        // Its first button fires the notification's first action.
        View button = panel.findViewById(R.id.y2008);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        settle();
        // The button's action shows as the first broadcast the shadow recorded.
        assertEquals("play", shadowOf(context).getBroadcastIntents().get(0).getAction());
        // A tap on the card opens the player.
        card.performClick();
        assertEquals("open", shadowOf(context).getNextStartedActivity().getAction());

        listener.onNotificationRemoved(sbn);
        settle();
        // Once the notification is removed, the card's views leave the panel, so the title lookup
        // finds nothing.
        assertNull(cardTitle(panel));
    }

    @Test
    public void aNotificationWithFewerActionsHidesTheOtherButtonsAndOneWithNoPanelIsStillBound() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.q1855), "Play", play).build();
        // Two actions make the second button visible; the next post with one action hides it
        // again.
        post(PLAYER, media("Two").addAction(action).addAction(action));
        View panel = pressUp(service);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.s2009).getVisibility());
        post(PLAYER, media("One").addAction(action));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.y2008).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.s2009).getVisibility());
        // With no panel to host it, the next notification still reaches the card.
        MediaPanelController card = ((VolumeDialogController) AppDriver.field(MAccessibilityService.class, service, "controller")).mediaCallback;
        card.host = null;
        post(PLAYER, media("Later"));
        assertEquals("Later", card.mediaPanel.viewHolder.title.getText().toString());
    }

    @Test
    public void onlyMediaNotificationsOfAPlayingSessionShowTheCardAndOnlyTheirRemovalHidesIt() throws Exception {
        // No session for this app, and no token in its notification.
        post("com.example.other", new Notification.Builder(context, "media").setSmallIcon(R.drawable.q1855)
                .setContentTitle("Other").setStyle(new Notification.MediaStyle()));
        // The player's plain notification is not a media one.
        post(PLAYER, new Notification.Builder(context, "media").setSmallIcon(R.drawable.q1855).setContentTitle("Plain"));
        View panel = pressUp(service);
        assertNull(cardTitle(panel));

        // Removing a notification with an id that was never shown (99) leaves the card; only
        // removing the shown one clears it.
        StatusBarNotification shown = post(PLAYER, media("Song"));
        StatusBarNotification older = new StatusBarNotification(PLAYER, PLAYER, 99, null, 0, 0,
                media("Old").build(), Process.myUserHandle(), null, 0);
        listener.onNotificationRemoved(older);
        settle();
        assertNotNull(cardTitle(panel));
        listener.onNotificationRemoved(shown);
        settle();
        assertNull(cardTitle(panel));
    }

    @Test
    public void turningShowMediaOffRemovesTheCard() throws Exception {
        post(PLAYER, media("Song"));
        View panel = pressUp(service);
        assertNotNull(cardTitle(panel));
        // Switching the preference off clears the card once settled, and later media posts do not
        // bring it back.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_media", false).commit();
        settle();
        assertNull(cardTitle(panel));
        post(PLAYER, media("Next"));
        assertNull(cardTitle(panel));
    }

    @Test
    public void theCardTakesTheArtworkColourWithTextThatContrasts() throws Exception {
        View panel = pressUp(service);
        // Dark artwork gives white text, light artwork black; in both cases the background ends on
        // the artwork's own colour.
        post(PLAYER, media("Dark").setLargeIcon(solid(0xFF102040)));
        assertEquals(Color.WHITE, cardTitle(panel).getCurrentTextColor());
        assertEquals(0xFF102040, cardColour(panel));
        post(PLAYER, media("Light").setLargeIcon(solid(0xFFF0E0A0)));
        assertEquals("Light", cardTitle(panel).getText().toString());
        assertEquals(Color.BLACK, cardTitle(panel).getCurrentTextColor());
        assertEquals(0xFFF0E0A0, cardColour(panel));
    }

    // The card's background fades to its new colour.
    private int cardColour(View panel) {
        // Half a second lets the background fade to its new colour before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((IlluminationDrawable) ((View) cardTitle(panel).getParent()).getBackground()).paint.getColor();
    }

    private static Bitmap solid(int color) {
        // A 64 × 64 bitmap of one colour, so the artwork's colour is unambiguous.
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void theCardMovesToTheNewSkinsPanel() throws Exception {
        post(PLAYER, media("Song"));
        View old = pressUp(service);
        // Changing skin_spec builds a new panel; a second of looper time lets the switch finish
        // before the card is checked in both panels.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("skin_spec", "ios").commit();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View panel = pressUp(service);
        assertTrue(panel != old);
        assertEquals("Song", cardTitle(panel).getText().toString());
        assertNull(cardTitle(old));
    }

    @Test
    public void aMediaNotificationShowingBeforeTheListenerConnectsShowsTheCard() throws Exception {
        // The listener is disconnected, and a notification is added as already active, so it is
        // only found when the listener connects again.
        listener.onListenerDisconnected();
        shadowOf(listener).addActiveNotification(new StatusBarNotification(PLAYER, PLAYER, 1, null, 0, 0,
                media("Earlier").build(), Process.myUserHandle(), null, 0));
        connectListener();
        assertEquals("Earlier", cardTitle(pressUp(service)).getText().toString());
    }
}
