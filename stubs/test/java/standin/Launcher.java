/*
 * Starts the game under Robolectric, doing the device's part and no more: it starts the manifest's
 * launcher activity, draws a few frames through the GL renderer stand-in, has the engine stand-in
 * quit, draws once more (the game finishes), then pauses and destroys it. The log, tag "Engine"
 * among the others, shows what reached the engine. Run it with: mvn -q test -Dtest=Launcher
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws ClassNotFoundException {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> game = Robolectric.buildActivity(launcher, intent).setup();

        View glView = ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowGLRenderer renderer = ShadowGLRenderer.of(glView);
        for (int frame = 0; frame < 3; frame++)
            renderer.drawFrame();
        ShadowUnityPlayerActivity.quit();
        renderer.drawFrame();
        System.out.println("finishing: " + game.get().isFinishing());
        game.pause();
        renderer.runEvents();
        game.stop().destroy();
    }
}
