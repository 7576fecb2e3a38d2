/*
 * Hosts the Cocos2d-x game activity and bridges its native code to Google sign-in, Facebook login,
 * a video screen, an external web page and in-app billing. The static handle* methods reach the
 * live activity through mInstance, launch a child screen, and record its request code in
 * mCurrentActivity so a repeat request is ignored while that screen is open. onActivityResult
 * sends each result to the matching native event, and then clears mCurrentActivity so the next
 * request can launch. Native code learns outcomes only through the three native static methods,
 * and those bind after the static block loads the cocos2dcpp library.
 */
package com.quarenor.bashyourlord;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class BarCraft extends Cocos2dxActivity implements
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Set in onCreate; every static handle* method dereferences it, so they need onCreate to have
	 * run first.
	 */
	static BarCraft mInstance = null;
	/**
	 * These request codes double as values of mCurrentActivity, and RC_NULL means no child screen
	 * is pending.
	 */
	private static final int RC_SIGN_IN = 0;
	private static final int RC_PLAY_VIDEO = 1;
	private static final int RC_PLAY_WEBPAGE = 2;
	private static final int RC_FACEBOOK_LOGIN = 3;
	private static final int RC_NULL = -2;

	static final String TAG = "BarCraftTest";

	/**
	 * Holds the code of the screen launched last until onActivityResult resets it, so a handle*
	 * call repeated for that same screen is skipped.
	 */
	public static int mCurrentActivity = RC_NULL;

	private CallbackManager callbackManager;
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * Created in onCreate. onActivityResult uses its mHelper for purchase results, and onDestroy
	 * releases it.
	 */
	private GooglePlayIABPlugin mGooglePlayIABPlugin;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		
		mGooglePlayIABPlugin = new GooglePlayIABPlugin(this); 
		mGooglePlayIABPlugin.onCreate(savedInstanceState);
		Log.d("BarCraft", "onSignIn....................................SUCCESS.");
		FlurryAgent.setLogEnabled(false);
		// init Flurry
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this);
		// Asks for profile, email and the Plus scopes, so the account returned in onActivityResult
		// carries an id and email.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestProfile()
				.requestEmail()
				.requestScopes(Plus.SCOPE_PLUS_LOGIN,Plus.SCOPE_PLUS_PROFILE)
				.build();

		// enableAutoManage ties the client's connection to this activity's lifecycle, and
		// connection failures go to onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();

		Log.d(TAG, "Google+ Create GoogleApiClient.Builder!");

		// Facebook
		
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		Log.d("Facebook", "Facebook Activity Start the signIn!2");
		callbackManager = CallbackManager.Factory.create();
		Log.d("Facebook", "Facebook Activity Start the signIn!3");
		// These callbacks fire only once onActivityResult forwards a result to callbackManager in
		// its Facebook branch.
		LoginManager.getInstance().registerCallback(callbackManager,
			
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// A successful login only yields a token, so the user's id and email come
						// from a separate Graph "me" request.
						GraphRequest request = GraphRequest.newMeRequest(
								loginResult.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object,
															GraphResponse response) {
										// A null object means the Graph call gave no user data,
										// and this is reported to native code as failure code 2,
										// the same code used for cancel and error.
										if (object == null) {
											nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(2);
											return;
										}
										String id = object
												.optString("id");
										String email = object.optString("email");
										// The user name is passed as an empty string, and
										// "FaceBook" tells native code which provider succeeded.
										nativeHandleGamePlayerUseGooglePlusAndFacebookLoginSucceedEvent(
												id, email, "", "FaceBook");
										Log.v("LoginActivity", "id = " + id
												+ "email = " + email);

									}
								});
						// Limits the Graph response to the id and email fields that onCompleted
						// reads.
						Bundle parameters = new Bundle();
						parameters.putString("fields",
								"id, email");
						request.setParameters(parameters);
						// Runs in the background, so onSuccess returns before onCompleted reports
						// the result.
						request.executeAsync();
						Log.d("Facebook", "Facebook Activity Start the onSuccess!");
					}

					@Override
					public void onCancel() {
						Log.d("Facebook", "Facebook Activity Start the onCancel!");
						nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(2);

					}

					@Override
					public void onError(FacebookException exception) {
						Log.d("Facebook", "Facebook Activity Start the onError!");
						Log.d("f", exception.toString());
						nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(2);
					}
				});
		// ~Facebook
	}

	private void signInWithGplus() {
		Intent signInIntent = Auth.GoogleSignInApi
				.getSignInIntent(mGoogleApiClient);
		// The result returns to onActivityResult under RC_SIGN_IN.
		startActivityForResult(signInIntent, RC_SIGN_IN);
		Log.d(TAG, "Google+ Start the signIn!");
	}

	private void signInWithFacebook() {
		Log.d(TAG, "Facebook Start the signIn!");
		Log.d("Facebook", "Facebook LoginManager Start the LoginManager!");
		// Asks only for the email read permission, and the outcome comes back through
		// callbackManager rather than a request code of this class.
		LoginManager.getInstance().logInWithReadPermissions(BarCraft.this,
				Arrays.asList("email"));
		Log.d("Facebook", "Facebook LoginManager End the LoginManager!");
		Log.d(TAG, "Facebook End the signIn!");
	}

	private void playYoutubeVideo(String youtubeKey) {
		Log.d(TAG, "Youtube play");
		// The video key and type 1 go in as extras, and the screen's return is matched in
		// onActivityResult by RC_PLAY_VIDEO.
		Intent intent = new Intent(mInstance, YoutubeVideo.class);
		Bundle bundle = new Bundle();
		bundle.putString("videoKey", youtubeKey);
		bundle.putInt("type", 1);
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_PLAY_VIDEO);
	}

	private void connectUsInFacebook(String url) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		Log.d(TAG, "Google+ Start the signIn!123124123123");
		// Opens the URL with whatever app handles ACTION_VIEW, and the return is matched by
		// RC_PLAY_WEBPAGE.
		startActivityForResult(intent, RC_PLAY_WEBPAGE);
		Log.d(TAG, "Google+ Start the signIn!3333333");

	}

	private void signOutFromGplus() {
		Log.e(TAG, "signOutFromGplus");
		// Sign-out runs only while the client is connected, and otherwise the call only logs.
		if (mGoogleApiClient.isConnected()) {
			Log.e(TAG, "mGoogleApiClient.isConnected is true");
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			// Reconnects right after the disconnect so the client is ready for the next sign-in.
			mGoogleApiClient.connect();

		} else {
			Log.e(TAG, "mGoogleApiClient.isConnected is false");
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e(TAG, "KKKKKKKKKKKKKKKKKKK" + requestCode + "KKKKKKKKKKKKKKKKKKKKKKKKKKKKKKK" + resultCode + "KKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKK");
		// Both the request code and the recorded state must match, so a stray result with code 0
		// is not treated as a sign-in.
		if (requestCode == RC_SIGN_IN && mCurrentActivity == RC_SIGN_IN) {

			GoogleSignInResult result = Auth.GoogleSignInApi
					.getSignInResultFromIntent(data);
			// On failure this status code is what native code receives as the error code.
			int statuscode = result.getStatus().getStatusCode();

			Log.d(TAG,
					String.format("Google+ signIn status code:%d!", statuscode));
			if (result.isSuccess()) {
				GoogleSignInAccount acct = result.getSignInAccount();
				acct.getPhotoUrl();
				String personId = acct.getId();
				String personDisplayName = acct.getDisplayName();
				String personEmailAddress = acct.getEmail();
				Log.e(TAG, personDisplayName);
				Log.e(TAG, personEmailAddress);
				Log.e(TAG, personId);
				// Connects the client after a successful sign-in, which signOutFromGplus needs
				// because it acts only when connected.
				mGoogleApiClient.connect();
				nativeHandleGamePlayerUseGooglePlusAndFacebookLoginSucceedEvent(
						personId, personEmailAddress, "", "Google+");

			} else {
				nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(statuscode);

			}
		} else if (requestCode == RC_PLAY_VIDEO
				&& mCurrentActivity == RC_PLAY_VIDEO) {
			// The return from the video screen is reported through the failure event with code 1,
			// so native code tells it apart by that code.
			nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(RC_PLAY_VIDEO);

		} else if (requestCode == RC_PLAY_WEBPAGE
				&& mCurrentActivity == RC_PLAY_WEBPAGE) {
			nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(RC_PLAY_WEBPAGE);
		} else if(mCurrentActivity == RC_FACEBOOK_LOGIN) {
			Log.d("RC_FACEBOOK_LOGIN","RC_FACEBOOK_LOGIN");
			callbackManager.onActivityResult(requestCode, resultCode, data);
			Log.d("RC_FACEBOOK_LOGIN","RC_FACEBOOK_LOGIN");
		} else if(requestCode == GooglePlayIABPlugin.RC_REQUEST){
			// in-app billing purchase result
			Log.d(TAG,"GooglePlayIABPlugin---onActivityResult("+ requestCode + "," + resultCode + "," + data);
			// A cancelled purchase goes to nativeOnGooglePayFailed and only ends the helper's async
			// operation.
			if(resultCode != RESULT_CANCELED) {
				// Any result other than a cancel, success or error, is handed to the billing
				// helper to parse.
				mGooglePlayIABPlugin.mHelper.handleActivityResult(requestCode, resultCode, data);
				Log.d("GooglePlayIABPlugin","GooglePlayIABPlugin");
			} else {
				Log.d("OUT",String.format("mCurrentActivity = %d", mCurrentActivity));
				mGooglePlayIABPlugin.mHelper.flagEndAsync();
				nativeOnGooglePayFailed();
			}
		}
		
		Log.d("RC_FACEBOOK_LOGIN",String.format("mCurrentActivity = %d", mCurrentActivity));
		// The state is cleared on every result, whether or not any branch matched, so the next
		// handle* call for any screen can launch.
		mCurrentActivity = RC_NULL;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGooglePlayIABPlugin.onDestroy();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	public native static void nativeHandleGamePlayerUseGooglePlusAndFacebookLoginSucceedEvent(
			String userId, String email, String userName, String loginType);

	public native static void nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(
			int errorCode);
	public native static void nativeOnGooglePayFailed();

	static {
		 // Runs when the class loads, so the native methods above are bound before any callback
		 // can call them.
		 System.loadLibrary("cocos2dcpp");
	}

	/**
	 * 返回移动设备的MAC地址
	 */
	public static String getMacID() {

		// Stays null if the command prints nothing or an IOException occurs, and in either case
		// null is returned.
		String macSerial = null;
		String str = "";
		Log.d("BarCraft", "getMacID....................................Start.");
		try {
			Process pp = Runtime.getRuntime().exec(
					"cat /sys/class/net/wlan0/address");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			// str starts as "" so the loop runs at least once, it stops at end of output, and it
			// keeps only the first line read, trimmed.
			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					macSerial = str.trim();// 去空格
					break;
				}
			}
			input.close();
			pp.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		Log.d("BarCraft", "android mac = " + str);
		return macSerial;
	}

	public static String getDeviceInfo() {
		String model = Build.MODEL;
		String release = Build.VERSION.RELEASE;
		// Joins the model and the OS release with two spaces, so model "A1" on release "8.1" gives
		// "A1  SystemInfo:8.1".
		return model + "  SystemInfo:" + release;
	}

	public static void handleGamePlayerUseGooglePlusLogin() {
		Log.d("BarCraft",
				"handleGamePlayerUseGooglePlusLogin....................................Start.");
		// The state is set after launching, and it blocks a second sign-in until onActivityResult
		// clears it.
		if (mCurrentActivity != RC_SIGN_IN) {
			mInstance.signInWithGplus();
			mCurrentActivity = RC_SIGN_IN;
		}
	}
	
	public static void handleGamePlayerUseFacebookLogin() {
		Log.d("BarCraft",
				"handleGamePlayerUseFacebook....................................Start.");
		// Same guard as the Google+ path, and the state set here routes the next result into
		// callbackManager.
		if (mCurrentActivity != RC_FACEBOOK_LOGIN) {
			mInstance.signInWithFacebook();
			mCurrentActivity = RC_FACEBOOK_LOGIN;
		}
	}

	public static void handleGamePlayerPlayYoutubeVideo(String youtubeKey) {
		Log.d("BarCraft",
				"handleGamePlayerPlayYoutubeVideo....................................Start.");
		if (mCurrentActivity != RC_PLAY_VIDEO) {
			mInstance.playYoutubeVideo(youtubeKey);
			mCurrentActivity = RC_PLAY_VIDEO;
		}
	}

	public static void handleConnectUsInFacebook(String url) {
		Log.d("BarCraft",
				"handleGamePlayerPlayYoutubeVideo....................................Start.");
		// Guarded by RC_PLAY_WEBPAGE, so a second link request is ignored until the opened page
		// returns a result.
		if (mCurrentActivity != RC_PLAY_WEBPAGE) {
			mInstance.connectUsInFacebook(url);
			mCurrentActivity = RC_PLAY_WEBPAGE;
		}
	}

	public static void handleGamePlayerUseGooglePlusSignOut() {
		Log.d("BarCraft",
				"signOut....................................Start.");
		// Not guarded by mCurrentActivity and leaves it unchanged.
		mInstance.signOutFromGplus();
		Log.e("BarCraft",
				"signOut....................................End.");
	}
}
