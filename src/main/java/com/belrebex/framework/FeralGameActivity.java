/*
 * Hosts a native game in a NativeActivity and connects it to Android services: staged startup,
 * licence checking, Google Play sign-in with Drive save sync, dialogs, notifications, battery and
 * network queries, and an offscreen web view. Native code calls the @Keep methods, and the static
 * native methods carry results back. onStartupDialog builds a queue of Runnables, and each step,
 * or the callback it waits for, calls runNextStartupTask to move on; those callbacks are licence
 * allow, sign-in resolution, sync finished and pregame dismissed. The final step reports
 * completion only while the activity is started. UI work asked for while paused is parked in
 * resumeTasks and run in onResume, and the static lock guards the dialog bookkeeping.
 */
package com.belrebex.framework;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebMessage;

import com.belrebex.framework.fragments.CommonDialog;
import com.belrebex.framework.fragments.CompatDialog;
import com.belrebex.framework.fragments.DialogController;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.FeralOverlay_FeralNet;
import com.belrebex.framework.fragments.ListDialog;
import com.belrebex.framework.fragments.LoadingDialog;
import com.belrebex.framework.fragments.NotchCalibrationDialog;
import com.belrebex.framework.fragments.OptionsMenuFragment;
import com.belrebex.framework.fragments.PregameFragment;
import com.belrebex.framework.fragments.TextInputDialog;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Subclasses supply the game name and licence key. The activity registers itself as the listener
 * for audio devices, sign-in, cloud backup, dialogs, overlay, pregame and text input.
 */
