/*
 * Calls UnityPlayerActivity's engine-facing methods directly on an activity set up by Robolectric.
 * Device state is arranged beforehand through Robolectric shadows: Build, Settings,
 * TelephonyManager, ConnectivityManager, Vibrator, PowerManager and SystemClock. Some tests pause
 * and resume the activity to show that a value is read at resume and cached until the next resume.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The engine's calls into the game activity, made as JNI makes them. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own freshly
     * created, started, resumed and visible activity.
     */
    private final ActivityController<UnityPlayerActivity> game =
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    private final UnityPlayerActivity activity = game.get();

    /**
     * Builds a Wi-Fi NetworkInfo whose detailed state follows the given state: CONNECTED maps to
     * CONNECTED, anything else to DISCONNECTED.
     */
    private static NetworkInfo network(NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    @Test
    public void deviceFacts() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 2");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setId("BUILD42");
        // The hardware model is the manufacturer and the model joined by one space.
        assertEquals("Acme Phone 2", activity.getHardwareModel());
        assertEquals("15", activity.getAndroidVersion());
        assertEquals("BUILD42", activity.getAndroidID());

        // The expected value comes from the first line of /proc/meminfo with all non-digits
        // stripped, taken as kilobytes and divided by 1024 using integer division. For example,
        // "MemTotal: 8167848 kB" gives 8167848 / 1024 = 7976.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        assertEquals(Integer.parseInt(memTotal) / 1024, activity.getTotalMemory());
        assertEquals(Runtime.getRuntime().availableProcessors(), activity.getCPUCount());
        long uptime = activity.getUptimeMillis();
        // Advancing the Robolectric clock by 1500 ms moves getUptimeMillis by exactly 1500, so the
        // value follows the shadowed SystemClock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertEquals(uptime + 1500, activity.getUptimeMillis());
    }

    @Test
    public void systemLanguageIsCachedUntilResume() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            // The language is the locale's three-letter code. Changing the default locale has no
            // effect until pause and resume re-read it, so "fra" stays until then.
            assertEquals("fra", activity.getSystemLanguage());
            Locale.setDefault(Locale.GERMAN);
            assertEquals("fra", activity.getSystemLanguage());
            game.pause().resume();
            assertEquals("deu", activity.getSystemLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void deviceIdFallsBackToAndroidId() {
        // When telephony reports no device id, ANDROID_ID is returned; once a device id exists, it
        // takes precedence.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(null);
        assertEquals("android-7", activity.getDeviceUniqueIdentifier());
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", activity.getDeviceUniqueIdentifier());
    }

    @Test
    public void internetReachabilityIsTheTypePlusOneAndCachedUntilResume() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // No active network gives 0, and a disconnected network read at resume also gives 0.
        assertEquals(0, activity.getInternetReachability());

        shadowOf(connectivity).setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED));
        game.pause().resume();
        assertEquals(0, activity.getInternetReachability());

        shadowOf(connectivity).setActiveNetworkInfo(network(NetworkInfo.State.CONNECTED));
        // The connection alone changes nothing, because the value cached at the last resume is
        // still 0. After resume it becomes TYPE_WIFI (1) + 1 = 2.
        assertEquals(0, activity.getInternetReachability());
        game.pause().resume();
        assertEquals(2, activity.getInternetReachability());
    }

    @Test
    public void deviceControl() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // vibrate(50) vibrates for 50 ms, while vibrate(0) leaves the vibrator stopped.
        activity.vibrate(50);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        activity.vibrate(0);
        assertFalse(shadowOf(vibrator).isVibrating());

        // A second setWakeLock(true) does not acquire again, so the lock is held once;
        // setWakeLock(false) releases it.
        activity.setWakeLock(true);
        activity.setWakeLock(true);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        activity.setWakeLock(false);
        assertFalse(wakeLock.isHeld());

        activity.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void openUrlViewsAbsoluteUrisAndLocalFiles() {
        // An absolute URL is viewed as given, with no MIME type. A relative path becomes a file
        // URI, with a type taken from its extension: "html" gives text/html.
        activity.openURL("http://example.com/a");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://example.com/a"), web.getData());
        assertNull(web.getType());

        activity.openURL("some/dir/page.html");
        Intent file = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File("some/dir/page.html")), file.getData());
        assertEquals("text/html", file.getType());
    }

    @Test
    public void loadLibraryAnswersTrueWhenItLoads() {
        assertTrue(activity.loadLibrary("game"));
    }
}
