/*
 * Runs the OAuth handshake with Twitter through twitter4j. A background thread fetches a request
 * token, the WebView shows its authorization page, and the callback redirect is caught so the
 * verifier can be exchanged for an access token on another thread. That access token is then
 * either written to preferences or used by login. login sends a social login request and, when the
 * server asks for an e-mail, reveals the mail form, whose button calls login again with the typed
 * address. Network calls run on worker threads, and every UI change is posted back with
 * runOnUiThread.
 */
package com.mibelor.app.social;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.LoginServiceWrapper;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.networkwrappers.WrapperException;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.views.AlertView;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in with Twitter (OAuth in a WebView). With the "forResult" extra it only leaves the
 * account in the default preferences (hasResult, token, token_secret, twitter_name) for the
 * linked accounts screen; otherwise it logs the Twitter user in, asking for an e-mail when the
 * account has to be created.
 */
public class TwitterRegisterActivity extends BaseActivity {

	/**
	 * Passed to getOAuthRequestToken and compared as a prefix against every URL the WebView tries
	 * to load, to spot the end of authorization.
	 */
	public static final String CALLBACK_URL = "mibelor-twitter://callback";
	/**
	 * Sent as the social type argument to both the login call and the create call.
	 */
	private static final int TWITTER = 2;
	/**
	 * GsonRequest maps this server error to mail_needed_exception: the account does not exist yet
	 * and an e-mail is needed to create it.
	 */
	private static final int MAIL_NEEDED = 4;

	/**
	 * Shared by getRequestToken and getAccessToken; the access token request reuses the request
	 * token fetched through this same instance.
	 */
	private final Twitter twitter = new TwitterFactory().getInstance();
	/**
	 * Both tokens are written on worker threads; requestToken is read again when the verifier
	 * arrives, and accessToken is read by onAccessToken and login.
	 */
	private RequestToken requestToken;
	private AccessToken accessToken;
	private AlertView alert;
	private View mailLayout;
	private EditText mail;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter);
		alert = (AlertView) findViewById(R.id.alert);
		mailLayout = findViewById(R.id.mail_layout);
		mail = (EditText) findViewById(R.id.edit_mail_twitter);
		webView = (WebView) findViewById(R.id.twitter_web);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any page other than the callback loads normally; the callback itself is never
				// loaded, only parsed for its oauth_verifier query parameter.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				webView.setVisibility(View.GONE);
				// A callback without oauth_verifier yields null, which getAccessToken turns into a
				// login error without touching the network.
				getAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
				return true;
			}
		});
		((Button) findViewById(R.id.reg_twitter_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed before matching so stray spaces do not fail the address pattern; on a
				// mismatch the field shows the error and no request is sent.
				String email = mail.getText().toString().trim();
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					mail.setError(getString(R.string.twitter_error_email));
				} else {
					login(email);
				}
			}
		});
		((TextView) findViewById(R.id.twitter_info_message)).setText(R.string.twitter_connecting);
		// Starts the flow; everything after this is driven by the WebView callback and the network
		// listeners.
		getRequestToken();
	}

	private void getRequestToken() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.setVisibility(View.VISIBLE);
							webView.loadUrl(requestToken.getAuthorizationURL());
						}
					});
				} catch (TwitterException | IllegalStateException e) {
					// Runs on the worker thread, so showLoginError posts the alert to the UI
					// thread itself.
					showLoginError();
				}
			}
		}).start();
	}

	private void getAccessToken(final String verifier) {
		if (verifier == null) {
			showLoginError();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onAccessToken();
						}
					});
				} catch (TwitterException e) {
					showLoginError();
				}
			}
		}).start();
	}

	private void onAccessToken() {
		// In result mode nothing is sent to the app's server; commit writes synchronously, so the
		// four values are stored before finish runs.
		if (getIntent().getBooleanExtra("forResult", false)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean("hasResult", true).putString("token", accessToken.getToken())
					.putString("token_secret", accessToken.getTokenSecret())
					.putString("twitter_name", accessToken.getScreenName()).commit();
			finish();
		} else {
			// An empty e-mail makes login choose the plain social login call rather than account
			// creation.
			login("");
		}
	}

	/**
	 * Without an e-mail the Twitter user logs in; with one the account is created.
	 */
	private void login(String email) {
		alert.close();
		// The current session's user id is sent as anonymousUserId in either request.
		String anonymousUserId = ProfileController.getInstance(this).getUserSessionInfo().getUserId();
		// The numeric Twitter user id as a decimal string, e.g. 12345 becomes "12345".
		String userId = Long.toString(accessToken.getUserId());
		ListenerId<UserSessionInfo> listener = new ListenerId<UserSessionInfo>() {
			@Override
			public void onResponse(UserSessionInfo response, int requestId) {
				// logIn decides whether the returned session is accepted; a false result shows the
				// error and keeps the activity open.
				if (ProfileController.getInstance(TwitterRegisterActivity.this).logIn(response)) {
					finish();
				} else {
					showLoginError();
				}
			}
		};
		ErrorListenerId errorListener = new ErrorListenerId() {
			@Override
			public void onErrorResponse(VolleyError error, int requestId) {
				// Only the mail-needed error number reveals the e-mail form; its button then calls
				// login with the typed address, which switches to CreateFromSocial.
				if (error.getCause() instanceof WrapperException
						&& ((WrapperException) error.getCause()).getErrorNumber() == MAIL_NEEDED) {
					mailLayout.setVisibility(View.VISIBLE);
				} else {
					showLoginError();
				}
			}
		};
		GsonRequest<UserSessionInfo> request = email.isEmpty()
				? new LoginServiceWrapper(this).LoginFromSocial(TWITTER, accessToken.getScreenName(), accessToken.getToken(),
						accessToken.getTokenSecret(), email, userId, "android", anonymousUserId, listener, errorListener)
				: new UserWrapper(this).CreateFromSocial(TWITTER, accessToken.getScreenName(), accessToken.getToken(),
						accessToken.getTokenSecret(), email, userId, "android", anonymousUserId, listener, errorListener);
		// Tagged with this class's simple name on the app-wide request queue.
		App.getInstance().addToRequestQueue(request, getClass().getSimpleName());
	}

	private void showLoginError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alert.setError(R.string.twitter_login_error);
			}
		});
	}
}
