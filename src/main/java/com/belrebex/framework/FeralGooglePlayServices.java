/*
 * Checks that the game's expansion data file is present and readable, falls back to a license
 * downloader when it is missing, and drives Google sign-in for games. Outcomes reach the owner
 * through SignInCallback. onSignInError gets code 1 for an unreadable file and 2 for a missing
 * one, and onSignInResult reports sign-in. The nested SignInHelper reads the last signed-in
 * account on every query instead of caching it. Interactive sign-in runs an activity for result
 * with request 1001 and scope requests use 1002; the sign-in result must come back through
 * handleActivityResult.
 */
package com.belrebex.framework;

import android.content.Intent;
import android.support.annotation.Keep;
import android.util.Log;

import com.belrebex.framework.downloader.GoogleDownloaderService;
import com.belrebex.framework.downloader.LicenseDownloader;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Set;

public class FeralGooglePlayServices
{
	private FeralGameActivity m_Activity;
	private SignInHelper m_SignInHelper;
	private SignInCallback m_Callback;
	/**
	 * Outcome of the last checkObbFiles run; false until one has run.
	 */
	private boolean m_bObbAvailable;
	private LicenseDownloader m_Downloader;

	public interface SignInCallback
	{
		void onSignInResult(final boolean _success, final String _playerId);
		void onSignInError(int errorCode);
	}

	FeralGooglePlayServices(FeralGameActivity _activity)
	{
		m_Activity = _activity;
		m_SignInHelper = null;
		m_bObbAvailable = false;
		m_Downloader = null;
		initSignInHelper();
	}

