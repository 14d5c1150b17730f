/*
 * Stand-in for the native engine (libunity), which can't be had here: a Robolectric shadow that
 * implements every native method of UnityPlayerActivity. It records each call with its arguments,
 * in order, and logs it under the tag "Engine"; nativeRender answers true until quit() is called,
 * and the licence natives give a placeholder key so that the licence check runs.
 */
package standin;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(UnityPlayerActivity.class)
public class ShadowUnityPlayerActivity extends ShadowActivity {
    /** What reached the engine, one "name(arguments)" a call. */
    public static final List<String> calls = new ArrayList<>();
    /** The engine's memory, written by ApkFile's memcpy. */
    public static final byte[] memory = new byte[64 * 1024];
    /** The licence policy the engine asks for: 0 server managed, else strict. */
    public static int licensePolicy = 0;
    private static boolean quit = false;

    /** The engine asks to quit: the next nativeRender answers false. */
    public static void quit() {
        quit = true;
    }

    /** Forgets the calls and the memory: tests call it before each one. */
    public static void reset() {
        calls.clear();
        Arrays.fill(memory, (byte) 0);
        licensePolicy = 0;
        quit = false;
    }

    static synchronized void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(args[i] instanceof byte[] ? "byte[" + ((byte[]) args[i]).length + "]" : args[i]);
        }
        String call = sb.append(')').toString();
        calls.add(call);
        Log.i("Engine", call);
    }

    @Implementation protected void initJni() { record("initJni"); }
    @Implementation protected void unityAndroidInit(String apkPath, String dataPath) { record("unityAndroidInit", apkPath, dataPath); }
    @Implementation protected void nativeFile(String apkPath) { record("nativeFile", apkPath); }
    @Implementation protected void nativeInit(int glesMode, byte[] array, int width, int height, int realwidth, int realheigth, int splash_mode, boolean enableLogcatProfiler) {
        record("nativeInit", glesMode, array, width, height, realwidth, realheigth, splash_mode, enableLogcatProfiler);
    }
    @Implementation protected void nativeRecreateGfxState() { record("nativeRecreateGfxState"); }
    @Implementation protected void nativeDone() { record("nativeDone"); }
    @Implementation protected boolean nativeRender() { record("nativeRender"); return !quit; }
    @Implementation protected void nativeResize(int w, int h) { record("nativeResize", w, h); }
    @Implementation protected void nativePause() { record("nativePause"); }
    @Implementation protected void nativeResume() { record("nativeResume"); }
    @Implementation protected void nativeSensor(float x, float y, float z, long timestamp) { record("nativeSensor", x, y, z, timestamp); }
    @Implementation protected void nativeDeviceOrientation(int o) { record("nativeDeviceOrientation", o); }
    @Implementation protected void nativeKeyDown(int key) { record("nativeKeyDown", key); }
    @Implementation protected void nativeKeyUp(int key) { record("nativeKeyUp", key); }
    @Implementation protected void nativeJoyButtonState(int key, int sticknum, int d) { record("nativeJoyButtonState", key, sticknum, d); }
    @Implementation protected void nativeTouch(int idx, float x, float y, int phase, long timestamp) { record("nativeTouch", idx, x, y, phase, timestamp); }
    @Implementation protected void nativeSetInputString(String str) { record("nativeSetInputString", str); }
    @Implementation protected void nativeSoftInputClosed() { record("nativeSoftInputClosed"); }
    @Implementation protected String nativeGetLicenseKey() { record("nativeGetLicenseKey"); return "stand-in licence key"; }
    @Implementation protected int nativeGetLicensePolicy() { record("nativeGetLicensePolicy"); return licensePolicy; }
    @Implementation protected String nativeGetLicenseDeviceId() { record("nativeGetLicenseDeviceId"); return "stand-in-device"; }
}
