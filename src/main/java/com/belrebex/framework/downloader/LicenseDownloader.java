/*
 * Runs a Google Play license check and, when access is granted, fetches missing expansion (OBB)
 * files through the host activity. The allow branch works on a background thread. It reports the
 * expansion count to the activity and starts a download for the first absent file only. It then
 * asks the activity's Google Play helper to check downloads, and restarts the app once the OBB is
 * available. A denial or an application error shows a non-cancelable dialog whose Continue button
 * repeats checkLicense.
 */
package com.belrebex.framework.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;

public final class LicenseDownloader extends GoogleDownloaderService
{

	FeralGameActivity activity;
    
    /**
     * The activity must be a FeralGameActivity, or the cast throws ClassCastException.
     */
    public LicenseDownloader(Activity activity)
    {
        this.activity = (FeralGameActivity) activity;
    }
    
    /**
     * Resolves a file name inside the app's OBB directory, creating that directory first when it
     * is not already one.
     */
    private File getObbFile(String file)
    {
        File obbDirFile = activity.getObbDir();
        if (!obbDirFile.isDirectory())
            obbDirFile.mkdirs();
        
        return new File(obbDirFile, file);
    }
	
    public final void checkLicense()
    {
    	String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        final APKExpansionPolicy checker = new APKExpansionPolicy(activity, new AESObfuscator(getSalt(), activity.getPackageName(), androidId));
    	// Clears any cached policy state, so the expansion data comes from this check's response.
    	checker.resetPolicy();
		
		new LicenseChecker(activity, checker, getPublicKey()).checkAccess(new LicenseCheckerCallback()
    	{
			@Override
			public final void allow(int resultCode)
			{
				// File checks and the download start run here, off the callback thread.
				new Thread(new Runnable()
				{
					@Override
					public final void run()
					{
						int numDownloadEntries = checker.getExpansionURLCount();
                        activity.setDownloadTotal(numDownloadEntries);

						// With no expansion entries nothing is downloaded and the app is not
						// restarted.
						if (numDownloadEntries != 0)
						{
							for (int n = 0; n < numDownloadEntries; n++)
							{
								// Check to see if we need to download it
								String downloadEntryName = checker.getExpansionFileName(n);
								File obbFile = getObbFile(downloadEntryName);
								// Only the first missing file is started per check; for example,
								// with entries 0 and 1 both missing, only index 0 begins here.
								if (!obbFile.exists())
								{
									String infoString = "Doing download of " + checker.getExpansionFileName(n);
                                    activity.startDownload(checker.getExpansionURL(n), obbFile.getAbsolutePath(), n);
									break;
								}
							}
							
							// Check the state of the downloads and restart once everything is in place
							activity.getGooglePlay().checkDownloads();
							
                            // The restart happens only after the helper reports the OBB present;
                            // the total is reset and the progress dialog hidden first, which
                            // clears the download UI.
                            if (activity.getGooglePlay().isObbAvailable())
							{
                                activity.setDownloadTotal(0);
                                activity.hideProgressDialog();
                                activity.restartApp();
							}
						}
					}
				}).start();
			}
			
			@Override
			public final void dontAllow(int resultCode)
			{
				// The dialog is deferred until the activity is resumed.
				activity.runWhenResumed(new Runnable()
				{
					@Override
					public final void run()
					{
						AlertDialog.Builder diagBuilder = new AlertDialog.Builder(activity);
						// The dialog is not cancelable, so the only way out is Continue, which
						// retries.
						diagBuilder.setMessage(activity.getResources().getString(R.string.RemoteResources_CheckInternetConnection))
						.setTitle(activity.getResources().getString(R.string.RemoteResources_NoInternetConnection))
						.setCancelable(false)
						.setPositiveButton(activity.getResources().getString(R.string.GenericUI_Continue), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								// Continue reruns the whole check, building a fresh policy and
								// checker.
								checkLicense();
							}
						});
						diagBuilder.show();
					}
				});
			}
			
			@Override
			public final void applicationError(int resultCode)
			{
				// Application errors are handled the same as a denial, showing the retry dialog.
				dontAllow(0);
			}
		});
    }
}
