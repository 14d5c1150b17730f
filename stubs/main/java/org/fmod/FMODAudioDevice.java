/*
 * Stand-in for FMOD's Java audio device, whose thread feeds the native FMOD mixer's output to the
 * sound hardware. FMOD can't be had here: this one only logs its start and stop.
 */
package org.fmod;

import android.util.Log;

public class FMODAudioDevice {
    public void fmodStart() {
        Log.v("FMOD", "audio device started");
    }

    public void fmodStop() {
        Log.v("FMOD", "audio device stopped");
    }
}