public abstract class FeralGameActivity extends NativeActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback, FeralAudioDeviceDetector.AudioDeviceListener,
    FeralGooglePlayServices.SignInCallback, CloudSaveBackup.CompletionListener, 
    FeralCommonDialog.ResultListener, FeralOverlay.OverlayVisibilityListener,
    FeralOverlay_FeralNet.LogOutListener, ListDialog.OnButtonClickListener, TextInputDialog.TextFilter, NotchCalibrationDialog.CalibrationListener, PregameFragment.PregameListener, CompatDialog.CompatListener
{   
    // Placeholder salt for the licence obfuscator; replace with the app's own random bytes
    private final static byte[] licenseSalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	/**
	 * Static, so every instance shares it. It serialises activeDialog, dialogFocusCount and the
	 * licence allow callback, which can arrive off the UI thread.
	 */
	private final static Object lock = new Object(); 
	
	/**
	 * Steps are held in run order and consumed one per runNextStartupTask call. A removed step is
	 * never put back.
	 */
	private Queue<Runnable> startupQueue = new LinkedList<Runnable>();
    private FeralAudioDeviceDetector audioDeviceDetector;
    private FeralGameControllerDetector controllerDetector;
    private LicenseChecker licenseChecker;
    private LicenseResultHandler licenseHandler;
    private LoadingDialog loadingScreen;
    private FeralCommonDialog progressDialog;
    private FeralCommonDialog activeDialog;
    private FeralOverlay overlay;
    private PregameFragment pregameFragment;
    private FeralOffscreenWebView offscreenWebView;

	private FeralGooglePlayServices googlePlay;
	private FeralGoogleBillingServices billing;
    private CloudSaveBackup cloudSave;
    private FeralCipher cipher;
    private DialogController textInputController;
    /**
     * The Drive REST root URL from the manifest meta-data; null keeps the client's default.
     */
    private String driveRootUrl;
    
    /**
     * Counts nested app dialogs. Native code is told only when the count moves from 0 to 1 and
     * from 1 to 0.
     */
    private int dialogFocusCount;
    private boolean feralNetEnabled;
    private boolean defaultAutoPlay;
    /**
     * This is the auto-play value completeStartup hands to native. It starts from onStartupDialog
     * and is overwritten when the pregame UI is dismissed.
     */
    private boolean preferredAutoPlay;
	/**
	 * Cleared in onStop and set in onCreate and onStart. While it is false, completeStartup defers
	 * instead of reporting.
	 */
	private boolean started;
	/**
	 * Set in onResume and onStart and cleared in onPause. runWhenResumed runs tasks immediately
	 * only while it is true. Engine threads read it, so it is volatile.
	 */
	private volatile boolean resumed;
    /**
     * Set when completion was deferred because the activity was stopped. Either this flag or
     * startupComplete makes runNextStartupTask do nothing.
     */
    private boolean startupPending;
    private boolean startupComplete;
    private boolean powerSaveMode;
    
    /**
     * Stops a second silent sign-in from being issued while one is outstanding. onResume resets it
     * when it does not retry.
     */
    private boolean driveSignInPending;
    /**
     * True while the sync startup step is waiting for the sign-in outcome. A callback that
     * resolves sign-in then calls tryFinishSync(true) to advance.
     */
    private boolean syncPending;
    /**
     * True only while the Drive sync progress dialog is up. It is volatile so a write on one
     * thread is seen by onSyncFinished on another.
     */
    private volatile boolean syncDialogShowing;
    /**
     * When true, the next successful sign-in shows the one-time yes/no Drive prompt. It is seeded
     * from autoPlayDefault.
     */
    private boolean driveSyncPrompt;
    /**
     * Becomes true once the sign-in outcome is known, including any Drive permission step.
     * tryFinishSync waits on it unless sign-in is disabled.
     */
    private boolean signInResolved;
    
    /**
     * Holds the latest battery broadcast. The first value comes from the sticky intent returned by
     * registerReceiver.
     */
    private Intent batteryIntent;
	private Intent powerSaveIntent;
	private BroadcastReceiver batteryWatcher;
	private BroadcastReceiver powerSaveWatcher;
	/**
	 * Non-null while an email activity started for request 1003 is outstanding. It blocks a second
	 * send until onActivityResult clears it.
	 */
	private Intent emailIntent;
    
    /**
     * These two turn a per-file progress fraction into overall progress in showProgressDialog,
     * once downloadTotal is non-zero.
     */
    private int downloadProgressBase;
    private int downloadTotal;
   
    /**
     * Created first thing in onCreate, before anything can call runWhenResumed, and drained in
     * order by onResume. Engine threads add to it, so it is a concurrent queue; runWhenResumed's
     * check and add, and onResume's setting of resumed, hold its lock, so no task is added just
     * after the drain and left behind.
     */
    private Queue<Runnable> resumeTasks;
    
    public static String replaceNativeString(String input) {
    	return FeralGameActivity.nativeStringReplace(input);
    }
    
    protected static int getLoadingScreenStyle() {
    	return 0;
    }
    
    protected static native boolean nativeSetDialogsOpen(boolean isOpen);
    private static native int nativeSetNotchSizeOverride(int width);
    private static native void nativeDownloadURL(String url, String path);    
    private static native boolean nativeDialogComplete(int dialogId, int controlId, int controlValue, Object[] values);
    private static native boolean nativeDialogCompleteCustom(int dialogId, String controlName);
    public static native void nativePerformNotchCalibration(Object renderToCanvas);
    /**
     * startupError is 2 when completeStartup finishes normally and -1 when a step throws or the
     * queue is found empty.
     */
    private static native void nativeStartupComplete(int startupError, boolean feralNetStatus, boolean autoPlayTriggered, boolean googleDrive);
    private static native String nativeStringReplace(String input);
    
    private static native String nativeFeralNetLoginGetUsername();
    private static native boolean nativeFeralNetAutoLogin();
    protected static native boolean nativeGetBuildType();
    protected abstract String getGameName();
    protected abstract String getLicenseKey();
    
    private static native void nativeOverlayUpdated(boolean isVisible);
    
    // Event forwarding
    private static native void nativeSystemUiVisibilityChange(int visibility);
    private static native void nativeExternalAudioChanges(boolean isPluggedIn, boolean isBluetooth);
    private static native void nativeEventKeyboardCheckVisibility(int left, int top, int right, int bottom);
    
    private static native void nativeSendEmailComplete();
    private static native void nativeFeralNetLogin(String username, String password);
    private static native void nativeFeralNetLogout();
    private static native void nativeSetGoogleDriveEnabled(boolean isEnabled);
    /**
     * Native code decides the resulting text for each edit, and filter returns its answer to the
     * text field.
     */
    private static native String nativeTextInputUpdate(String oldText, String newText, int start, int end, int cursor);
    private static native void nativeTextInputComplete(boolean isCancelled, String buildResult);
    private static native void nativeGooglePlayConnected(String accountId);
    private static native void nativeStartupState(long state, Object extra);
   
    /**
     * A static bridge for startup state. The licence dialog's support button passes 3.
     */
    public static void setStartupState(long state, Object extra) {
    	nativeStartupState(state, extra);
    }
    
    public static void calibrateNotch(Object object) {
    	nativePerformNotchCalibration(object);
    }
    
    public static void systemUiVisibilityChanged(int visibility) {
    	nativeSystemUiVisibilityChange(visibility);
    }
   
    /**
     * Holds every persisted flag used here: UseGoogleSignIn, UseDriveSaveSync, RenderUnderNotch,
     * _locale, RequestedRead and RequestedWrite.
     */
    private SharedPreferences getPrefs() {
    	return PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }
       
	/**
	 * Applies only on API 28 and later, where cutout modes exist. Window attributes are set on the
	 * UI thread, and SHORT_EDGES lets drawing extend into the cutout.
	 */
	public final void applyNotchMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WindowManager.LayoutParams params = getWindow().getAttributes();
					params.layoutInDisplayCutoutMode = shouldRenderUnderNotch() ?
						WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES :
						WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
					getWindow().setAttributes(params);
				}
			});
		}
	}
        
    /**
     * Licensing runs only when nativeGetBuildType is true and a key exists. Otherwise
     * licenseChecker stays null, which the first startup step checks so it can advance by itself.
     */
    private void initLicensing() {
    	if (nativeGetBuildType() && getLicenseKey() != null) {
        	licenseHandler = new LicenseResultHandler();
    		startLicenseCheck();
    	}
    }
    
    // The checker is created once and reports to licenseHandler
    private void startLicenseCheck() {
    	if (licenseChecker == null) {
	    	licenseChecker = new LicenseChecker(this,
	    		new LicensePolicy(this, new AESObfuscator(licenseSalt, getPackageName(), Settings.Secure.ANDROID_ID)),
                getLicenseKey());
    	}
    	licenseChecker.checkAccess(licenseHandler);
    }

    /**
     * The startup queue does not move on here; it resumes when onAutoPlayChanged fires.
     */
    private void showPregameUi() {
    	pregameFragment = new PregameFragment();
    	pregameFragment.setListener(this);
    	pregameFragment.setDownloader(null);
    	pregameFragment.setAutoPlayDefault(defaultAutoPlay);
    	pregameFragment.setAutoPlayPreferred(preferredAutoPlay);
    	pregameFragment.setTitle(this.getGameName());
    	pregameFragment.show(this.getFragmentManager(), "pregame_ui");
    }        
    
    /**
     * When stopped, completion is postponed by setting startupPending, and onStart finishes it.
     * The third argument is true when the overlay has an options tab with id 1.
     */
    private void completeStartup() {
    	if (isStarted()) {
	    	startupComplete = true;
	    	startupPending = false;
	    	nativeStartupComplete(2, preferredAutoPlay, (overlay != null && overlay.getTab(1) != null), isDriveSyncEnabled());
		} else {
			startupComplete = false;
	    	startupPending = true;
		}
    }

    // Runs the next queued startup step on the UI thread; a failing step or an empty queue reports an error
    private void runNextStartupTask() {
        // Once startup is complete or deferred, further advance calls are ignored, so late
        // callbacks cannot re-run steps.
        if (!startupComplete && !startupPending) {
	    	if (startupQueue.size() > 0) {
	    		// The step is removed before it runs, so a step that advances synchronously moves
	    		// straight on to the one after it.
	    		final Runnable task = startupQueue.remove();
	    		runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				try {
	    					task.run();
	    				} catch (Exception e) {
	    					// A throwing step reports error -1 instead of advancing the queue.
	    					nativeStartupComplete(-1, false, (overlay != null && overlay.getTab(1) != null), isDriveSyncEnabled());
	    				}	    				
	    			}	
	    		});
	    	} else {
	    		// The last queued step, completeStartup, always sets one of the guard flags.
	    		// Reaching an empty queue therefore means the sequence ran past its end or was
	    		// never built, and -1 is reported.
	    		nativeStartupComplete(-1, false, (overlay != null && overlay.getTab(1) != null), isDriveSyncEnabled());
	    	}
        }        
    }
    
    /**
     * Returns true only when the permission is already granted. If it was asked for before (the
     * requestKey flag) and no rationale is offered, the app settings screen opens under the same
     * callbackId, answered in onActivityResult. Otherwise a runtime request goes out, answered in
     * onRequestPermissionsResult. For example, a first call with the flag false asks the system;
     * after a permanent denial and the flag saved, the next call opens settings.
     */
    private boolean ensurePermission(String permission, int callbackId, String requestKey) {
        boolean hasPermission = true;
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            boolean requested = getPrefs().getBoolean(requestKey, false);
            boolean permanentlyDenied = requested && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (permanentlyDenied) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(i, callbackId);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, callbackId);
            }
            hasPermission = false;
        }
        return hasPermission;
    }
       
	/**
	 * Defaults to true. onCreate forces it to false when no Play Games app id is present in the
	 * manifest meta-data.
	 */
	public final boolean isGoogleSignInEnabled() {
    	return getPrefs().getBoolean("UseGoogleSignIn", true);
    }
    
	/**
	 * Drive sync counts as enabled only while sign-in is also enabled, whatever the Drive flag
	 * holds.
	 */
	public final boolean isDriveSyncEnabled() {
    	return getPrefs().getBoolean("UseDriveSaveSync", true) && isGoogleSignInEnabled();
    }
    
    /**
     * Created on first use with the network login tab added. An existing overlay that is not shown
     * is re-bound to this activity.
     */
    @Keep
	public FeralOverlay getFeralOverlay() {
    	if (overlay == null) {
    		overlay = new FeralOverlay();
    		overlay.setOverlayVisibilityListener(this);
    		addFeralNetOverlay();
    	} else if (!overlay.isShown()) {
    		overlay.setActivity(this);
    	}
    	return overlay;
	}

	@Keep
	public FeralGoogleBillingServices getBilling() {
		return billing;
	}
    
    @Keep
	public FeralCipher getCipher() {
    	if (cipher == null) {
    		cipher = new FeralCipher(this);
    	}
    	return cipher;
    }

    @Keep
	public FeralGameControllerDetector getGameControllerDetector() {
    	return controllerDetector;
    }
    
    @Keep
	public FeralGooglePlayServices getGooglePlay() {
    	return googlePlay;
    }

	/**
	 * Replaces the #{game_name} token with getGameName. getReplacedString instead sends the whole
	 * string through native replacement.
	 */
	public final String getLocalizedString(int resId) {
		return getResources().getString(resId).replace("#{game_name}", getGameName());
	}

    @Keep
	public String getNetworkOperatorName() {
    	TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	return telMgr != null ? telMgr.getNetworkOperatorName() : "";
    }
    
    // 2: Wi-Fi, Bluetooth or Ethernet; 1: any other connection; 0: not connected
    @Keep
	public int getNetworkType() {
    	// If there is no connectivity service or no connected active network, the result is 0.
    	ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	if (connMgr != null) {
	    	NetworkInfo info = connMgr.getActiveNetworkInfo();
	    	if (info != null && info.isConnected()) {
	    		switch (info.getType()) {
	    		case ConnectivityManager.TYPE_WIFI:
	    		case ConnectivityManager.TYPE_BLUETOOTH:
	    		case ConnectivityManager.TYPE_ETHERNET:
	    			return 2;
	    		default:
	    			return 1;
	    		}
	    	}
    	}

    	return 0;
    }

	public final String getReplacedString(int stringId) {
		return nativeStringReplace(getResources().getString(stringId));
	}
	
	/**
	 * Returns 99999 when the package lookup fails.
	 */
	public final int getVersionCode() {
    	try {
    		return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    		return 99999;
    	}
	}

    @Keep
	public boolean hasNetworkCapability(int capability) {
    	boolean hasCap = false;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	    	if (connMgr != null) {
	    		Network activeNet = connMgr.getActiveNetwork();
	    		if (activeNet != null) {
	    			NetworkCapabilities caps = connMgr.getNetworkCapabilities(activeNet);
	    			hasCap = caps.hasCapability(capability);
	    		}    		
	    	}
    	}
    	return hasCap;
    }
    
    @Keep
	public boolean isDataFilesVerified() {
    	return googlePlay != null && googlePlay.isObbAvailable();
    }
    
	/**
	 * Always false before API 21, where the power-save query does not exist.
	 */
	public final boolean isPowerSaveMode() {
		boolean powerSaveMode = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			PowerManager pwrMgr = (PowerManager)getSystemService(POWER_SERVICE);
			if (pwrMgr != null && pwrMgr.isPowerSaveMode()) {
				powerSaveMode = true;
			}
		}
		return powerSaveMode;
	}

	public final String getDriveRootUrl() {
		return driveRootUrl;
	}

	public final boolean isStarted() {
		return started;
	}

	public int getSystemUiFlags() {
		return View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	}

	public int getImmersiveNavigationFlags() {
		return View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	}

	/**
	 * The override is applied to the context before the activity attaches to it, so resources
	 * resolve in the chosen language.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		// Apply the locale override stored in the preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newBase);
		String ovLang = prefs.getString("_locale", null);

		if (ovLang != null && !ovLang.isEmpty()) {
			String usingMessage = "Using override locale: " + ovLang;
			Configuration conf = new Configuration(newBase.getResources().getConfiguration());
			Locale curLocale;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				curLocale = conf.getLocales().get(0);
			} else {
				curLocale = conf.locale;
			}

			// Only the current language is compared with the whole stored value. Current language
			// pt against override pt_BR differs, so pt_BR is applied; an override of en on an en
			// device changes nothing.
			if (!curLocale.getLanguage().equals(ovLang)) {
				// The value is split on underscores into language, country and variant. For
				// example, pt_BR becomes Locale("pt", "BR", "").
				String[] codes = ovLang.split("_");
				Locale newLocale = new Locale(codes[0], codes.length > 1 ? codes[1] : "", codes.length > 2 ? codes[2] : "");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					conf.setLocale(newLocale);
				} else {
					conf.locale = newLocale;
				}
				newBase = newBase.createConfigurationContext(conf);
				String appliedMessage = "New override context applied for locale (was: " + curLocale.getLanguage() + ")";
			}
		}

		super.attachBaseContext(newBase);
	}

	/**
	 * The offscreen helpers below all run on the UI thread in call order. They do nothing until
	 * startOffscreenWebView has created the view, or after destroyOffscreenWebView has dropped it.
	 */
	@Keep
	public void loadOffscreenURL(final String url) {
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run() {
				if (offscreenWebView != null) {
					offscreenWebView.loadUrl(url);
				}
			}			
		});
	}
	
	@Keep
	public void postOffscreenMessage(final String message) {
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run() {
				if (offscreenWebView != null) {
					WebMessage msg = new WebMessage(message);
					offscreenWebView.postWebMessage(msg, Uri.EMPTY);
				}
			}			
		});
	}
	
	/**
	 * The download runs on a fresh thread to keep network I/O off the caller. No result is
	 * reported from here.
	 */
	@Keep
	public void downloadFile(final String url, final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Utilities.downloadIfModified(url, path);
			}
		}).start();
	}
	
	public void doPerformNotchCalibration(View renderTo) {
		nativePerformNotchCalibration(null);
	}
	
	public final boolean shouldRenderUnderNotch() {
		return getPrefs().getBoolean("RenderUnderNotch", true);
	}
	
	/**
	 * The first call registers receivers on the application context, and onDestroy unregisters
	 * them. After that, each call reads the cached intents.
	 */
	@Keep
	public BatteryStatus getBatteryStatus() {
		if (batteryIntent == null) {
			IntentFilter battery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			batteryWatcher = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					batteryIntent = intent;
				}					
			};
			// The battery broadcast is sticky, so registerReceiver returns the current one at once
			// and the receiver keeps it fresh.
			batteryIntent = this.getApplicationContext().registerReceiver(batteryWatcher, battery);
		}
		
		if (powerSaveIntent == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				IntentFilter powerSave = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
				powerSaveWatcher = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						powerSaveIntent = intent;
						powerSaveMode = isPowerSaveMode();
					}					
				};
				this.getApplicationContext().registerReceiver(powerSaveWatcher, powerSave);
				powerSaveIntent = new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
			}
			// The power-save state is read directly as well, because the receiver only updates it
			// when the mode changes.
			powerSaveMode = isPowerSaveMode();
		}
		
		assert batteryIntent != null;
		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		// A full battery counts as charging.
		boolean isCharging = 
			status == BatteryManager.BATTERY_STATUS_CHARGING ||
			status == BatteryManager.BATTERY_STATUS_FULL;

		// Level and scale are passed raw and are -1 when missing. A percentage is level over
		// scale, for example 45 of 100.
		return new BatteryStatus(isCharging, level, scale, powerSaveMode);
	}
		
	/**
	 * Only one email can be outstanding. Attachments are zipped into a temp file, keeping the
	 * newest three, and shared by content URI with a read grant. If zipping fails, the mail goes
	 * without the attachment; if the zip exists but no URI is produced, nothing is sent. With
	 * autoRestart, an alarm fires the mail intent 100 ms later and the process exits. Otherwise
	 * the mail starts under 1003, and onActivityResult clears emailIntent and notifies native
	 * code.
	 */
	@Keep
	public void doEmailIntent(String email, String subject, String message, String[] attached, boolean autoRestart) {
		if (emailIntent == null) {
			// The mailto selector limits the choice to e-mail apps
			Intent dummyIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email } );
	        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        sendIntent.setSelector(dummyIntent);
	        if (message != null && !message.isEmpty()) {
	        	sendIntent.putExtra(Intent.EXTRA_TEXT, message);
	        }
	        Intent intentToSend = null;
	        if (attached != null && attached.length > 0) {
	        	File logZip;
				try {
					File emailDir = EmailAttachmentProvider.getAttachmentDir(this, 0);
					logZip = Utilities.Files.createTempFileKeepingLatest("email_attachments_", ".zip", emailDir, 3);
					Utilities.Files.zipFiles(logZip, attached, null, null, null);
				} catch (IOException e) {
					e.printStackTrace();
					logZip = null;
				}
				if (logZip != null) {
					Uri attachment = EmailAttachmentProvider.getUri(this, logZip);
					if (attachment != null) {
						sendIntent.putExtra(Intent.EXTRA_STREAM, attachment);
						sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intentToSend = sendIntent;
					}
				} else {
					intentToSend = sendIntent;
				}
	        } else {
	        	intentToSend = sendIntent;
	        }
			if (intentToSend != null) {
				if (autoRestart) {
					PendingIntent resume = PendingIntent.getActivity(this, 4759203, intentToSend, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					if (mgr != null) {
						mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, resume);
					}
					System.exit(0);
				} else {
					startActivityForResult(intentToSend, 1003);
					emailIntent = intentToSend;
				}
			}
		}
	}
	
	@Keep
	public boolean doViewIntent(String url) {
		try {
			Intent view = new Intent(Intent.ACTION_VIEW);
			view.setData(Uri.parse(url));
			startActivity(view);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
	
	@Override
	public final String getSavedEmail() {
		if (nativeFeralNetAutoLogin()) {
			return nativeFeralNetLoginGetUsername();
		}
		return null;
	}

	@Keep
	public void setAlertDialogButton(final int alertId, final int buttonResult, final boolean isEnabled) {
		runWhenResumed(new Runnable() {
			@Override
			public void run() {
				final CommonDialog dialog = CommonDialog.getInstance(alertId);
				if (dialog != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.setButtonEnabled(buttonResult, isEnabled);
						}
					});
				}
			}
		});		
	}
	
	@Keep
	public void setCurrentLocale(String language) {
		if (language == null) {
			language = "";
		}
		String logMessage = "Set current locale: " + language;
		getPrefs().edit().putString("_locale", language).apply();
	}
	
	@Keep
	public void setRenderUnderNotch(boolean useNotch) {
		getPrefs().edit().putBoolean("RenderUnderNotch", useNotch).apply();
		runWhenResumed(new Runnable() {
			@Override
			public void run() {
				applyNotchMode();
			}
		});
	}
	
	@Keep
	public int showAlertDialog(final String title, final String message, final String details, final String[] buttonLabels, final int[] buttonResults, final FeralCommonDialog.Component[] components, final float timeoutSeconds) {
		final int dialogId = Utilities.incrementCounter();
		runWhenResumed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
		                if (overlay != null && overlay.isOverlayOpened()) {
		                    overlay.animateOpen(false);
		                }
			            synchronized (lock) {
			            	final FeralCommonDialog dialog = FeralCommonDialog.showComponentDialog(dialogId, FeralGameActivity.this, FeralGameActivity.this, title, message, details, buttonLabels, buttonResults, components);
				            activeDialog = dialog;
				            // A positive timeout dismisses the dialog after that many seconds,
				            // rounded to milliseconds (2.5 gives 2500), and reports control 0 with
				            // value 0. The activeDialog check skips a dialog already answered or
				            // replaced, because onDialogResult clears activeDialog. A value of
				            // zero or less means no timeout.
				            if (timeoutSeconds > 0) {
				                Handler handler = new Handler();
				                handler.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
				                        runWhenResumed(new Runnable() {
				                            @Override
				                            public void run() {
				                                runOnUiThread(new Runnable() {
				                                    @Override
				                                    public void run() {
				                                        synchronized (lock) {
				                                            if (activeDialog == dialog) {
				                                                activeDialog.dismiss();
				                                                onDialogResult(dialog, 0, 0, null);
				                                            }
				                                        }
				                                    }
				                                });
				                            }
				                        });
				                    }
				                }, Math.round(timeoutSeconds * 1000));
				            }
			            }
					}
				});
			}
		});
		return dialogId;
	}

	@Keep
	public int showCustomDialog(final String xmlName, final boolean isFullScreen, final boolean isAnimatedSplash) {
		int layoutRes = this.getResources().getIdentifier(xmlName, "layout", getPackageName());
		if (layoutRes != 0) {
			final int dialogId = Utilities.incrementCounter();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ListDialog dialog = new ListDialog();
					dialog.setLayoutRes(layoutRes);
					dialog.setListener(FeralGameActivity.this);
					dialog.setRequestCode(dialogId);
					dialog.setFullscreenWindow(isFullScreen);
					dialog.setSplashAnimation(isAnimatedSplash);
					dialog.show(FeralGameActivity.this.getFragmentManager(), xmlName);
				}
			});
			return dialogId;
		}
		return 0;
	}
	
	@Keep
	public int showProgressDialog(final float percentage, final String title, final String message, final String details, final String buttonLabel, final int buttonResult) {
		final int dialogId = progressDialog != null ? progressDialog.getDialogId() : Utilities.incrementCounter();
		runWhenResumed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
		                if (progressDialog == null) {
		                	progressDialog = FeralCommonDialog.showProgressDialog(dialogId, FeralGameActivity.this, FeralGameActivity.this, percentage, title, message, details, buttonLabel, buttonResult);
		                } else {
		                	if (title != null) progressDialog.setTitle(title);
		                	if (message != null) progressDialog.setMessage(message);
		                	if (details != null) progressDialog.setExplanation(details);
		                	if (buttonResult != 0) progressDialog.setButtonResult(2, buttonResult);
		                	// With downloadProgressBase 2, downloadTotal 4 and percentage 0.5, the
		                	// progress is (2 + 0.5) / 4 = 0.625. With downloadTotal 0 the raw
		                	// value is used.
		                	float global = downloadTotal != 0 ? (downloadProgressBase + percentage) / downloadTotal : percentage;
		                    progressDialog.setProgress(global);
		                }
					}
				});
			}
		});
		return dialogId;
	}
	
	@Keep
	public void showTextInputDialog(boolean single, int maxLength, int flags, String label, String text, int ovAlignment) {
		if (textInputController != null) {
			hideTextInputDialog();
		}
		
		String lbl = label != null && !label.isEmpty() ? label : this.getString(R.string.text_input_label);
		textInputController = new DialogController(single, maxLength, flags, lbl, text, ovAlignment);
		textInputController.setListener(this, this);
		if (!single) {
			nativeOverlayUpdated(true);
		}
		textInputController.showDialog(getFragmentManager(), "text_input");
	}
	
	@Keep
	public void hideTextInputDialog() {
		if (textInputController != null) {
			textInputController.dismissDialog();
		}
		textInputController = null;
	}
	
    @Keep
    public void hideLoadingScreen() {
    	loadingScreen.dismiss();
    	loadingScreen = null;
    }
    
	@Keep
	public void hideProgressDialog() {
		runWhenResumed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }                

				});
			}
		});
	}
	
	@Keep
	public void onStartupDialog(final boolean autoPlayDefault, final boolean triggerFeralNet, final boolean autoPlayPreferred, final boolean useDrive, final boolean useGooglePlay) {
		defaultAutoPlay = autoPlayDefault;
		// The Drive prompt is armed from the same value as the auto-play default.
		driveSyncPrompt = autoPlayDefault;
		feralNetEnabled = triggerFeralNet;
		preferredAutoPlay = autoPlayPreferred;
		
		// The startup steps are queued and run one at a time; each step advances to the next
		getPrefs().edit().putBoolean("UseDriveSaveSync", useDrive).apply();
		getPrefs().edit().putBoolean("UseGoogleSignIn", useGooglePlay).apply();
		startupQueue.add(new Runnable() {
			@Override
			public void run() {
				initLicensing();
				// Without a licence check there is no callback to advance the queue
				if (licenseChecker == null) {
					runNextStartupTask();
				}
			}
		});
		
		// googlePlay is always created in onCreate, so these two steps are normally present.
		if (googlePlay != null) {
			startupQueue.add(new Runnable() {
				@Override
				public void run() {
					// This step starts a silent sign-in once. tryFinishSync(false) then either
					// clears syncPending, when sign-in is resolved or disabled, and the step
					// advances here; or it leaves syncPending set, so onSignInResult, the Drive
					// prompt or request 1002 advances later.
					if (!driveSignInPending && isGoogleSignInEnabled()) {
						googlePlay.signInSilently();
						driveSignInPending = true;
					}
					tryFinishSync(false);
					if (!syncPending) {
						runNextStartupTask();
					}
				}
			});
			
			startupQueue.add(new Runnable() {
				@Override
				public void run() {
					syncDialogShowing = false;
					if (cloudSave != null) {
						// When sync is required, an indeterminate progress dialog (-1) with a
						// cancel button is shown. The step then waits for onSyncFinished to hide
						// it and advance.
						if (isCloudSyncRequired()) {
							syncDialogShowing = true;
				        	showProgressDialog(-1.0F, null, FeralGameActivity.this.getResources().getString(R.string.GenericUI_GoogleDriveSynchronising_Body), null, FeralGameActivity.this.getResources().getString(R.string.GenericUI_Cancel), 1);
				        	// Queued behind showProgressDialog's own deferred task, so
				        	// progressDialog exists when the listener is attached. Cancelling
				        	// stops the backup, which should still end in onSyncFinished.
				        	runWhenResumed(new Runnable() {
								@Override
								public void run() {
					        		progressDialog.setListener(new FeralCommonDialog.ResultListener() {
										@Override
										public boolean onDialogResult(FeralCommonDialog dialog, int controlId, int controlValue, Object[] values) {
											if (controlId == 2) {
												cloudSave.cancel();
											}
											return false;
										}
					        		});
								}
				        	});
				        }
						// Sync runs even when no dialog is shown; in that case the step advances
						// straight away, otherwise only onSyncFinished advances.
						cloudSave.syncAll();						
					}
					if (cloudSave == null || !isCloudSyncRequired()) {
						runNextStartupTask();
					}
				}
			});
		}
		
		if (feralNetEnabled) {
			startupQueue.add(new Runnable() {
				@Override
				public void run() {
					showPregameUi();
				}
			});
		}
		
		// Completion is always the final step, so the guard flags it sets stop the queue.
		startupQueue.add(new Runnable() {
			@Override
			public void run() {
	    		completeStartup();
			}
		});
        
		// The overlay is created after feralNetEnabled is set, so the login tab is added only when
		// it is enabled.
		getFeralOverlay();
		runNextStartupTask();
	}
	
	/**
	 * Uses the API 26 channel classes, so it is called only on Android O and later.
	 */
	private void createNotificationChannel(CharSequence name, String description, String channelId, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
        	notificationManager.createNotificationChannel(channel);
        }
	}
	
	@Keep
	public void sendNotification(String title, String body, int id) {
        Intent resume = new Intent(this, this.getClass());
        resume.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(this, 0, resume, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "general")
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentTitle(title)
	        .setContentText(body)
	        .setContentIntent(pending)
	        .setDefaults(0)
	        .setAutoCancel(true);
		NotificationManagerCompat compat = NotificationManagerCompat.from(this);
	    compat.notify(id, builder.build());
	}
	
	/**
	 * The file index is stored as the progress base that showProgressDialog adds to each fraction.
	 */
	public final void startDownload(final String url, final String path, int fileIndex) {
		this.downloadProgressBase = fileIndex;
		nativeDownloadURL(url, path);
	}
	
	/**
	 * Runs on the calling thread when resumed. Otherwise the task is queued and run in order by
	 * onResume.
	 */
	public final void runWhenResumed(Runnable task) {
		synchronized (resumeTasks) {
			if (!resumed) {
				resumeTasks.offer(task);
				return;
			}
		}
		task.run();
	}
	
	public final void setDownloadTotal(int fileCount) {
		this.downloadTotal = fileCount;
	}
	
	@Keep
	public void addDialogFocus(boolean isMainAppMenus) {
		synchronized (lock) {
			if (isMainAppMenus) {
				dialogFocusCount++;
				if (dialogFocusCount == 1) {
					nativeSetDialogsOpen(true);
				}
			} else {
				dialogFocusCount--;
				if (dialogFocusCount == 0) {
					nativeSetDialogsOpen(false);
				}
			}
		}
	}
	
	@Keep
	public void startOffscreenWebView() {
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run() {
				if (offscreenWebView == null) {
					offscreenWebView = new FeralOffscreenWebView(FeralGameActivity.this.getApplicationContext());
				}
			}			
		});
	}
	
	@Keep
	public void triggerOffscreenCapture(final int requestId) {
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run() {
				if (offscreenWebView != null) {
					offscreenWebView.captureSnapshot(requestId);
				}
			}			
		});
	}
	
	@Keep
	public void resizeOffscreenWebView(final int width, final int height) {
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run() {
				if (offscreenWebView != null) {
					offscreenWebView.setViewSize(width, height);
				}
			}			
		});
	}
	
	@Keep
	public void destroyOffscreenWebView() {
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run() {
				if (offscreenWebView != null) {
					offscreenWebView.destroy();
				}
				offscreenWebView = null;
			}			
		});
	}
	
	@Keep
	public void restartApp() {
		PackageManager mgr = getPackageManager();
        if (mgr != null) {
			Intent launch = mgr.getLaunchIntentForPackage(getPackageName());
			if (launch != null) {
				launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent resume = PendingIntent.getActivity(this, 4759203, launch, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				if (alarmMgr != null) {
					alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, resume);
				}
				System.exit(0);
			}
        }
	}
	
	@Keep
	public void onCheckGoogleDrivePermissions() {
		if (cloudSave != null && isDriveSyncEnabled() && googlePlay != null && googlePlay.isConnected() && googlePlay.requiresSignIn()) {
			googlePlay.requestSignIn();
		}
	}
	
    @Keep
    public void onCheckGoogleSignIn() {
    	if (isGoogleSignInEnabled() && googlePlay != null) {
			signInResolved = false;
    		googlePlay.signInSilently();
    	} else if (googlePlay != null) {
    		googlePlay.signOut();
    	}
    }
    
    @Keep
    public void onCheckKeyboardVisibility() {
    	Rect bounds = new Rect();
    	getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
    	nativeEventKeyboardCheckVisibility(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }
   
    /**
     * Subclasses can return false to skip the progress dialog; syncAll still runs.
     */
    protected boolean isCloudSyncRequired() {
    	return true;
    }
    
    /**
     * Adds the login tab as tab 0. getFeralOverlay calls this only when the overlay is first
     * created.
     */
    protected void addFeralNetOverlay() {
    	if (feralNetEnabled) {
            FeralOverlay_FeralNet net = new FeralOverlay_FeralNet();
            net.setLogOutListener(this);
            addOverlayTab(0, R.string.FeralNetUI_PublicName, net);
        }
    }

    private void addOverlayTab(int id, int stringId, FeralOverlay.OverlayTab tab) {
        if (overlay != null) {
            overlay.addTab(id, stringId, tab);
        }
    }

    // Creates the options tab of the overlay on first use
    protected final void updateOptionsMenuItem(boolean remove, int itemId, int type, String label) {
        OptionsMenuFragment menu = (OptionsMenuFragment) overlay.getTab(1);
        if (menu == null) {
            menu = new OptionsMenuFragment();
            addOverlayTab(1, R.string.GenericUI_MenuTitleOptions, menu);
        }
        if (remove) {
            menu.removeOption(itemId);
            return;
        }
        menu.addOption(type, itemId, label);
    }
    
    /**
     * licensed ensures that allow advances the startup queue only once, however often it is
     * called.
     */
    private final class LicenseResultHandler implements LicenseCheckerCallback {
    	boolean licensed = false;
    	
    	/**
    	 * Shows the licence problem dialog on the UI thread: 0 offers a retry, 1 a Play Store purchase
    	 */
    	private void showLicenseError(final int validationError) {
    		
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(FeralGameActivity.this, R.style.feralDialogTheme));
					
					switch (validationError) {
						case 1:
							dialogBuilder.setMessage(getResources().getString(R.string.Activation_GooglePurchaseMessage))
								.setTitle(getResources().getString(R.string.Activation_GoogleLicenceInvalid))
								.setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.Activation_GooglePlayStore), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										final String appPackageName = getPackageName();
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
										finish();
									}
								})
								.setNegativeButton(getResources().getString(R.string.GenericUI_QuitGameGeneric),
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										});
							break;
							
						case 0:
							dialogBuilder.setMessage(getResources().getString(R.string.Activation_GoogleLicenceRetry)).setTitle(getResources().getString(R.string.Activation_GoogleLicenceValidationProblem)).setCancelable(false)
									.setPositiveButton(getResources().getString(R.string.GenericUI_Retry), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											restartApp();
										}
									})
									.setNegativeButton(getResources().getString(R.string.GenericUI_QuitGameGeneric),
											new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
                                                    finish();
												}
											});
							break;
					}
					
					{
						// The support button appears on both variants. It sets startup state 3 and
						// then finishes the activity.
						dialogBuilder
								.setNeutralButton(getResources().getString(R.string.StockSpecificationAlerts_EmailSupport),
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
                                                setStartupState(3L, null);
                                                finish();
											}
										});
					}
					
					dialogBuilder.show();

				}
			});
    		
    	}
    	
    	@Override
    	public final void allow(final int reason) {
    		synchronized (lock) {
                if (!FeralGameActivity.this.isFinishing() && !licensed) {
                	this.licensed = true;
                	String logMessage = "Licensing success: " + reason;
                    runNextStartupTask();
                }
        	}
    	}

    	@Override
    	public final void dontAllow(final int reason) {
    		String logMessage = "Licensing failure " + reason;
    		if (FeralGameActivity.this.isFinishing()) {
    			return;
    		}
    		// 2584 leads to the retry dialog, any other reason to the purchase dialog
    		showLicenseError(reason == 2584 ? 0 : 1);
    	}

    	@Override
    	public final void applicationError(final int reason) {
    		String logMessage = "Licensing error " + reason;
    		
    		if (FeralGameActivity.this.isFinishing()) {
    			return;
    		}
    		dontAllow(reason == 3 ? 8119 : 2584);
    	}
    }
    
    @Override
    public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    runWhenResumed(new Runnable() {
			@Override
			public void run() {
			    loadingScreen = LoadingDialog.showLoading(FeralGameActivity.this, getLoadingScreenStyle());
			    CommonDialog.showPending(FeralGameActivity.this);
			}
	    });
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case 2:
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                googlePlay.startObbDownload();
                break;
            }
            // Falls through when write access was not granted
    	case 1:
        	googlePlay.verifyObbFiles();            
            break;
            
        case 1001:
        	googlePlay.handleActivityResult(data);
        	break;
        	
        case 1002: {
        	String logMessage = "Google Drive permission request: " + (resultCode == RESULT_OK ? "GRANTED" : "DENIED");
        	signInResolved = true;
        	// A refusal turns Drive sync off in both the preferences and native code. A waiting
        	// sync step is then released either way.
        	if (resultCode != RESULT_OK) {
        		getPrefs().edit().putBoolean("UseDriveSaveSync", false).apply();
        		nativeSetGoogleDriveEnabled(false);
        	}
        	if (syncPending) {
        		tryFinishSync(true);
        	}
        	break;
        }
        	
        case 1003:
        	nativeSendEmailComplete();
        	emailIntent = null;
        	break;
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		resumeTasks = new ConcurrentLinkedQueue<Runnable>();
		
        super.onCreate(null);
        new ActivityLifecycleWatcher(this);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        	new FeralDisplayCutoutWatcher(this);
        }
        
        audioDeviceDetector = new FeralAudioDeviceDetector(this, this);
        controllerDetector = new FeralGameControllerDetector(this);
        
		started = true;
		driveSignInPending = false;
		startupPending = false;

		syncPending = false;
		syncDialogShowing = false;
        driveSyncPrompt = false;
		signInResolved = false;
		// Enabled by default until onStartupDialog supplies the real setting.
		feralNetEnabled = true;
		
		downloadProgressBase = 0;
		downloadTotal = 0;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
    	String appId = null;
    	boolean billingEnabled = false;
    	// Missing meta-data throws into the catch, leaving appId null and billing off.
    	try {
    		ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    		appId = (String)info.metaData.get("com.google.android.gms.games.APP_ID");
    		driveRootUrl = info.metaData.getString("com.belrebex.framework.DRIVE_ROOT_URL");
    		Integer billingSetting = (Integer)info.metaData.get("com.belrebex.framework.GOOGLE_BILLING");
    		if (billingSetting != null) {
    			billingEnabled = billingSetting != 0;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        
        // The subclass hook runs before the entry check. A backup with no entries is dropped, and
        // later code treats a null cloudSave as no cloud sync.
        cloudSave = new CloudSaveBackup(this, this, 2);
        onCloudSaveReady(cloudSave);
        if (!cloudSave.hasBackupEntries()) {
        	cloudSave = null;
        }
            
	    this.googlePlay = new FeralGooglePlayServices(this);
	    googlePlay.setSignInCallback(this);
	    googlePlay.ensureObbFiles();
            
        if (appId == null || appId.isEmpty()) {
        	// Without a Play Games app id, sign-in is turned off
        	getPrefs().edit().putBoolean("UseGoogleSignIn", false).apply();
        }
        
        if (billingEnabled) {
        	billing = new FeralGoogleBillingServices(this);
        }
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String downloadChannelName = getResources().getString(R.string.Startup_Download);
			String downloadChannelDesc = getResources().getString(R.string.Startup_Download);
			// Channels need API 26. The general channel is the one sendNotification posts to.
			createNotificationChannel(downloadChannelName, downloadChannelDesc, "downloads", NotificationManager.IMPORTANCE_DEFAULT);
			String appName = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();
			createNotificationChannel(appName, appName, "general", NotificationManager.IMPORTANCE_HIGH);
		}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (licenseChecker != null) licenseChecker.onDestroy();
        if (googlePlay != null) googlePlay.signOut();
        if (batteryWatcher != null) getApplicationContext().unregisterReceiver(batteryWatcher);
        if (powerSaveWatcher != null) getApplicationContext().unregisterReceiver(powerSaveWatcher);
    }
    
    @Keep
    public void onFeralNetLoginResult(int resultCode, String message) {
		if (pregameFragment != null) {
			pregameFragment.onNetStatusChanged(resultCode, message);
			if (resultCode != 0) {
				String error;
				switch (resultCode) {
				case 1:
					error = "Incorrect user credentials";
					break;
				case 2:
					error = "User is currently logged in on another device";
					break;
				case 3:
					error = "Network error";
					break;
				default:
					error = "Unknown reason";
				}
				showAlertDialog(null, "FeralNet login failed due to: " + error, null, new String[] { this.getResources().getString(R.string.GenericUI_Continue) }, new int[] { 0 }, null, -1.0F);
			}
		}
	}
    
    @Keep
    public void onFeralNetStatus(boolean isOnline) {
    }
    
	@Override
	public final boolean onDialogResult(FeralCommonDialog dialog, int controlId, int controlValue, Object[] values) {
		synchronized (lock) {
			if (activeDialog == dialog) {
				activeDialog = null;
			}
			return nativeDialogComplete(dialog.getDialogId(), controlId, controlValue, values);
		}
	}
	
	@Override
	public final void onExternalAudioChanged(boolean isPluggedInOrBluetooth, boolean isBluetooth) {
		nativeExternalAudioChanges(isPluggedInOrBluetooth, isBluetooth);
	}

	@Override
	public final boolean attemptLogin(String username, String password) {
		nativeFeralNetLogin(username, password);
		return true;
	}

	@Override
	public final void onLogOut() {
		nativeFeralNetLogout();
		showAlertDialog(null, "You will be logged out on the NEXT launch of the game.\nCurrent game session will remains unchanged.", null, new String[] { this.getResources().getString(R.string.GenericUI_Continue) }, new int[] { 0 }, null, -1.0F);
	}
	
	@Override
    public final void onOverlayVisibilityChanged(boolean overlayState) {
        nativeOverlayUpdated(overlayState);
    }

	@Override
	public void onPause() {
		this.audioDeviceDetector.stopListening();
		this.controllerDetector.setActive(false);
		resumed = false;
		super.onPause();
	}

	@Keep
	public void onRequestNotchCalibration() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NotchCalibrationDialog.showCalibration(FeralGameActivity.this, FeralGameActivity.this);
			}
			
		});
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            break;
        case 2:
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                googlePlay.startObbDownload();
                return;
            }
            break;
        default: {
            String message = "Unknown request code: " + Integer.toString(requestCode);
            return;
        }
        }
        googlePlay.verifyObbFiles();
    }
	
	@Keep
	public void onRequestPlaystoreReview() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FeralCommonDialog.showSimpleDialog(FeralGameActivity.this, new FeralCommonDialog.ResultListener() {
					@Override
					public boolean onDialogResult(FeralCommonDialog dialog, int controlId, int controlValue, Object[] values) {
						if (controlId == 1) {
				            Intent intent = new Intent(Intent.ACTION_VIEW);
				            // The browser URL is pinned to the Play Store package, so it opens in
				            // the store app.
				            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
				            intent.setPackage("com.android.vending");
				            startActivity(intent);
						}
						return false;
					}
				}, null, FeralGameActivity.this.getLocalizedString(R.string.GenericUI_LeaveReview), FeralGameActivity.this.getResources().getString(R.string.GenericUI_Yes), FeralGameActivity.this.getResources().getString(R.string.GenericUI_Cancel));
			}			
		});
	}

	@Override
	public void onResume() {
        super.onResume();

        this.audioDeviceDetector.startListening();
        this.controllerDetector.setActive(true);
		synchronized (resumeTasks) {
			resumed = true;
		}
		// Captured before draining, so a resolution delivered by a deferred task during this
		// resume does not trigger another sign-in at once.
		boolean signInWasResolved = signInResolved;
		
		// Run everything that was deferred while paused
		Runnable task = null;
		while ((task = resumeTasks.poll()) != null) {
			task.run();
		}
		
		// A silent sign-in is retried only after startup is complete, when sign-in is enabled and
		// the last attempt resolved.
		if (signInWasResolved && googlePlay != null && !driveSignInPending && isGoogleSignInEnabled() && startupComplete) {
			driveSignInPending = true;
			googlePlay.signInSilently();
		} else {
			driveSignInPending = false;
		}
		
		if (billing != null) {
			billing.refreshPurchases();
		}
		
		if (overlay != null && !overlay.isOverlayOpened()) {
            overlay.animateOpen(false);
		}
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (cloudSave != null && startupComplete) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					cloudSave.backupAll();
				}				
			}).start();
		}
    }
	
	@Override
	public final void onSignInError(final int errorCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (errorCode == 1) {
					FeralCommonDialog.showSimpleDialog(FeralGameActivity.this, new FeralCommonDialog.ResultListener() {
						@Override
						public boolean onDialogResult(FeralCommonDialog dialog, int controlId, int controlValue, Object[] values) {
							if (controlId == 1) {
								if (ensurePermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1, "RequestedRead")) {
									googlePlay.verifyObbFiles();	
								}
								getPrefs().edit().putBoolean("RequestedRead", true).apply();
							} else if (controlId == 2) {
								System.exit(0);
							}
							return false;
						}            		
					}, FeralGameActivity.this.getResources().getString(R.string.GenericUI_RequestAndroidDataPermission_Header), FeralGameActivity.this.getLocalizedString(R.string.GenericUI_RequestAndroidDataReadPermission_Body), FeralGameActivity.this.getResources().getString(R.string.GenericUI_GrantAccess), FeralGameActivity.this.getResources().getString(R.string.Startup_Quit));
				} else if (googlePlay != null && nativeGetBuildType() && getLicenseKey() != null) {
					FeralCommonDialog.showSimpleDialog(FeralGameActivity.this, new FeralCommonDialog.ResultListener() {
						@Override
						public boolean onDialogResult(FeralCommonDialog dialog, int controlId, int controlValue, Object[] values) {
							if (controlId == 1) {
								if (ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2, "RequestedWrite")) {
									googlePlay.startObbDownload();
								}
								getPrefs().edit().putBoolean("RequestedWrite", true).apply();
							} else if (controlId == 2) {
								System.exit(0);
							}
							return false;
						}            		
					}, FeralGameActivity.this.getResources().getString(R.string.GenericUI_RequestAndroidDataPermission_Header), FeralGameActivity.this.getLocalizedString(R.string.GenericUI_GameRequiresUserDataAccess), FeralGameActivity.this.getResources().getString(R.string.GenericUI_GrantAccess), FeralGameActivity.this.getResources().getString(R.string.Startup_Quit));
				} else {
					FeralCommonDialog.showSimpleDialog(FeralGameActivity.this, new FeralCommonDialog.ResultListener() {
						@Override
						public boolean onDialogResult(FeralCommonDialog dialog, int controlId, int controlValue, Object[] values) {
							System.exit(0);
							return false;
						}
					}, null, getLocalizedString(R.string.GenericUI_RequireCorrectData), FeralGameActivity.this.getResources().getString(R.string.GenericUI_Continue), null);
				}
			}			
		});
	}

	@Override
	public final void onSignInResult(boolean success, String playerId) {
		if (success) {
			nativeGooglePlayConnected(playerId);
			if (isDriveSyncEnabled() && cloudSave != null && cloudSave.hasSaveFolders() && (googlePlay.requiresSignIn() || driveSyncPrompt)) {
				if (driveSyncPrompt) {
					// The prompt is shown only while some network is available. Without a network,
					// it stays armed for later and sign-in counts as resolved.
					if (getNetworkType() != 0) {
						driveSyncPrompt = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								FeralCommonDialog.showSimpleDialog(FeralGameActivity.this, new FeralCommonDialog.ResultListener() {
									@Override
									public boolean onDialogResult(FeralCommonDialog dialog, int controlId, int controlValue, Object[] values) {
										if (controlValue == 1) {
											getPrefs().edit().putBoolean("UseDriveSaveSync", true).apply();
											// When requestSignIn returns true, resolution is left
											// to request 1002 in onActivityResult.
											if (googlePlay.requestSignIn()) {
												return false;
											}
											signInResolved = true;
										} else {
											getPrefs().edit().putBoolean("UseDriveSaveSync", false).apply();
											signInResolved = true;
										}
										if (syncPending) {
											tryFinishSync(true);
										}
										return false;
									}
								}, FeralGameActivity.this.getReplacedString(R.string.GenericUI_CreateOrSyncSaveProfile_Title), FeralGameActivity.this.getReplacedString(R.string.GenericUI_GoogleDrivePermissionRequest_Body), FeralGameActivity.this.getReplacedString(R.string.GenericUI_Yes), FeralGameActivity.this.getReplacedString(R.string.GenericUI_No));
							}
						});
					} else {
						signInResolved = true;
					}
				} else if (!googlePlay.requestSignIn()) {
					signInResolved = true;
				}
			} else if (startupComplete && !syncPending) {
				runWhenResumed(new Runnable() {
					@Override
					public void run() {
						signInResolved = true;
					}			
				});				
			} else {
				signInResolved = true;
			}
		} else {
			if (startupComplete && !syncPending) {
				runWhenResumed(new Runnable() {
					@Override
					public void run() {
						signInResolved = true;
					}			
				});				
			} else {
				signInResolved = true;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FeralCommonDialog.showSimpleDialog(FeralGameActivity.this, FeralGameActivity.this, null, FeralGameActivity.this.getResources().getString(R.string.GenericUI_GooglePlayAccountSignInFailure_Body), FeralGameActivity.this.getResources().getString(R.string.GenericUI_Continue), null);				
				}
			});
		}
		
		// Releases a sync startup step that was waiting for this outcome.
		if (syncPending && signInResolved) {
			tryFinishSync(true);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		started = true;
		resumed = true;
		
		// Finish a startup that was deferred while the activity was stopped
		if (startupPending) {
			startupPending = false;
			completeStartup();
		}		
	}

	@Override
    protected void onStop() {
		if (pregameFragment != null) {
			pregameFragment.onStop();
		}
		if (overlay != null) {
            overlay.onStop();
        }
		started = false;
		super.onStop();
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(getSystemUiFlags());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				applyNotchMode();
			}
		}
	}
	
    // Marks the sync step as waiting until sign-in is resolved or sign-in is disabled
    private void tryFinishSync(boolean advance) {
    	syncPending = true;
    	if (signInResolved || !isGoogleSignInEnabled()) {
    		syncPending = false;
	    	if (advance) {
	    		runNextStartupTask();
	    	}
    	}    	
    }
    
	@Override
	public final boolean onButtonClick(int requestCode, String className) {
		return nativeDialogCompleteCustom(requestCode, className);
	}

	@Override
	public final void onSyncFinished() {
		boolean wasSyncing = syncDialogShowing;
		syncDialogShowing = false;
		if (wasSyncing) {
			hideProgressDialog();
    		runNextStartupTask();
    	}
	}
	
	/**
	 * Runs in onCreate before the hasBackupEntries check that decides whether cloudSave is kept.
	 */
	protected void onCloudSaveReady(CloudSaveBackup cloudSave) { }
	
	@Override
	public final String filter(CharSequence originalString, CharSequence insertedString, int start, int end, int oldCursor) {
		return nativeTextInputUpdate(originalString.toString(), insertedString.toString(), start, end, oldCursor);
	}

	@Override
	public final void onTextInputComplete(CompatDialog dialog, boolean isCancelled) {
		if (textInputController != null) {
			nativeTextInputComplete(isCancelled, textInputController.getInputText());
			textInputController = null;
		    nativeOverlayUpdated(false);
		}
	}

	@Override
	public final void onOffsetSelected(int size) {
		nativeSetNotchSizeOverride(size);
	}
	
	@Override
	public final void onAutoPlayChanged(boolean enabled) {
		preferredAutoPlay = enabled;
		pregameFragment = null;
		runNextStartupTask();
	}

	@Keep
	public class BatteryStatus
	{
	    boolean mIsCharging;
	    int mLevel;
	    int mMax;
	    boolean mLowPowerMode;

	    public BatteryStatus(boolean isCharging, int level, int max, boolean powerSaveMode)
	    {
	    	mIsCharging = isCharging;
	    	mLevel = level;
	    	mMax = max;
	    	mLowPowerMode = powerSaveMode;
	    }
	}
}
