package com.unity3d.player;

import android.content.SharedPreferences;

/**
 * Keeps the activity's preferences where the engine reaches them through JNI.
 */
class PlayerPrefs {
    private static SharedPreferences mPrefs;

    PlayerPrefs(SharedPreferences prefs) {
        mPrefs = prefs;
    }
}