	/**
	 * Looks first for any .obb among the APK's top-level assets, which succeeds at once without
	 * reporting. It then looks for a *_core.obb in the OBB directory, and then for
	 * main.<versionCode>.<package>.obb; for example, version 42 of com.example.game needs
	 * main.42.com.example.game.obb.
	 */
	private boolean checkObbFiles(boolean _reportErrors)
	{
		boolean success = false;

		// Check for APK-embedded obb
		try
		{
			String[] embeddedAssets = m_Activity.getAssets().list("");
			for (String asset : embeddedAssets)
			{
				if (asset.endsWith(".obb"))
				{
					m_bObbAvailable = true;
					return true;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Check the OBB directory
		File obbFile = null;
		File obbDir = m_Activity.getObbDir();
		if ((obbDir != null) && obbDir.isDirectory())
		{
			// Core data file
			String[] coreFiles = obbDir.list(new FilenameFilter()
			{
				@Override
				public final boolean accept(File _dir, String _name)
				{
					return (_name != null) && _name.endsWith("_core.obb");
				}
			});

			// list may return null on an I/O error; when several files match, any of them may be
			// taken, since list order is unspecified.
			if ((coreFiles != null) && (coreFiles.length > 0))
			{
				obbFile = new File(obbDir, coreFiles[0]);
			}

			// The main file named after the version code
			if (obbFile == null)
			{
				String versionCode = Integer.toString(m_Activity.getVersionCode());
				String mainFileName = "main." + versionCode + "." + m_Activity.getPackageName() + ".obb";
				File mainFile = new File(obbDir, mainFileName);

				// The main file alone is the data file, checked for readability; the patch file is
				// optional.
				if (mainFile.isFile())
				{
					obbFile = mainFile;
				}
			}
		}
		else
		{
			String errMsg = "[PLAY_SERVICES] Invalid OBB directory: " + ((obbDir != null) ? obbDir.getPath() : "null");
		}

		// Once a downloader exists, a missing file restarts its license check instead of sending
		// error 2; either action happens only when errors are requested and a callback is set.
		if (obbFile == null)
		{
			Log.wtf("FeralJava", new AssertionError("Core data file is missing!"));

			if ((m_Callback != null) && _reportErrors)
			{
				if (m_Downloader != null)
					m_Downloader.checkLicense();
				else
					m_Callback.onSignInError(2);
			}
		}
		else if (!obbDir.canRead() || !obbFile.canRead())
		{
			if ((m_Callback != null) && _reportErrors)
				m_Callback.onSignInError(1);
		}
		else
		{
			success = true;
		}

		m_bObbAvailable = success;
		return success;
	}

	private void initSignInHelper()
	{
		m_SignInHelper = new SignInHelper();
	}

	final void handleActivityResult(Intent data)
	{
		if (m_SignInHelper != null)
			m_SignInHelper.handleSignInIntent(data);
	}

	public final void setSignInCallback(SignInCallback _callback)
	{
		m_Callback = _callback;
	}

	public final boolean isObbAvailable()
	{
		return m_bObbAvailable;
	}

	// Re-checks the data files without reporting errors; isObbAvailable gives the outcome
	public final void checkDownloads()
	{
		checkObbFiles(false);
	}

	final boolean requiresSignIn()
	{
		// Sign-in is needed unless an account exists, holds the Drive file scope and carries an
		// Account object.
		return !isConnected() || !m_SignInHelper.hasScope(com.google.android.gms.drive.Drive.SCOPE_FILE) || !m_SignInHelper.hasServerAuthCode();
	}

	final boolean ensureObbFiles()
	{
		return checkObbFiles(true);
	}

	public final boolean verifyObbFiles()
	{
		return ensureObbFiles();
	}

	final void startObbDownload()
	{
		GoogleDownloaderService.setPublicKey(m_Activity.getLicenseKey());

		// The downloader is created once and reused; once it exists, checkObbFiles also handles a
		// missing file differently.
		if (m_Downloader == null)
		{
			m_Downloader = new LicenseDownloader(m_Activity);
			m_Downloader.checkLicense();
		}
		else
		{
			m_Downloader.checkLicense();
		}
	}

	final void signInSilently()
	{
		if (m_SignInHelper != null)
			m_SignInHelper.signIn(false);
	}

	final void signOut()
	{
		if (m_SignInHelper != null)
			m_SignInHelper.signOut();
	}

	final boolean requestSignIn()
	{
		if (m_SignInHelper != null)
		{
			// An account that carries an Account object only needs the Drive file scope added;
			// otherwise a full interactive sign-in runs. Returns false only when no helper exists.
			if (m_SignInHelper.hasServerAuthCode())
				m_SignInHelper.requestScope(com.google.android.gms.drive.Drive.SCOPE_FILE, 1002);
			else
				m_SignInHelper.signIn(true);

			return true;
		}

		return false;
	}

	@Keep
	public boolean isConnected()
	{
		// A missing sign-in helper counts as connected
		return (m_SignInHelper == null) || m_SignInHelper.isSignedIn();
	}

	private final class SignInHelper
	{
		private GoogleSignInClient m_SignInClient;

		final void signOut()
		{
			// Signs out only when an account exists, building a client with the interactive
			// sign-in options if none was built yet.
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_Activity);
			if (account != null)
			{
				if (m_SignInClient == null)
				{
					GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
						.requestScopes(Games.SCOPE_GAMES_LITE)
						.requestId()
						.requestEmail()
						.build();

					m_SignInClient = GoogleSignIn.getClient(m_Activity, signInOptions);
				}

				m_SignInClient.signOut();
			}
		}

		final void handleSignInIntent(Intent intent)
		{
			final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

			// The status is read only for a message; the outcome depends on the last signed-in
			// account, whatever the intent reported.
			if (!result.isSuccess())
			{
				int errorCode = result.getStatus().getStatusCode();
				String errorString = GoogleSignInStatusCodes.getStatusCodeString(errorCode);

				final String errorMsg = "[PLAY_SERVICES] GooglePlay sign-in failed: " + errorString;
			}

			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_Activity);
			if (account != null)
				onAccountSignedIn(account);
			else
			{
				if (m_Callback != null)
					m_Callback.onSignInResult(false, null);
			}
		}

		final void onAccountSignedIn(GoogleSignInAccount googleSignInAccount)
		{
			String msg = "Google Play connected, with scopes: " + googleSignInAccount.getGrantedScopes().toString();

			if (m_Callback != null)
			{
				// With the games scope, the player id is fetched asynchronously, and success is
				// reported even if that fetch fails, with a null id; without the scope the id is
				// an empty string.
				if ((googleSignInAccount != null) && googleSignInAccount.getGrantedScopes().contains(Games.SCOPE_GAMES_LITE))
				{
					Games.getPlayersClient(m_Activity, googleSignInAccount)
						.getCurrentPlayer()
						.addOnCompleteListener(new OnCompleteListener<Player>()
						{
							@Override
							public void onComplete(final Task<Player> task)
							{
								Player player = task.isSuccessful() ? task.getResult() : null;
								String playerId = (player != null) ? player.getPlayerId() : null;
								m_Callback.onSignInResult(true, playerId);
							}
						});
				}
				else
				{
					m_Callback.onSignInResult(true, "");
				}
			} 
		}

		final void requestScope(Scope scope, int requestCode)
		{
			GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(m_Activity);
			if (acct == null)
				return;

			// Asks again for every scope already granted plus the new one; with no account nothing
			// is requested.
			Set<Scope> scopeSet = acct.getGrantedScopes();
			scopeSet.add(scope);
			Scope[] scopeArray = scopeSet.toArray(new Scope[0]);

			GoogleSignIn.requestPermissions(m_Activity, requestCode, acct, scopeArray);
		}

		final void signIn(boolean userRequested)
		{
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_Activity);
			// A new sign-in is made when there is no account, when the account has expired, or when the
			// user asked and no auth code exists; otherwise the stored account is used.
			if ((account == null) || (account.isExpired()) || (userRequested && (account.getAccount() == null)))
			{
				GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
					.requestScopes(Games.SCOPE_GAMES_LITE);

				if (userRequested)
					signInOptionsBuilder.requestId().requestEmail();

				GoogleSignInOptions signInOptions = signInOptionsBuilder.build();

				m_SignInClient = GoogleSignIn.getClient(m_Activity, signInOptions);
				// Silent sign-in runs first; if it fails, the interactive intent is launched with
				// request 1001, even when userRequested is false.
				m_SignInClient.silentSignIn()
					.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
					{
						@Override
						public void onComplete(final Task<GoogleSignInAccount> task)
						{
							if (task.isSuccessful())
								onAccountSignedIn(task.getResult());
							else
							{
								m_Activity.startActivityForResult(m_SignInClient.getSignInIntent(), 1001);
							}
						}
					});
			}
			else
			{
				onAccountSignedIn(account);
			}
		}

		final boolean hasScope(Scope _scope)
		{
			GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(m_Activity);
			return GoogleSignIn.hasPermissions(acct, _scope);
		}

		final boolean isSignedIn()
		{
			return GoogleSignIn.getLastSignedInAccount(m_Activity) != null;
		}

		final boolean hasServerAuthCode()
		{
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_Activity);
			return (account != null) && (account.getAccount() != null);
		}
	}
}
