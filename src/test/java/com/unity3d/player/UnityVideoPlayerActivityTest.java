/*
 * Checks UnityVideoPlayerActivity in two parts. First, how the game starts it, by reading the
 * extras of the started intent. Second, how it lays out, plays and ends a video. play() stands in
 * for the host side: it creates the surface, sizes it 1280 × 720, lets preparation complete on the
 * main looper, then reports a 640 × 480 video. Layout is read from the SurfaceView's layout
 * params.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class UnityVideoPlayerActivityTest {
    /**
     * These are integer values passed in the scalingMode and controlMode extras; only the ones
     * these tests need are listed.
     */
    private static final int SCALE_NONE = 0, SCALE_ASPECTFIT = 1, SCALE_FILL = 3;
    private static final int CTRL_FULL = 0, CTRL_CANCELONTOUCH = 2, CTRL_HIDDEN = 3;

    /**
     * The background colour is fixed at opaque black, 0xff000000 in ARGB.
     */
    private static Intent video(String fileName, boolean isURL, int controlMode, int scalingMode) {
        return new Intent().putExtra("fileName", fileName).putExtra("isURL", isURL)
                .putExtra("controlMode", controlMode).putExtra("scalingMode", scalingMode)
                .putExtra("backgroundColor", 0xff000000);
    }

    /**
     * The SurfaceView is expected as the first child of the first child of the content view.
     */
    private static SurfaceView videoView(UnityVideoPlayerActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static MediaPlayer player(UnityVideoPlayerActivity activity) throws Exception {
        // mMediaPlayer is private, so it is read by reflection.
        return (MediaPlayer) UnityPlayerActivityTest.field(UnityVideoPlayerActivity.class, "mMediaPlayer").get(activity);
    }

    /** Plays the host's part: a 1280x720 surface, a data source it knows, prepared, then a 640x480 video. */
    private static UnityVideoPlayerActivity play(Intent intent) throws Exception {
        // ShadowMediaPlayer throws for a data source it has no media info for, so a default
        // MediaInfo is returned for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        UnityVideoPlayerActivity activity = Robolectric.buildActivity(UnityVideoPlayerActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(videoView(activity)).getFakeSurfaceHolder();
        // Every registered callback receives surfaceCreated before the surface reports its 1280 ×
        // 720 size. Idling the main looper then runs the posted preparation.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 1280, 720);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onVideoSizeChanged(player(activity), 640, 480);
        return activity;
    }

    private static void assertLaidOut(UnityVideoPlayerActivity activity, int width, int height) throws Exception {
        ViewGroup.LayoutParams layout = videoView(activity).getLayoutParams();
        // Width and height are compared as one "WxH" string, so a failure shows both.
        assertEquals(width + "x" + height, layout.width + "x" + layout.height);
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void gameStartsTheVideoPlayerWithItsSettings() {
        UnityPlayerActivity game = UnityPlayerActivityTest.startInitialized().get();
        // The requested orientation set on the game is expected back in the started intent's
        // screenOrientation extra.
        game.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        game.showVideoPlayer("intro.mp4", 0xff102030, CTRL_CANCELONTOUCH, SCALE_FILL, false);
        UnityPlayerActivityTest.renderer(game).runEvents();

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(UnityVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("intro.mp4", intent.getStringExtra("fileName"));
        assertEquals(0xff102030, intent.getIntExtra("backgroundColor", 0));
        assertEquals(CTRL_CANCELONTOUCH, intent.getIntExtra("controlMode", -1));
        assertEquals(SCALE_FILL, intent.getIntExtra("scalingMode", -1));
        assertFalse(intent.getBooleanExtra("isURL", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, intent.getIntExtra("screenOrientation", -1));
    }

    @Test
    public void urlVideoPlaysLaidOutByItsScalingMode() throws Exception {
        // Fitting a 640 × 480 video into 1280 × 720 scales by min(1280/640, 720/480) = 1.5, giving
        // 960 × 720. SCALE_NONE keeps 640 × 480 and SCALE_FILL takes the whole surface. Full
        // controls create a MediaController; hidden controls do not.
        UnityVideoPlayerActivity fit = play(video("http://example.com/v.mp4", true, CTRL_FULL, SCALE_ASPECTFIT));
        assertLaidOut(fit, 960, 720);
        assertNotNull(UnityPlayerActivityTest.field(UnityVideoPlayerActivity.class, "mMediaController").get(fit));

        UnityVideoPlayerActivity none = play(video("http://example.com/v.mp4", true, CTRL_HIDDEN, SCALE_NONE));
        assertLaidOut(none, 640, 480);
        assertNull(UnityPlayerActivityTest.field(UnityVideoPlayerActivity.class, "mMediaController").get(none));

        assertLaidOut(play(video("http://example.com/v.mp4", true, CTRL_HIDDEN, SCALE_FILL)), 1280, 720);
    }

    @Test
    public void assetVideoPlaysFromTheApk() throws Exception {
        UnityVideoPlayerActivity activity = play(video("sample.mp4", false, CTRL_HIDDEN, SCALE_FILL));
        assertLaidOut(activity, 1280, 720);

        MediaPlayer first = player(activity);
        // Destroying and recreating the surface leaves the first player in the END state, meaning
        // it has been released.
        activity.surfaceDestroyed(videoView(activity).getHolder());
        activity.surfaceCreated(videoView(activity).getHolder());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void playbackEndsOnCompletionTouchOrKey() throws Exception {
        UnityVideoPlayerActivity completed = play(video("sample.mp4", false, CTRL_HIDDEN, SCALE_FILL));
        // Playback completion finishes the activity.
        shadowOf(player(completed)).invokeCompletionListener();
        assertTrue(completed.isFinishing());

        UnityVideoPlayerActivity touched = play(video("sample.mp4", false, CTRL_CANCELONTOUCH, SCALE_FILL));
        // With CTRL_CANCELONTOUCH, a touch down finishes the activity.
        touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(touched.isFinishing());

        UnityVideoPlayerActivity keyed = play(video("sample.mp4", false, CTRL_HIDDEN, SCALE_FILL));
        // With hidden controls, BACK does not finish the activity, while an ordinary key is
        // consumed and finishes it.
        keyed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(keyed.isFinishing());
        assertTrue(keyed.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(keyed.isFinishing());
    }

    @Test
    public void emptyFileNameEndsAtOnce() {
        // With an empty file name, create alone finishes the activity and adds nothing to the
        // content view.
        UnityVideoPlayerActivity activity = Robolectric.buildActivity(UnityVideoPlayerActivity.class,
                video("", false, CTRL_FULL, SCALE_FILL)).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
