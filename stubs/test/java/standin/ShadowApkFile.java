/*
 * Stand-in for the native engine's side of ApkFile: memcpy copies the bytes into the engine
 * stand-in's memory at the given address and records the call.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.unity3d.player.ApkFile")
public class ShadowApkFile {
    @Implementation
    protected void memcpy(byte[] buffer, int address, int size) {
        System.arraycopy(buffer, 0, ShadowUnityPlayerActivity.memory, address, size);
        ShadowUnityPlayerActivity.record("memcpy", address, size);
    }
}
