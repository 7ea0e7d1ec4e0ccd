/*
 * Checks two preference-driven helpers against Robolectric's default shared preferences, which
 * start empty for each test. commit writes synchronously, so each call that follows already sees
 * the new value.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void expandedStreamsPutMusicFirstAndLeaveOutMediaSessions() {
        // With no stored set, only the music stream is returned.
        assertArrayEquals(new int[]{AudioManager.STREAM_MUSIC}, AppUtilsKt.getExpandedStreams(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("expanded_streams", new HashSet<>(Arrays.asList("2", "100"))).commit();
        assertArrayEquals(new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING}, AppUtilsKt.getExpandedStreams(context));
    }

    @Test
    public void premiumNeedsASignatureInRange() {
        // No stored signature gives false, 400 gives false, and 200 gives true.
        assertFalse(AppUtilsKt.isPremiumUser(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("premiumSignature", 400).commit();
        assertFalse(AppUtilsKt.isPremiumUser(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("premiumSignature", 200).commit();
        assertTrue(AppUtilsKt.isPremiumUser(context));
    }
}
