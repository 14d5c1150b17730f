/*
 * Runs a native game engine inside an Android activity that is also the OpenGL renderer and the
 * sensor listener. A static initializer picks which native libraries to load from CPU feature
 * bits, and onCreate builds the GL view, pads the splash image and queues nativeInit. Every engine
 * call goes through mGlView.queueEvent, so UI-thread callbacks (lifecycle, keys, touch, sensors)
 * only capture values and enqueue runnables for the GL thread. Startup is staged: the first
 * onDrawFrame only renders, the second runs initUnity, and from then on mInitialized lets input,
 * sensors and pause/resume reach the engine. Protected helpers report device details, control the
 * wake lock and vibration, and start soft-input, video and URL activities.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ServerManagedPolicy;
import com.android.vending.licensing.StrictPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.fmod.FMODAudioDevice;

public class UnityPlayerActivity extends Activity 
	implements GLSurfaceView.Renderer, SensorEventListener
{
	private static final String LOGTAG = "Unity";
	/**
	 * Points at the most recently created instance; onCreate assigns it before anything else.
	 */
	public static Activity currentActivity = null;
	
	/**
	 * True once the engine library is loaded, by either the optimized or the fallback path. When
	 * it is false, onCreate shows only a failure dialog and onPause/onResume return early.
	 */
	private static boolean mLibrariesLoaded = false;
	/**
	 * True when only the fallback "unity" library was attempted, without fmodex. In that case
	 * onResume never creates an FMOD device and onCreate may show the compatibility warning.
	 */
	private static boolean mSoftFloatLibrariesLoaded = false;
	private Vibrator mVibrator = null;
	/**
	 * Set only at the end of initUnity. Until then keys, touches and sensor events are dropped,
	 * and pause/resume are not forwarded to the engine.
	 */
	private boolean mInitialized = false;
	/**
	 * Lets the very first drawn frame pass before initUnity runs on the next one.
	 */
	private boolean mFirstFrame = true;
	/**
	 * Set when nativeRender returns false, so that onPause queues nativeDone instead of
	 * nativePause.
	 */
	private boolean mKillProcess = false;
	/**
	 * Counts frames that rendered successfully; it is used only as a prefix in dumpEvent output.
	 */
	private int frame = 0;
	private PowerManager.WakeLock mWakeLock;
	private FMODAudioDevice mFMODAudioDevice;

	private String mCachedDeviceId = null; // local cache to skip unnecessary IMEI reads
	private String mCachedHardwareModel = null; // local cache to skip unnecessary Build.MODEL reads
	private NetworkInfo mCachedNetworkInfo = null; // local cache to skip unnecessary internet reachability checks
	private String mCachedSystemLanguage = null; // local cache for the ISO 639-2 system language code (i.e. "eng", "fra", etc)
	private LicenseChecker mLicenseChecker = null; // check application for piracy
	/**
	 * Written from the license callbacks and read by checkLicense. It stays false until allow()
	 * runs, and applicationError leaves it unchanged.
	 */
	private boolean mLicenceValid = false; // local cache for piracy check
	
    /**
     * Passed by showSoftInput to startActivityForResult and matched again in onActivityResult.
     */
    private static final int INPUT_REQUEST_CODE = 0;

	private static CpuArch sCPUArch;

    /**
     * Indexed by Android key code and holding the code sent to nativeKeyDown/nativeKeyUp. Unmapped
     * keys hold 0.
     */
    private static int[]	mKeyMap;
    
	static {
		// Pick correct version of libfmodex and libunity library before JNI init
		sCPUArch = new CpuArch();
		// This bitmask decides the library path: both tested bits must be set before the optimized
		// pair is tried.
		int feat = sCPUArch.GetCpuFeatures();
		
		Log( "cpuarch.GetCpuFeatures() = " + feat);
		Log( "cpuarch.GetTotalMemory() = " + sCPUArch.GetTotalMemory());
		
		// Starts out optimistic and is cleared if the feature test fails or either library throws,
		// which sends control to the fallback below.
		mLibrariesLoaded = true;
		// the optimized libraries need both CPU feature bits
		if ((feat & CpuArch.ANDROID_CPU_ARM_FEATURE_ARMv6) != 0 && (feat & CpuArch.ANDROID_CPU_ARM_FEATURE_VFP) != 0) {
			// fmodex is loaded before unity. A failure of either one drops to the single-library
			// fallback.
			try {
				System.loadLibrary("fmodex");
				System.loadLibrary("unity");
			} catch( UnsatisfiedLinkError ex ) {
				Log("Unable to load libraries: "+ex);
				mLibrariesLoaded = false;
			}
		} else {
			mLibrariesLoaded = false;
		}


		// The fallback loads only "unity" and marks soft-float mode. If this load also fails,
		// mLibrariesLoaded ends false and onCreate shows the failure dialog.
		if( !mLibrariesLoaded ) {
			mLibrariesLoaded = true;
			mSoftFloatLibrariesLoaded = true;
			try {
				System.loadLibrary("unity");
			} catch( UnsatisfiedLinkError ex ) {
				Log("Unable to load libraries: "+ex);
				mLibrariesLoaded = false;
			}
		}

		// The table has one slot per key code up to getMaxKeyCode. Slots left at 0 are forwarded
		// as 0.
		mKeyMap = new int [KeyEvent.getMaxKeyCode() + 1];
		for( int i = 0; i < KeyEvent.getMaxKeyCode(); i++ ) {
			mKeyMap[i] = 0;
		}

		// Digits, letters and punctuation map to their own character codes, for example KEYCODE_A
		// to 97 and the apostrophe to 39.
		mKeyMap[KeyEvent.KEYCODE_0]				= '0';
		mKeyMap[KeyEvent.KEYCODE_1]				= '1';
		mKeyMap[KeyEvent.KEYCODE_2]				= '2';
		mKeyMap[KeyEvent.KEYCODE_3]				= '3';
		mKeyMap[KeyEvent.KEYCODE_4]				= '4';
		mKeyMap[KeyEvent.KEYCODE_5]				= '5';
		mKeyMap[KeyEvent.KEYCODE_6]				= '6';
		mKeyMap[KeyEvent.KEYCODE_7]				= '7';
		mKeyMap[KeyEvent.KEYCODE_8]				= '8';
		mKeyMap[KeyEvent.KEYCODE_9]				= '9';
		mKeyMap[KeyEvent.KEYCODE_A]				= 'a';
		mKeyMap[KeyEvent.KEYCODE_B]				= 'b';
		mKeyMap[KeyEvent.KEYCODE_C]				= 'c';
		mKeyMap[KeyEvent.KEYCODE_D]				= 'd';
		mKeyMap[KeyEvent.KEYCODE_E]				= 'e';
		mKeyMap[KeyEvent.KEYCODE_F]				= 'f';
		mKeyMap[KeyEvent.KEYCODE_G]				= 'g';
		mKeyMap[KeyEvent.KEYCODE_H]				= 'h';
		mKeyMap[KeyEvent.KEYCODE_I]				= 'i';
		mKeyMap[KeyEvent.KEYCODE_J]				= 'j';
		mKeyMap[KeyEvent.KEYCODE_K]				= 'k';
		mKeyMap[KeyEvent.KEYCODE_L]				= 'l';
		mKeyMap[KeyEvent.KEYCODE_M]				= 'm';
		mKeyMap[KeyEvent.KEYCODE_N]				= 'n';
		mKeyMap[KeyEvent.KEYCODE_O]				= 'o';
		mKeyMap[KeyEvent.KEYCODE_P]				= 'p';
		mKeyMap[KeyEvent.KEYCODE_Q]				= 'q';
		mKeyMap[KeyEvent.KEYCODE_R]				= 'r';
		mKeyMap[KeyEvent.KEYCODE_S]				= 's';
		mKeyMap[KeyEvent.KEYCODE_T]				= 't';
		mKeyMap[KeyEvent.KEYCODE_U]				= 'u';
		mKeyMap[KeyEvent.KEYCODE_V]				= 'v';
		mKeyMap[KeyEvent.KEYCODE_W]				= 'w';
		mKeyMap[KeyEvent.KEYCODE_X]				= 'x';
		mKeyMap[KeyEvent.KEYCODE_Y]				= 'y';
		mKeyMap[KeyEvent.KEYCODE_Z]				= 'z';
		mKeyMap[KeyEvent.KEYCODE_APOSTROPHE]	= 39;
		mKeyMap[KeyEvent.KEYCODE_AT]			= '@';
		mKeyMap[KeyEvent.KEYCODE_BACKSLASH]		= '\\';
		mKeyMap[KeyEvent.KEYCODE_COMMA]			= ',';
		mKeyMap[KeyEvent.KEYCODE_ENTER]			= 10;
		mKeyMap[KeyEvent.KEYCODE_EQUALS]		= '=';
		mKeyMap[KeyEvent.KEYCODE_GRAVE]			= '`';
		mKeyMap[KeyEvent.KEYCODE_LEFT_BRACKET]	= '[';
		mKeyMap[KeyEvent.KEYCODE_MINUS]			= '-';
		mKeyMap[KeyEvent.KEYCODE_PERIOD]		= '.';
		mKeyMap[KeyEvent.KEYCODE_PLUS]			= '+';
		mKeyMap[KeyEvent.KEYCODE_POUND]			= '#';
		mKeyMap[KeyEvent.KEYCODE_RIGHT_BRACKET]	= ']';
		mKeyMap[KeyEvent.KEYCODE_SEMICOLON]		= ';';
		mKeyMap[KeyEvent.KEYCODE_SLASH]			= '/';
		mKeyMap[KeyEvent.KEYCODE_SPACE]			= ' ';
		mKeyMap[KeyEvent.KEYCODE_STAR]			= '*';		
		mKeyMap[KeyEvent.KEYCODE_TAB]			= '\t';
		// Modifier, navigation and system keys get the fixed codes listed here, and the input
		// handlers pass them through unchanged.
		mKeyMap[KeyEvent.KEYCODE_SHIFT_LEFT]	= 304;
		mKeyMap[KeyEvent.KEYCODE_SHIFT_RIGHT]	= 303;
		mKeyMap[KeyEvent.KEYCODE_ALT_LEFT]		= 308;
		mKeyMap[KeyEvent.KEYCODE_ALT_RIGHT]		= 307;
		mKeyMap[KeyEvent.KEYCODE_DEL]			= 8;
		mKeyMap[KeyEvent.KEYCODE_DPAD_DOWN]		= 274;
		mKeyMap[KeyEvent.KEYCODE_DPAD_UP]		= 273;
		mKeyMap[KeyEvent.KEYCODE_DPAD_LEFT]		= 276;
		mKeyMap[KeyEvent.KEYCODE_DPAD_RIGHT]	= 275;
		mKeyMap[KeyEvent.KEYCODE_BACK]			= 27;
		mKeyMap[KeyEvent.KEYCODE_MENU]			= 319;
		mKeyMap[KeyEvent.KEYCODE_POWER]			= 320;
		mKeyMap[KeyEvent.KEYCODE_HOME]			= 278;
		mKeyMap[KeyEvent.KEYCODE_SOFT_LEFT]		= 310;
		mKeyMap[KeyEvent.KEYCODE_SOFT_RIGHT]	= 309;
		mKeyMap[KeyEvent.KEYCODE_SEARCH]		= 283;
		mKeyMap[KeyEvent.KEYCODE_CALL]			= 284;
		mKeyMap[KeyEvent.KEYCODE_ENDCALL]		= 285;
		mKeyMap[KeyEvent.KEYCODE_CAMERA]		= 286;
		mKeyMap[KeyEvent.KEYCODE_FOCUS]			= 287;
		mKeyMap[KeyEvent.KEYCODE_HEADSETHOOK]	= 288;
	}

	/**
	 * Writes verbose logcat output under the "Unity" tag. It is static so the static initializer
	 * can call it.
	 */
	private static void Log(String message) {
		Log.v( LOGTAG, message );
	}

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so the static reference is set even when initialization
        // stops early below.
        currentActivity = this;
        Log("onCreate " + savedInstanceState);
        
        super.onCreate(savedInstanceState);
        
        // No native library is available. The dialog cannot be cancelled, its OK button finishes
        // the activity, and the early return means mGlView, mSensorMgr and mWakeLock are never
        // created.
        if (!mLibrariesLoaded) {
        	AlertDialog ad = new AlertDialog.Builder(this)
        	.setTitle("Failure to initialize!")
        	.setPositiveButton("OK",
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			finish();
        		}   	
        	})
        	.setMessage("Your hardware does not support this application, sorry!")
        	.create();
        	ad.setCancelable(false);
        	ad.show();
        	return;
        }
        
        // The warning appears on each launch until the user presses OK, which stores
        // warningSoftFloat in the activity preferences. The dialog does not block, so startup
        // continues underneath it.
        if( mSoftFloatLibrariesLoaded ){
        final SharedPreferences sf = getPreferences(MODE_PRIVATE);
			AlertDialog ad = new AlertDialog.Builder(this)
			.setTitle("Warning!")
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences.Editor edit = sf.edit();
					edit.putBoolean("warningSoftFloat", true);
					edit.commit();
				}   	
			})
			.setMessage("Application was unable to load optimized libraries " +
					"(possibly because your hardware does not fully support this application). " +
					"It will run in 'compatible mode', with audio disabled")
			.create();
			
			if( !sf.getBoolean("warningSoftFloat", false) )
				ad.show();
        }
        
		// Runs on the UI thread. Every other native call in this class happens later on the GL
		// thread.
		initJni();
	    
    	// Prevent screen timeout
    	mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
    	// Built from the same activity-private preferences file that holds the warningSoftFloat
    	// flag.
    	new PlayerPrefs( getPreferences(MODE_PRIVATE) );

        // The theme and window features are set before setContentView; Android rejects
        // requestWindowFeature once content has been added.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Get the values from resource files.
        final int glesMode = getResources().getInteger(getResources().getIdentifier("gles_mode", "integer", getPackageName()));
        // gles_mode, profiler and splash_mode are looked up by name in the app package at runtime.
        // If one is missing, getIdentifier returns 0 and the getter throws.
        final boolean androidProfiler = getResources().getBoolean(getResources().getIdentifier("profiler", "bool", getPackageName()));
        final int splashMode = getResources().getInteger(getResources().getIdentifier("splash_mode", "integer", getPackageName()));

        // Only a gles_mode of 2 turns on the second constructor argument. setRenderer makes this
        // activity's surface and draw callbacks run on the GL thread.
        mGlView = new UnityGLSurfaceView(this, glesMode == 2);            
        mGlView.setRenderer(this);
        mGlView.getHolder().setFormat(PixelFormat.OPAQUE);
        mGlView.setFocusable(true);
        
	    setContentView(mGlView);  
	    
	    // Kept so onResume can register the sensor listeners and onPause can unregister them.
	    mSensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
	    
	    // The splash drawable is read as a raw stream and decoded. The stream is closed in the
	    // finally block even if decoding throws.
	    int splashId = getResources().getIdentifier("app_splash", "drawable", getPackageName());
	    InputStream is = getResources().openRawResource(splashId);
	    Bitmap bitmap;
	    try {
	      bitmap = BitmapFactory.decodeStream(is);
	    } finally {
	      try {
	        is.close();
	      } catch (IOException e) {
	      }
	    }
	    
	    // p is the byte length of one row. buffer receives all p*h bytes of pixel data.
	    int w = bitmap.getWidth();
	    int h = bitmap.getHeight();
	    int p = bitmap.getRowBytes();
	    final ByteBuffer buffer = ByteBuffer.allocate(p*h);
	    bitmap.copyPixelsToBuffer(buffer);

	    // The padding below works in whole pixels of p/w bytes and expects RGB_565, which uses two
	    // bytes per pixel. A mismatch only writes a log line.
	    if (bitmap.getConfig() != Bitmap.Config.RGB_565 || p/w != 2)
	    	Log("image error");
	    
	    // pad the splash image to power-of-two dimensions
	    int potw = 1 << (32 - Integer.numberOfLeadingZeros(w - 1));
	    // This is the next power of two at or above the size. For w=480, w-1=479 has 23 leading
	    // zeros, giving 1<<9=512. For w=512 the result stays 512, and for w=1 it is 1<<0=1.
	    int poth = 1 << (32 - Integer.numberOfLeadingZeros(h - 1));
	    // Row length in bytes of the padded image. At 2 bytes per pixel, potw=512 gives 1024.
	    int potp = (p/w)*potw;
	    
	    // Padding happens only when the padded size differs from the original. A 480x320 image
	    // becomes 512x512 here, while a 256x256 image takes the else branch.
	    if ((potp*poth) != (p*h)) {
	    	// allocate zero-fills the new buffer. Each source row is copied to the start of its
	    	// padded row, which leaves the right and bottom margins zero.
	    	final ByteBuffer bufferPot = ByteBuffer.allocate(potp*poth);
	    	byte[] b = buffer.array();
	    	byte[] bpot = bufferPot.array();
	    	for(int i = 0; i < h; i++)
	    		System.arraycopy(b, i*p, bpot, i*potp, p);
				// nativeInit runs on the GL thread and receives the padded dimensions followed by
				// the original w and h.
				mGlView.queueEvent(new Runnable() {
				    public void run() {
										nativeInit(glesMode, bufferPot.array(), 
																potw, poth, w, h, 
																splashMode,
                                                                androidProfiler);
				    }
				});
	    } else {
				// The image is already power-of-two sized, so the original buffer is passed and
				// both dimension pairs are equal.
				mGlView.queueEvent(new Runnable() {
				    public void run() {
										nativeInit(glesMode, buffer.array(), 
																w, h, w, h, 
																splashMode,
                                                                androidProfiler);
				    }
				});
	    }
	    // Recycling is possible here because the pixels were already copied into the byte arrays
	    // that the queued runnable captured.
	    bitmap.recycle();
    }
    
    @Override protected void onStart()
    {    	
        Log("onStart");
        super.onStart();
    }
    
    @Override protected void onStop()
    {
        Log("onStop");
        super.onStop();
    }

    @Override protected void onRestart()
    {
        Log("onRestart");
        super.onRestart();
    }
    
    @Override protected void onSaveInstanceState(Bundle outState)
    {
        Log("onSaveInstanceState");
        outState.putBoolean("mInitialized", mInitialized);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Releases the license checker, then kills the process. This ends the native engine and all
     * static state with the activity, so a relaunch runs the static initializer again.
     */
    @Override protected void onDestroy()
    {
        Log("onDestroy");
        super.onDestroy();
        if( mLicenseChecker != null )
        	mLicenseChecker.onDestroy();
        mLicenseChecker = null;
        Process.killProcess(Process.myPid());
    }
    
    @Override protected void onPause()
    {
    	super.onPause();
        
        Log("onPause");
        
		// Nothing below applies when the libraries failed, because onCreate returned before
		// creating mGlView and mSensorMgr.
		if( !mLibrariesLoaded ) return;

        // The FMOD device is stopped and dropped; onResume builds a new one.
        if( mFMODAudioDevice != null )
        {
        	mFMODAudioDevice.fmodStop();
        	mFMODAudioDevice = null;
        }

        if( mInitialized )
        {
        	// After nativeRender has asked to quit, the engine is shut down with nativeDone
        	// instead of being paused.
        	if( mKillProcess )
        	{
	        	mGlView.queueEvent( new Runnable() {
	    	           public void run() {
	    	        	   nativeDone();
	    	        	   }
	    	           });        	          
        	} else {

	        	mGlView.queueEvent( new Runnable() {
	    	           public void run() {
	    	        	   nativePause();
	    	        	   }
	    	           });        		
        	}
        }
        mGlView.onPause();
        setWakeLock( false );
        
        // Removes the listener for both sensors that onResume registered.
        mSensorMgr.unregisterListener( this );
    }

    @Override protected void onResume()
    {
    	super.onResume();
        Log("onResume");
        if( !mLibrariesLoaded ) return;
        
        // FMOD is used only on the optimized path, since the fallback never loaded fmodex.
        if( !mSoftFloatLibrariesLoaded )
        {
        	// Restart the FMOD playback thread
        	mFMODAudioDevice = new FMODAudioDevice();
        	mFMODAudioDevice.fmodStart();
        }

        mGlView.onResume();
        // Both accelerometer and magnetic readings are needed, because onSensorChanged combines
        // them in getRotationMatrix.
        mSensorMgr.registerListener( this, mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME );
        mSensorMgr.registerListener( this, mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME );

        // Before initialization, onDrawFrame calls nativeResume itself right after initUnity.
        if( mInitialized )
        	mGlView.queueEvent( new Runnable() {
    	           public void run() {
    	        	   nativeResume();
    	        	   }
    	           });

        //Clear local caches
        mCachedDeviceId = null;
        // Clearing these fields makes the device-id, model, network and language getters read
        // fresh values after the app returns to the foreground.
        mCachedHardwareModel = null;
        mCachedNetworkInfo = null;
        mCachedSystemLanguage = null;
    }

	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{ 
		Log("onSurfaceCreated");
		// Runs on the GL thread each time a new EGL context is created, including after a pause,
		// so the engine can react to the new context.
		nativeRecreateGfxState();
	}

    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
      Log.v(LOGTAG, "onSurfaceChanged " + w + "x" + h);
      // The size is stored so onDrawFrame can repeat nativeResize once initUnity has run.
      mSurfaceWidth = w;
      mSurfaceHeight = h;
      nativeResize( w, h );
    }
    
    private int mSurfaceWidth;
    private int mSurfaceHeight;
        
    public void onDrawFrame(GL10 gl)
    {
    	// The license check starts lazily on the GL thread. While nativeGetLicenseKey returns null
    	// the checker stays null, so the key is asked for again every frame.
    	if (mLicenseChecker == null) {
      		String key = nativeGetLicenseKey();
			if (key != null) {
				Policy policy;
				// A policy value of 0 selects ServerManagedPolicy, built with the package name and
				// the native device id. Any other value selects StrictPolicy.
				if (nativeGetLicensePolicy() == 0) {
					final byte[] SALT = new byte[] {
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0 };
					policy = new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), nativeGetLicenseDeviceId()));
				} else {
					policy = new StrictPolicy();
				}
				mLicenseChecker = new LicenseChecker(this, policy, key);
				// The result arrives asynchronously through these callbacks. Until allow() runs,
				// checkLicense returns false.
				mLicenseChecker.checkAccess(new LicenseCheckerCallback() {
					/**
					 * Allow use. App should proceed as normal.
					 */
					public void allow() {
						mLicenceValid = true;
					}
					/**
					 * Don't allow use. App should inform user and take appropriate action.
					 */
					public void dontAllow() {
						mLicenceValid = false;
					}
					public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
						Log("Error while determining license validity : " + errorCode);
					}
				});
			}
    	}

		// A false return ends the app: finish() triggers onPause, which queues nativeDone because
		// of mKillProcess, and onDestroy then kills the process.
		if(!nativeRender()) {
			mKillProcess = true;
			Log("time to quit..");
			finish(); 
			return;
		}

		++frame;

	    if (mInitialized) 
	    	return;
	    
		// Setup is deferred until the second frame. Because onSurfaceChanged and onResume ran
		// while mInitialized was still false, initUnity is followed by an explicit nativeResize
		// with the stored size and a nativeResume.
		if(mFirstFrame)
		{
			mFirstFrame = false;
		}
		else 
		{
	    	initUnity(gl);
	    	nativeResize(mSurfaceWidth, mSurfaceHeight);
	    	nativeResume();
	    }
    }
        
	@Override public void onBackPressed()
	{
		Log("onBackPressed");
		super.onBackPressed();
	}

	@Override public boolean onSearchRequested()
	{
		Log("onSearchRequested");
		
		return super.onSearchRequested();
	}
	
	@Override public void onLowMemory()
	{
		Log("onLowMemory");
		super.onLowMemory();
	}

	/**
	 * Runs on the GL thread from onDrawFrame. mInitialized is set last, so input and sensor
	 * forwarding start only after unityAndroidInit returns.
	 */
	private void initUnity(GL10 gl)
	{
		Log("initUnity");
		
		Log.v(LOGTAG, "glGetString (GL10.GL_VERSION)='" +
				gl.glGetString(GL10.GL_VERSION) + "'");
		
		nativeFile(getPackageCodePath());
		
		unityAndroidInit("/assets/bin/", getApplicationInfo().dataDir + "/lib");
		mInitialized = true;
	}

    // sensor I/O
    // Sensor
    private void reportAccelerometer(SensorEvent event)
    {    	    	
		// Each axis is divided by negative standard gravity. A device lying face up reads about
		// +9.81 on Z, which is sent as about -1.
		mSensorX = event.values[0] / -SensorManager.GRAVITY_EARTH;
		mSensorY = event.values[1] / -SensorManager.GRAVITY_EARTH;
		mSensorZ = event.values[2] / -SensorManager.GRAVITY_EARTH;
		mSensorTimestamp = event.timestamp;
		// The values live in fields and one runnable is reused. It reads the fields when it runs,
		// so a newer reading may overwrite them before it is sent.
		mGlView.queueEvent( mNativeSensorRunnable );
    }
    
	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Inclusive tolerance test. For v1=88, v2=90 and accuracy=3, diff is -2, and both -2<=3 and
     * 2<=3 hold, so the result is true.
     */
    private boolean approxEqual(float v1, float v2, float accuracy)
    {
    	float diff = v1 - v2;
    	return ((diff <= accuracy) && (-diff <= accuracy));
    }
    
    // Maps pitch/roll angles in degrees to a discrete device orientation code
    private int resolveOrientation(float[] values )
    {
    	// Pitch (values[1]) is tested first, then roll (values[2]), and the first match within 3
    	// degrees wins. For example, pitch 10 and roll -178 gives 2, while pitch 89 gives 5
    	// whatever the roll is.
    	if( approxEqual(values[1], 90f, 3f) )
    	{
    		return 5;
    	} else if ( approxEqual(values[1], -90f, 3f) ) {
    		return 6;    		
    	} else if ( approxEqual(values[2], 0, 3f) ) {
    		return 1;
    	} else if ( approxEqual(values[2], -180f, 3f) ) {
    		return 2;
    	} else if ( approxEqual(values[2], -90f, 3f) ) {
    		return 3;
    	} else if ( approxEqual(values[2], 90f, 3f) ) {
    		return 4;    		
    	}

    	// No angle was within 3 degrees of any reference value.
    	return 0;
    }
    
	/**
	 * Scratch arrays reused on every sensor event to avoid allocating.
	 */
	private float[]	mSensorRotation = new float[9];
	private float[]	mSensorOrientation = new float[3];
	private float[]	mSensorRemapedRotationM = new float[9];
	private float[] mGravs = new float[3];
	private float[] mGeoMags = new float[3];
	private float mSensorX;
	private float mSensorY;
	private float mSensorZ;
	private long mSensorTimestamp;
	private int	mDiscreteOrientation;
	private SensorManager mSensorMgr;
    /**
     * Events before initialization are ignored. Either sensor's reading is cloned into mGravs or
     * mGeoMags, and the orientation is then recomputed from the latest pair.
     */
    @Override public void onSensorChanged(SensorEvent event)
    {
    	if( !mInitialized )
    		return;
    	
    	switch( event.sensor.getType() )
    	{
    	case Sensor.TYPE_ACCELEROMETER	:
    		mGravs = event.values.clone();
    		reportAccelerometer( event );
    		break;
    		
    	case Sensor.TYPE_MAGNETIC_FIELD	:
    		mGeoMags = event.values.clone();
    		break;

    	default:
    		return;
    	}

		// getRotationMatrix returns false when the vectors are degenerate, for example while
		// mGeoMags still holds its initial zeros before the first magnetic reading.
		if( SensorManager.getRotationMatrix(mSensorRotation, null, mGravs, mGeoMags) )
		{
			// The axes are remapped before getOrientation, and the three angles are then converted
			// from radians to degrees to match resolveOrientation's thresholds.
			SensorManager.remapCoordinateSystem(mSensorRotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, mSensorRemapedRotationM);
			SensorManager.getOrientation(mSensorRemapedRotationM, mSensorOrientation);
			mSensorOrientation[0] = (float) Math.toDegrees(mSensorOrientation[0]);
			mSensorOrientation[1] = (float) Math.toDegrees(mSensorOrientation[1]);
			mSensorOrientation[2] = (float) Math.toDegrees(mSensorOrientation[2]);
			mDiscreteOrientation = resolveOrientation( mSensorOrientation );
			mGlView.queueEvent( mNativeDeviceOrientationRunnable );
		}
    }
    
    /**
     * Before initialization every key is consumed, volume keys included. Afterwards volume keys go
     * to the system, DPAD_CENTER becomes joystick button 0 pressed, and all other keys are
     * translated through mKeyMap, with unmapped keys sent as 0.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (!mInitialized) {
    		return true;
    	}

		final int key;

		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_DPAD_CENTER:
			mGlView.queueEvent( new Runnable() {
				public void run() {
					nativeJoyButtonState(0, 0, 1);
				}
			});			
			return true;
		default:
			key = mKeyMap[keyCode];
			mGlView.queueEvent(new Runnable() {
				public void run() {
					nativeKeyDown(key);
				}
			});
			return true;
		}
    }

    /**
     * Mirrors onKeyDown for releases: DPAD_CENTER reports button state 0, and the other keys go to
     * nativeKeyUp.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) 
    {     
    	if (!mInitialized) {
    		return true;
    	}
    	
		final int key;

		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return super.onKeyUp(keyCode, event);
		case KeyEvent.KEYCODE_DPAD_CENTER:
			mGlView.queueEvent( new Runnable() {
				public void run() { nativeJoyButtonState(0, 0, 0); }
			});				
			return true;
		default:
			key = mKeyMap[keyCode];
			mGlView.queueEvent(new Runnable() {
				public void run() {
					nativeKeyUp(key);
				}
			});
			return true;
		}
	}

    @Override
	public boolean onTouchEvent(MotionEvent event)
    {    	
    	if (mInitialized) {
	    	// action is the masked action code. index is the pointer index taken from the action's
	    	// pointer bits, and it identifies which pointer a POINTER_DOWN or POINTER_UP refers
	    	// to.
	    	final int action = event.getAction() & MotionEvent.ACTION_MASK;
	    	final int index = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

	    	// MotionEvent action -> Unity touch phase
	    	int actionToUnityPhaseMap[] = { 
	    		0, 3, 1, 4, 
	    		4, 0, 3, -1 
	    	};
	    	
	    	// For each pointer, batched historical samples are sent first as MOVE phases, then the
	    	// current sample. Every sample carries the event's time, not its historical time. The
	    	// table maps DOWN(0)→0, UP(1)→3, MOVE(2)→1, CANCEL(3)→4, POINTER_DOWN(5)→0 and
	    	// POINTER_UP(6)→3.
	    	for (int i = 0; i < event.getPointerCount(); i++) {
	    		for (int h = 0; h < event.getHistorySize(); h++) {
	    			final int pointerId = event.getPointerId(i);
	    			final float x = event.getHistoricalX(i, h);
	    			final float y = event.getHistoricalY(i, h);
	    			final int act = actionToUnityPhaseMap[MotionEvent.ACTION_MOVE];
	    			final long timestamp = event.getEventTime();
	    			mGlView.queueEvent( new Runnable() {
	    				public void run() { nativeTouch(pointerId, x, y, act, timestamp); }
	    			});
	    		}
	    		// Only the pointer named by index gets the event's own action; the others are
	    		// reported as MOVE. For POINTER_UP on index 1, pointer 1 gets phase 3 and pointer
	    		// 0 gets phase 1.
	    		int pindex = i == index ? action : MotionEvent.ACTION_MOVE;
	    		final int pointerId = event.getPointerId(i);
	    		final float x = event.getX(i);
	    		final float y = event.getY(i);
	    		final int act = actionToUnityPhaseMap[pindex];
    			final long timestamp = event.getEventTime();
    			mGlView.queueEvent( new Runnable() {
    				public void run() { nativeTouch(pointerId, x, y, act, timestamp); }
    			});
	    	}
		}

    	// Touches are always consumed, even before initialization.
    	return true;
    }
	
	protected long getUptimeMillis()
	{
		return SystemClock.uptimeMillis();
	}
	
	/**
	 * Builds one debug line with the frame count, the action name from the low byte, the pointer
	 * id from the high bits for pointer down/up, and each pointer's id and integer coordinates.
	 */
	private void dumpEvent(MotionEvent event) 
	{
	    String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" , 
	    		"POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	    StringBuilder sb = new StringBuilder();
    	sb.append(frame).append("_").append( "event ACTION_" ).append( names[event.getAction()&MotionEvent.ACTION_MASK] );
	    if (((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) ||
	        ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)) {
	    sb.append("(pid ").append(event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	    sb.append(")");
	    }
	    sb.append("[");
	    for (int i = 0; i < event.getPointerCount(); i++) {
		    sb.append("#").append(i);
		    sb.append("(pid ").append(event.getPointerId(i));
		    sb.append(")=").append((int) event.getX(i));
		    sb.append(",").append((int) event.getY(i));
		    if (i + 1 < event.getPointerCount())
		    sb.append(";");
	    }
	    sb.append("]");
	        
	    Log.d( "INPUT", sb.toString() );
    }
	
	/**
	 * The orientation is requested only when it differs from the current request.
	 */
	protected void setOrientation( int orientation ) {
		if( orientation != getRequestedOrientation() )
			setRequestedOrientation(orientation);			
	}
	
	/**
	 * A non-cancelled soft-input result forwards its "result" extra to the engine.
	 * nativeSoftInputClosed is queued after every result, whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode) 
		{
		case INPUT_REQUEST_CODE:
			if( resultCode != RESULT_CANCELED ) {
				Bundle b = data.getExtras();
				final String str = b.getString("result");
					mGlView.queueEvent(new Runnable() {
						public void run() {
							nativeSetInputString(str);
						}
					});
				}
			break;
		}
		
		
		mGlView.queueEvent(new Runnable() {
			public void run() {
				nativeSoftInputClosed();
			}
		});
	}

	/**
	 * The activity is started from inside a GL-thread runnable, not on the calling thread.
	 */
	protected void showSoftInput( String text ) 
	{
		final Intent intent = new Intent( this, UnitySoftInputActivity.class );
		intent.putExtra("initialText", text);
		
		mGlView.queueEvent( new Runnable() {
			public void run() {
				startActivityForResult(intent, INPUT_REQUEST_CODE);				
			}
		});
	}
	
	/**
	 * Passes the playback settings plus the current requested screen orientation to the video
	 * activity as extras, then starts it from a GL-thread runnable.
	 */
	protected void showVideoPlayer( String path, int bgColor, int controlMode, 
									int scalingMode, boolean isURL ) 
	{
		final Intent intent = new Intent( this, UnityVideoPlayerActivity.class );
		intent.putExtra( "fileName", path );
		intent.putExtra( "backgroundColor", bgColor );
		intent.putExtra( "controlMode", controlMode );
		intent.putExtra( "scalingMode", scalingMode );
		intent.putExtra( "isURL", isURL );
		intent.putExtra( "screenOrientation", getRequestedOrientation() );
		
		mGlView.queueEvent( new Runnable() {
			public void run() {
				startActivity( intent );
			}
		});
	}
	
	/**
	 * A value of 0 cancels any vibration; other values vibrate for that many milliseconds. The
	 * Vibrator is fetched on first use, and any exception, such as a missing permission, is only
	 * logged.
	 */
	protected void vibrate( int ms ) 
	{
		if( mVibrator == null )
		{
			mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		}

		try {
			if(ms == 0) {
				mVibrator.cancel();
			} else {
				mVibrator.vibrate(ms);
			}
		} catch (Exception e) {
			Log( "android.permission.VIBRATE not available?" );
		}

	}
	
	/**
	 * Returns the cached telephony device id when it is non-empty. If it is null, empty or throws,
	 * the ANDROID_ID setting is returned instead, and that value is not cached.
	 */
	protected String getDeviceUniqueIdentifier() 
	{
		try {
			if (mCachedDeviceId == null) {
				TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				mCachedDeviceId = tm.getDeviceId();
			}
			if (mCachedDeviceId != null && mCachedDeviceId.length() != 0)
				return mCachedDeviceId;
		} catch (Exception e) {
			Log( "android.permission.READ_PHONE_STATE not available?" );
		}
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	protected boolean hasWakeLock()
	{
		return mWakeLock.isHeld();
	}
	
	/**
	 * Wake locks are reference-counted by default, so skipping calls that match the current state
	 * keeps each acquire paired with one release.
	 */
	protected void setWakeLock( boolean enable )
	{
		if (enable == hasWakeLock())
			return;
		
		if( enable ) {
			mWakeLock.acquire();
		} else if(!enable) {
			mWakeLock.release();
		}
	}
	
	protected String getCPUType()
	{
		return sCPUArch.GetCpuType();
	}

	protected int getCPUCount()
	{
		return Runtime.getRuntime().availableProcessors();
	}
	
	/**
	 * The value combines manufacturer and model with a space between them, and it is cached until
	 * the next onResume.
	 */
	protected String getHardwareModel() 
	{
		if (mCachedHardwareModel == null)
			mCachedHardwareModel = android.os.Build.MANUFACTURER + " " +
								   android.os.Build.MODEL;
		return mCachedHardwareModel;
	}
	
	protected String getAndroidVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	
	protected String getAndroidID()
	{
		return android.os.Build.ID;
	}
	
	// Returns internet connectivity status
	protected int getInternetReachability()
	{
		// Returns 0 when there is no network, it is disconnected, or the lookup throws; otherwise
		// the ConnectivityManager type plus one. TYPE_MOBILE (0) is returned as 1 and TYPE_WIFI
		// (1) as 2.
		int result = 0;
		try {

			// The NetworkInfo snapshot is reused until onResume clears it, so changes that happen
			// while the app stays in the foreground are not seen.
			if (mCachedNetworkInfo == null) {
				ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				mCachedNetworkInfo = connectivityManager.getActiveNetworkInfo();
			}

			NetworkInfo networkInfo = mCachedNetworkInfo;
			if (networkInfo == null)
				return 0; //no network exists

			if (!networkInfo.isConnected())
				return 0; //network disconnected

			// We're connected: report the connection type, shifted by one
			int type = networkInfo.getType();
			result = type+1;

		} catch (Exception e) {
			Log( "android.permission.ACCESS_NETWORK_STATE not available?" );
		}

		return result;
	}

	protected String getSystemLanguage() 
	{
		if (mCachedSystemLanguage == null) {
			java.util.Locale systemLanguage = Locale.getDefault();
			// Caches the three-letter ISO 639-2 code of the default locale until onResume clears
			// it.
			mCachedSystemLanguage = systemLanguage.getISO3Language();
		}

		return mCachedSystemLanguage;
	}
	
	/**
	 * Absolute URIs are viewed as given. A relative string is treated as a local file path, and
	 * its MIME type is guessed from the extension.
	 */
	protected void openURL(String url)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		
		Uri uri = Uri.parse(url);
		
		browserIntent.setData(uri);
		
		if(uri.isRelative()) // open a local file
		{
			uri = Uri.fromFile(new File(url));
			
			MimeTypeMap mime = MimeTypeMap.getSingleton();		
			
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);
			String type = mime.getMimeTypeFromExtension(ext);
			
			browserIntent.setDataAndType(uri, type);
		}
		
		startActivity(browserIntent);
	}

	protected int getTotalMemory() {
		return sCPUArch.GetTotalMemory();
	}

	/**
	 * Reports a load failure as false instead of letting the error propagate.
	 */
	protected boolean loadLibrary( String libName ) {
		try {
			System.loadLibrary(libName);
		} catch( UnsatisfiedLinkError ex ) {
			Log("Unable to find " + libName);
			return false;
		} catch( Exception ex ) {
			Log("Unknown error " + ex);			
			return false;
		}
		return true;
	}

	protected boolean checkLicense() {
		return mLicenceValid;
	}
	
	///////// Private native functions
	private final native void initJni();
	/////////

	private final native void unityAndroidInit(String apkPath, String dataPath);
	/**
	 * Apart from initJni, every native method here is called on the GL thread, either from
	 * Renderer callbacks or through mGlView.queueEvent.
	 */
	private final native void nativeFile(String apkPath);
	/**
	 * width and height are the padded power-of-two size of the array; realwidth and realheigth are
	 * the splash image's original size.
	 */
	private final native void nativeInit(int glesMode, byte[] array, int width, int height, int realwidth, int realheigth, int splash_mode, boolean enableLogcatProfiler);
	private final native void nativeRecreateGfxState();
	private final native void nativeDone();
	private final native boolean nativeRender();
	private final native void nativeResize(int w, int h);
	private final native void nativePause();
	private final native void nativeResume();
	private final native void nativeSensor(float w, float x, float y, long timestamp);
	private final native void nativeDeviceOrientation(int o);
	private final native void nativeKeyDown(int key);
	private final native void nativeKeyUp(int key);
	private final native void nativeJoyButtonState(int key, int sticknum, int d);
	private final native void nativeTouch(int idx, float x, float y, int phase, long timestamp);
	private final native void nativeSetInputString(String str);
	private final native void nativeSoftInputClosed();

	private final native String nativeGetLicenseKey();
	private final native int    nativeGetLicensePolicy();
	private final native String nativeGetLicenseDeviceId();

    /**
     * Created in onCreate only when libraries loaded. All queued engine calls go through its GL
     * thread.
     */
    protected GLSurfaceView mGlView;
	
	/**
	 * A single shared runnable that reads the latest sensor fields when it runs, rather than
	 * values captured at queue time.
	 */
	private Runnable mNativeSensorRunnable = new Runnable() {
		public void run() { nativeSensor(mSensorX, mSensorY, mSensorZ, mSensorTimestamp); }
    };	

	/**
	 * Sends whatever mDiscreteOrientation holds when the GL thread runs it.
	 */
	private Runnable mNativeDeviceOrientationRunnable = new Runnable() {
		public void run() { nativeDeviceOrientation(mDiscreteOrientation); }
    };   
}
