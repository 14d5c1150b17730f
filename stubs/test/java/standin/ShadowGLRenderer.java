/*
 * Stand-in for the GL renderer: GLSurfaceView's GL thread and EGL, which can't be had here. It
 * keeps the renderer and the queued events, and draws a frame when asked, as the GL thread would:
 * the queued events first, then, on the first frame, surface created and changed with the view's
 * size, then onDrawFrame with a GL10 that answers glGetString.
 */
package standin;

import android.opengl.GLSurfaceView;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLRenderer extends ShadowGLSurfaceView {
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class},
            (proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES stand-in" : null);

    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();
    private boolean surfaceCreated = false;

    /** The renderer stand-in of the given GL view. */
    public static ShadowGLRenderer of(View view) {
        return Shadow.extract(view);
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        events.add(event);
    }

    /** Runs the queued events, as the GL thread does even while paused. */
    public void runEvents() {
        for (Runnable event; (event = events.poll()) != null; )
            event.run();
    }

    public void drawFrame() {
        runEvents();
        if (!surfaceCreated) {
            surfaceCreated = true;
            renderer.onSurfaceCreated(GL, null);
            renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
        }
        renderer.onDrawFrame(GL);
    }
}
