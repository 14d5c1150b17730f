/*
 * Plays one video full screen, from either an asset path or a URL, with background colour,
 * orientation, control mode and scaling mode read from the launching intent's extras. onCreate
 * only builds a FrameLayout holding a SurfaceView; playback begins from surfaceCreated, which
 * builds and synchronously prepares a MediaPlayer. The prepared and video-size callbacks each set
 * a flag, and whichever finds both set calls startVideoPlayback to size the view and start. The
 * activity implements MediaController.MediaPlayerControl so the optional on-screen controller
 * drives the same player, and it finishes on completion, on errors and on most keys or touches.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;

public class UnityVideoPlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, MediaController.MediaPlayerControl {

    /**
     * Scaling modes: ASPECTFIT and ASPECTFILL keep the video aspect ratio inside or over the
     * surface, FILL stretches to the surface, and NONE uses the video's own pixel size.
     */
    private static final int SCALE_NONE = 0;
    private static final int SCALE_ASPECTFIT = 1;
    private static final int SCALE_ASPECTFILL = 2;
    private static final int SCALE_FILL = 3;
    /**
     * Control modes: FULL and MINIMAL both get a MediaController, CANCELONTOUCH finishes on the
     * first touch, and HIDDEN has no controls.
     */
    private static final int CTRL_FULL = 0;
    private static final int CTRL_MINIMAL = 1;
    private static final int CTRL_CANCELONTOUCH = 2;
    private static final int CTRL_HIDDEN = 3;
    private static final String LOGTAG = "Video";

    private String mFileName;

    private int mVideoWidth;
    private int mVideoHeight;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private MediaPlayer mMediaPlayer;
    private FrameLayout mFrameLayout;
    private SurfaceView mVideoView;
    private SurfaceHolder mVideoHolder;
    private MediaController mMediaController;
    /**
     * Playback starts only after both of these are true; doCleanUp clears them for each new
     * player.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    private int mControlMode;
    private int mScalingMode;
    private boolean mIsURL;
    /**
     * Last buffering percent reported by the player, used only for URL sources.
     */
    private int mBufferPercentage = 0;

    // Debug logging is disabled
    private static void Log(String message) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log("onCreate called");
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        mFileName = extras.getString("fileName");
        // An empty file name ends the activity at once, before any view is built.
        if (mFileName.length() == 0) {
            finish();
        } else {
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            mFrameLayout = new FrameLayout(this);
            mVideoView = new SurfaceView(this);
            mVideoHolder = mVideoView.getHolder();
            mVideoHolder.addCallback(this);
            mVideoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            setContentView(mFrameLayout);

            mFrameLayout.setBackgroundColor(extras.getInt("backgroundColor"));
            mFrameLayout.addView(mVideoView);
            // The orientation extra is passed straight to setRequestedOrientation, so it must hold
            // an ActivityInfo orientation constant.
            setRequestedOrientation(extras.getInt("screenOrientation"));

            mControlMode = extras.getInt("controlMode");
            mScalingMode = extras.getInt("scalingMode");
            mIsURL = extras.getBoolean("isURL");

            Log("fileName: " + mFileName);
            Log("backgroundColor: " + extras.getInt("backgroundColor"));
            Log("controlMode: " + mControlMode);
            Log("scalingMode: " + mScalingMode);
            Log("isURL: " + mIsURL);
        }
    }

    @Override
    protected void onPause() {
        Log("onPause called");
        super.onPause();
        pause();
    }

    @Override
    protected void onResume() {
        Log("onResume called");
        super.onResume();
        // Does nothing until surfaceCreated has built a player; after that it resumes a player
        // paused by onPause.
        start();
    }

    @Override
    protected void onDestroy() {
        Log("onDestroy called");
        super.onDestroy();
        releaseMediaPlayer();
        doCleanUp();
    }

    private void playVideo() {
        // A recreated surface replaces any earlier player and clears the ready flags, so the new
        // player's callbacks decide when playback starts.
        releaseMediaPlayer();
        doCleanUp();
        try {
            mMediaPlayer = new MediaPlayer();
            if (mIsURL) {
                mMediaPlayer.setDataSource(mFileName);
            } else {
                AssetManager assetman = getResources().getAssets();
                // openFd gives the asset's descriptor plus its offset and length inside the
                // package, so the player reads only that range; the asset must be stored
                // uncompressed for openFd to succeed.
                AssetFileDescriptor afd = assetman.openFd(mFileName);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            mMediaPlayer.setDisplay(mVideoHolder);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Synchronous prepare; a failure here or anywhere above lands in the catch and closes
            // the activity.
            mMediaPlayer.prepare();
            if (mControlMode == CTRL_FULL || mControlMode == CTRL_MINIMAL) {
                mMediaController = new MediaController(this);
                mMediaController.setMediaPlayer(this);
                mMediaController.setAnchorView(mVideoView);
                mMediaController.setEnabled(true);
                mMediaController.show();
            }
        } catch (Exception e) {
            Log("error: " + e.getMessage() + e);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, menu, volume and unknown keys keep their default behaviour, D-pad keys go to the
        // controller when there is one, and any other key ends playback.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            return super.onKeyDown(keyCode, event);
        } else if (mMediaController != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            return mMediaController.onKeyDown(keyCode, event);
        } else {
            finish();
            return true;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a controller present every touch goes to it, so CANCELONTOUCH only applies when no
        // controller was made.
        if (mMediaController != null)
            return mMediaController.onTouchEvent(event);
        int action = event.getAction();
        // ACTION_MASK strips the pointer index bits so the comparison sees the bare action code.
        int actionCode = action & MotionEvent.ACTION_MASK;
        if (mControlMode == CTRL_CANCELONTOUCH) {
            if (actionCode == MotionEvent.ACTION_DOWN) {
                finish();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log("onBufferingUpdate percent:" + percent);
        mBufferPercentage = percent;
    }

    public void onCompletion(MediaPlayer mp) {
        Log("onCompletion called");
        finish();
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log("onVideoSizeChanged called " + width + "x" + height);
        // A zero dimension is ignored, leaving the size flag unset so playback waits for a later
        // valid report.
        if (width == 0 || height == 0) {
            Log("invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        // The ready flag may already be set, since onPrepared and onVideoSizeChanged can arrive in
        // either order.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    public void onPrepared(MediaPlayer mediaplayer) {
        Log("onPrepared called");
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        Log("surfaceChanged called " + format + " " + width + "x" + height);
        // The surface size is the reference box for the scaling modes in startVideoPlayback.
        mSurfaceWidth = width;
        mSurfaceHeight = height;

    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log("surfaceDestroyed called");
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log("surfaceCreated called");
        playVideo();
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    private void startVideoPlayback() {
        // isPlaying also reports true while the player is not ready, so execution continues only
        // when both flags are set and the player is not already playing.
        if (isPlaying()) return; // already started
        Log("startVideoPlayback");
        int frameWidth = mSurfaceWidth;
        int frameHeight = mSurfaceHeight;
        if (mScalingMode == SCALE_ASPECTFIT || mScalingMode == SCALE_ASPECTFILL) {
            float videoAspect = (float)mVideoWidth/(float)mVideoHeight;
            float surfaceAspect = (float)mSurfaceWidth/(float)mSurfaceHeight;
            // Fit the wider side: a 1280x720 surface with a 4:3 video (1.33 < 1.78) keeps height
            // 720 and width becomes 960. Fill does the opposite: width stays 1280, height becomes 960.
            if ((surfaceAspect <= videoAspect) == (mScalingMode == SCALE_ASPECTFIT))
                frameHeight = (int)(mSurfaceWidth/videoAspect);
            else
                frameWidth = (int)(mSurfaceHeight*videoAspect);
        } else if (mScalingMode == SCALE_NONE) {
            // NONE shows the video at its native pixel size, so a 640x480 video stays 640x480
            // centred on any surface; FILL matches neither branch and keeps the full surface size.
            frameWidth = mVideoWidth;
            frameHeight = mVideoHeight;
        }
        Log("frameWidth = " + frameWidth + "; frameHeight = " + frameHeight);
        FrameLayout.LayoutParams layoutParams =
            new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER);
        // Gravity.CENTER centres the sized SurfaceView, leaving the background colour visible
        // around it.
        mFrameLayout.updateViewLayout(mVideoView, layoutParams);
        start();
    }

    @Override
    public boolean canPause() {
        // The controller is told that pausing and seeking in both directions are always allowed.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // Local assets are always reported as fully buffered.
        return mIsURL ? mBufferPercentage : 100;
    }

    @Override
    public int getCurrentPosition() {
        // The position, duration and session getters report 0 when no player exists, as before
        // surfaceCreated or after onDestroy.
        return mMediaPlayer==null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer==null ? 0 : mMediaPlayer.getDuration();
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer==null ? 0 : mMediaPlayer.getAudioSessionId();
    }

    @Override
    public boolean isPlaying() {
        boolean isReady = mIsVideoReadyToBePlayed && mIsVideoSizeKnown;
        // Reports true while either ready flag is unset, whether or not a player exists; once both
        // are set it reflects the player's own state.
        return mMediaPlayer==null ? !isReady : mMediaPlayer.isPlaying() || !isReady;
    }

    @Override
    public void pause() {
        // pause, seekTo and start do nothing without a player, so lifecycle and controller calls
        // can run before the surface exists.
        if (mMediaPlayer != null) mMediaPlayer.pause();
    }

    @Override
    public void seekTo(int pos) {
        if (mMediaPlayer != null) mMediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        if (mMediaPlayer != null) mMediaPlayer.start();
    }

}
