package com.unity3d.player;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The activity's GL view. With gles2 set it asks for an OpenGL ES 2 context instead of the default
 * ES 1 one; it must be told before setRenderer.
 */
class UnityGLSurfaceView extends GLSurfaceView {
    UnityGLSurfaceView(Context context, boolean gles2) {
        super(context);
        if (gles2)
            setEGLContextClientVersion(2);
    }
}
