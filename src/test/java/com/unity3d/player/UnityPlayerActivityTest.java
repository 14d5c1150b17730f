/*
 * Drives UnityPlayerActivity through the Robolectric lifecycle and through the GL renderer's
 * shadow, then asserts on the ordered list of native calls that ShadowUnityPlayerActivity records
 * as strings. The engine starts in stages across drawn frames, so startInitialized draws two
 * frames and clears the log. Input and lifecycle events are only seen in the log after the
 * renderer runs its events or draws. Static flags such as mLibrariesLoaded are flipped by
 * reflection and restored in finally, so the change cannot carry into later tests.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.ShadowGLRenderer;
import standin.ShadowUnityPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * This is the shadow's own list, so clearing it here clears the record.
     */
    private static final List<String> calls = ShadowUnityPlayerActivity.calls;

    @Before
    public void resetEngine() {
        ShadowUnityPlayerActivity.reset();
    }

    static ShadowGLRenderer renderer(UnityPlayerActivity activity) {
        // Reaches the renderer through the activity's mGlView field.
        return ShadowGLRenderer.of(activity.mGlView);
    }

    /** Starts the game and draws its first two frames, so that it is initialized. */
    static ActivityController<UnityPlayerActivity> startInitialized() {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The first frame runs nativeInit and a render. The second runs the file, init and resume
        // stage, after which keys, touches and lifecycle calls are forwarded.
        renderer(game.get()).drawFrame();
        renderer(game.get()).drawFrame();
        calls.clear();
        return game;
    }

    /** A field as JNI reaches it, whatever its access. */
    static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on the given type itself, not inherited
        // ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void startWarnsOfCompatibleModeUntilOk() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning!", shadowOf(warning).getTitle());
        // PlayerPrefs' static mPrefs must be the very same instance that
        // getPreferences(MODE_PRIVATE) returns.
        assertSame(activity.getPreferences(Activity.MODE_PRIVATE), field(PlayerPrefs.class, "mPrefs").get(null));

        // Pressing OK stores warningSoftFloat as true once the main looper runs the posted work. A
        // second activity started afterwards then shows no new dialog, so the shown count stays 1.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("warningSoftFloat", false));
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void startRunsTheEngineInStagesUntilItQuits() {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = game.get();
        // Setup alone makes only the initJni call; everything else waits for rendered frames.
        assertEquals(Arrays.asList("initJni()"), calls);

        renderer(activity).drawFrame();
        // The first frame records nativeInit with a byte array of 1048576 (1024 × 1024) bytes. It
        // then recreates the GL state and resizes to 320 × 470 before rendering; the APK file is
        // not handed over yet.
        assertEquals("nativeInit(1, byte[1048576], 512, 512, 480, 320, 0, false)", calls.get(1));
        assertEquals(Arrays.asList("nativeRecreateGfxState()", "nativeResize(320, 470)"), calls.subList(2, 4));
        assertEquals("nativeRender()", calls.get(calls.size() - 1));
        assertFalse(calls.toString().contains("nativeFile"));

        calls.clear();
        renderer(activity).drawFrame();
        // The second frame renders first, then passes the APK path, the asset prefix and the
        // native library directory, resizes again and resumes.
        assertEquals(Arrays.asList("nativeRender()",
                "nativeFile(" + activity.getPackageCodePath() + ")",
                "unityAndroidInit(/assets/bin/, " + activity.getApplicationInfo().dataDir + "/lib)",
                "nativeResize(320, 470)", "nativeResume()"), calls);

        // After the shadow signals quit, the next frame finishes the activity. A later pause plus
        // running events ends the log with nativeDone.
        ShadowUnityPlayerActivity.quit();
        renderer(activity).drawFrame();
        assertTrue(activity.isFinishing());
        game.pause();
        renderer(activity).runEvents();
        assertEquals("nativeDone()", calls.get(calls.size() - 1));
    }

    @Test
    public void startWithoutTheLibraryOnlyShowsTheFailure() throws Exception {
        // With the libraries marked unloaded, start only shows a failure dialog: no GL view is
        // created and no native call is made. Pressing OK finishes the activity.
        field(UnityPlayerActivity.class, "mLibrariesLoaded").setBoolean(null, false);
        try {
            UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Failure to initialize!", shadowOf(failure).getTitle());
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            assertNull(activity.mGlView);
            assertTrue(calls.isEmpty());

            failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        } finally {
            field(UnityPlayerActivity.class, "mLibrariesLoaded").setBoolean(null, true);
        }
    }

    @Test
    public void lifecycleIsForwardedOnceInitialized() throws Exception {
        // Before the two starting frames, pause and resume forward nothing to the engine.
        ActivityController<UnityPlayerActivity> early = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        early.pause().resume();
        renderer(early.get()).runEvents();
        assertFalse(calls.contains("nativePause()") || calls.contains("nativeResume()"));

        ActivityController<UnityPlayerActivity> game = startInitialized();
        UnityPlayerActivity activity = game.get();
        activity.setWakeLock(true);
        // Pausing forwards nativePause and also releases a wake lock taken earlier; resuming
        // forwards nativeResume.
        game.pause();
        renderer(activity).runEvents();
        assertEquals(Arrays.asList("nativePause()"), calls);
        assertFalse(activity.hasWakeLock());

        game.resume();
        renderer(activity).runEvents();
        assertEquals(Arrays.asList("nativePause()", "nativeResume()"), calls);
    }

    @Test
    public void fmodRunsWhileResumedOnTheOptimizedPath() throws Exception {
        // With mSoftFloatLibrariesLoaded false, an FMOD audio device exists while the activity is
        // resumed and is cleared on pause.
        field(UnityPlayerActivity.class, "mSoftFloatLibrariesLoaded").setBoolean(null, false);
        try {
            ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            assertNotNull(field(UnityPlayerActivity.class, "mFMODAudioDevice").get(game.get()));
            game.pause();
            assertNull(field(UnityPlayerActivity.class, "mFMODAudioDevice").get(game.get()));
        } finally {
            field(UnityPlayerActivity.class, "mSoftFloatLibrariesLoaded").setBoolean(null, true);
        }
    }

    @Test
    public void keysReachTheEngineOnceInitialized() {
        // Before initialization, keys are still reported as handled, but none of them reaches the
        // engine.
        UnityPlayerActivity early = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertTrue(early.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(early.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        renderer(early).runEvents();
        assertFalse(calls.toString().contains("nativeKey"));

        UnityPlayerActivity activity = startInitialized().get();
        // Each key is pressed and released. A arrives as 97, the character code of 'a'.
        // DPAD_CENTER becomes a joystick button state of 1 and then 0. VOLUME_UP produces no call,
        // and the highest key code arrives as 0.
        for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.getMaxKeyCode()}) {
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // After initialization a volume key press answers false, leaving it unhandled by the
        // activity.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        renderer(activity).runEvents();
        assertEquals(Arrays.asList("nativeKeyDown(97)", "nativeKeyUp(97)",
                "nativeJoyButtonState(0, 0, 1)", "nativeJoyButtonState(0, 0, 0)", "nativeKeyDown(0)", "nativeKeyUp(0)"), calls);
    }

    private static MotionEvent.PointerCoords coords(float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return coords;
    }

    @Test
    public void touchSendsEveryPointerHistoryFirst() {
        UnityPlayerActivity activity = startInitialized().get();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[0].id = 3;
        pointers[1].id = 5;
        // A pointer-up action for pointer index 1, with pointer ids 3 and 5. addBatch turns the
        // time-5 sample into history and adds a current sample at time 7.
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        MotionEvent event = MotionEvent.obtain(0, 5, pointerUp, 2, pointers,
                new MotionEvent.PointerCoords[] {coords(10, 20), coords(30, 40)}, 0, 0, 1, 1, 0, 0, 0, 0);
        event.addBatch(7, new MotionEvent.PointerCoords[] {coords(11, 21), coords(31, 41)}, 0);

        assertTrue(activity.onTouchEvent(event));
        renderer(activity).runEvents();
        // For each pointer in turn, the historical sample comes before the current one, and every
        // sample carries the event time 7. Only the lifted pointer's current sample gets 3; all
        // the others get 1.
        assertEquals(Arrays.asList("nativeTouch(3, 10.0, 20.0, 1, 7)", "nativeTouch(3, 11.0, 21.0, 1, 7)",
                "nativeTouch(5, 30.0, 40.0, 1, 7)", "nativeTouch(5, 31.0, 41.0, 3, 7)"), calls);
    }

    @Test
    public void sensorsGiveAccelerationAndOrientation() {
        // The sensors are added after create but before start and resume, so they exist when the
        // activity registers its listeners, which pause later removes.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        ShadowSensorManager sensors = shadowOf((SensorManager) game.get().getSystemService(Activity.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
        game.start().resume().visible();
        UnityPlayerActivity activity = game.get();
        renderer(activity).drawFrame();
        renderer(activity).drawFrame();
        calls.clear();

        // The accelerometer reading (0, 0, g) arrives as (-0.0, -0.0, -1.0): divided by g and
        // negated, with its timestamp 42. A following magnetic reading adds a device orientation
        // of 5.
        float g = SensorManager.GRAVITY_EARTH;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, g}).setTimestamp(42).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetic).setValues(new float[] {0, 20, -40}).setTimestamp(43).build());
        renderer(activity).runEvents();
        assertEquals(Arrays.asList("nativeSensor(-0.0, -0.0, -1.0, 42)", "nativeDeviceOrientation(5)"), calls);

        game.pause();
        assertFalse(sensors.hasListener(activity));
    }

    @Test
    public void softInputResultReachesTheEngine() {
        UnityPlayerActivity activity = startInitialized().get();
        // The request is queued, and only after the events run is UnitySoftInputActivity started
        // for a result, carrying initialText.
        activity.showSoftInput("abc");
        renderer(activity).runEvents();
        Intent input = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UnitySoftInputActivity.class.getName(), input.getComponent().getClassName());
        assertEquals("abc", input.getStringExtra("initialText"));

        // An OK result sets the input string and then reports the input closed; a cancelled result
        // only reports it closed.
        shadowOf(activity).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra("result", "typed"));
        shadowOf(activity).receiveResult(input, Activity.RESULT_CANCELED, null);
        renderer(activity).runEvents();
        assertEquals(Arrays.asList("nativeSetInputString(typed)", "nativeSoftInputClosed()", "nativeSoftInputClosed()"), calls);
    }

    @Test
    public void licenceCheckRunsAndIsRefused() {
        // Under the default policy, the first frame asks for the licence device id. With
        // licensePolicy 1 it asks for the policy instead and never asks for the device id.
        // checkLicense answers false in both cases.
        UnityPlayerActivity managed = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        renderer(managed).drawFrame();
        assertTrue(calls.contains("nativeGetLicenseDeviceId()"));
        assertFalse(managed.checkLicense());

        calls.clear();
        ShadowUnityPlayerActivity.licensePolicy = 1;
        UnityPlayerActivity strict = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        renderer(strict).drawFrame();
        assertTrue(calls.contains("nativeGetLicensePolicy()"));
        assertFalse(calls.contains("nativeGetLicenseDeviceId()"));
        assertFalse(strict.checkLicense());
    }
}
