/*
 * Stand-in for FMOD's Java audio device, whose thread feeds the native FMOD mixer's output to the
 * sound hardware. FMOD can't be had here: this one only keeps whether the device runs.
 */
package org.fmod;

import android.util.Log;

public class FMODAudioDevice {
    private boolean mRunning = false;

    public synchronized void fmodStart() {
        mRunning = true;
        Log.v("FMOD", "audio device started");
    }

    public synchronized void fmodStop() {
        mRunning = false;
        Log.v("FMOD", "audio device stopped");
    }
}
