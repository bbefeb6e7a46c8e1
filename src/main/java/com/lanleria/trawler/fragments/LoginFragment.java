package com.lanleria.trawler.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.RequestParams;

import com.android.volley.toolbox.Volley;
import com.lanleria.core.helpers.HtmlHelper;
import com.lanleria.core.helpers.SnackbarHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.database.DbAdapter;
import com.lanleria.trawler.database.User;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.forms2.SecurityProviderInit;
import com.lanleria.trawler.sync.HeaderJsonRequest;
import com.lanleria.trawler.device.SessionTracker;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password. In the event that the
 * server can't be reached, it falls back to an "offline" login.
 * <p>
 * A special user environment server is used to resolve the connection
 * parameters (the base URL, etc.) for connecting to a user's remote server.
 */
public class LoginFragment extends Fragment
{
	/// Handle to the persistence layer from the `MainActivity`.
	private DbAdapter dbHelper;

	// A reference to the current async client that is authenticating the user.
	private com.loopj.android.http.AsyncHttpClient authTask;

	private RequestQueue requestQueue;

	// Values for email and password at the time of the login attempt.
	private String email;
	private String password;

	// UI references.
	private EditText emailView;
	private EditText passwordView;
	private View loginFormView;
	private View loginStatusView;
	private TextView loginStatusMessageView;

	// global flag to determine if validation fails or not
	private boolean validationFailed;

	// the view that should receive focus if validation fails
	private View focusView;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// clean up the old request queue, if there is one
		if(requestQueue != null)
		{
			requestQueue.cancelAll(this);
			requestQueue.stop();
		}
		requestQueue = Volley.newRequestQueue(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// grab the database adapter from the main activity
		dbHelper = MainActivity.getAuthState();

		// fit nicely into the action bar
		SnackbarHelper.setActionBarState("", false, false, false, (AppCompatActivity)getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(requestQueue != null)
		{
			requestQueue.cancelAll(this);
			requestQueue.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.action_enter_server_url)
		{
			showServerUrlDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		SnackbarHelper.setActionBarState("", false, false, false, (AppCompatActivity)getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Set up the login form.
		loginFormView = getActivity().findViewById(R.id.login_form_view);
		loginStatusView = getActivity().findViewById(R.id.login_status_view);
		loginStatusMessageView = getActivity().findViewById(R.id.login_status_message_view);

		// If the server singleton has no activity yet, go through the main activity.
		if(TrawlerServer.getInstance().getActivity() == null)
		{
			// restart from the main activity
			Intent i = new Intent(getContext(), MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(i);
		}

		setupEmailField();
		setupPasswordField();
		setupSignInButton();
	}

	/**
	 * This perform the "signing in" process using the current values entered in
	 * the email password form. Errors, if present, are displayed and the
	 * focus moved to the first form field with an error.
	 */
	private void attemptLogin()
	{
		// If an auth task is already running, don't start another one.
		if(authTask != null)
		{
			Log.e("LoginFragment", "Attempted to login with mAuthTask potentially still running.");
			return;
		}

		// Reset the validation error state.
		validationFailed = false;

		// clear out any errors
		clearErrors();

		// Store values at the time of the login attempt.
		email = emailView.getText().toString();
		password = passwordView.getText().toString();
		Helpers.lastTag = email;

		// validate the email field value
		validateEmail();

		// validate the password field value
		validatePassword();

		if(validationFailed)
		{
			// There was at least one validation error... focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else
		{
			loginStatusMessageView.setText(R.string.login_progress_signing_in);
			showProgress(true);
			requestUserEnvironment();
		}
	}

	/**
	 * Perfom the offline login process if the server can't be reached.
	 */
	private void attemptOfflineLogin()
	{
		Log.d("LoginFragment", "Attempting offline login...");

		// hide the login form
		loginFormView.setVisibility(View.INVISIBLE);

		Intent i = new Intent();
		i.putExtra("isOfflineLogin", true);
		i.putExtra("accountName", email);
		i.putExtra("accountPass", password);

		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}

	/**
	 * Performs handling of the response from the part of the login
	 * process where we connect to the user's own internal server.
	 * @param response the JSON response of the login request
	 */
	private void handleLoginResponse(JSONObject response) throws JSONException {
		// get the auth token
		JSONObject auth_token = response.getJSONObject("auth_token");
		String token = auth_token.getString("token");
		JSONObject user = auth_token.getJSONObject("user");
		String type = user.getString("type");
		String name = user.getString("first_name") + ' ' + user.getString("last_name");
		int userId = user.getInt("id");

		// Store the token, email and password in the shared preferences
		SharedPreferences prefs = getActivity().getSharedPreferences("pref_login",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("token", token);
		editor.putString("userType", type);
		editor.putString("accountName", email);
		editor.putString("accountPass", password);
		editor.putInt("userId", userId);
		editor.commit();

		//  check if user is in the db - if not, we need to make a new user entry
		if(!isUserInDatabase(email))
			saveUserToDatabase(email, name, password, type, token);
		else {
			// update the stored (encrypted) token of the existing user
			try {
				dbHelper.open();
				dbHelper.getDbHelper().updateUserToken(encryptToken(token), email.toString().trim());
				dbHelper.close();
			}
			catch (Exception e) {
				// ignore errors so the login process can continue
			}
		}

		// create the user account
		final Account account = new Account(email, "com.lanleria.trawler");
		final Bundle userData = new Bundle();
		// Add user ID
		userData.putString("userId", Integer.toString(userId));
		// Add user type
		userData.putString("userType", type);

		AccountManager accountManager = (AccountManager) getActivity().getSystemService(Context.ACCOUNT_SERVICE);

		if (accountManager.addAccountExplicitly(account, null, userData)) {
			/* we successfully created the account */
			Log.d("LoginFragment", "Account created...");
		} else {
			/* we failed to create an account */
			Log.e("LoginFragment", "Account not created...");
		}
		accountManager.setAuthToken(account, "", token);

		ContentResolver.setSyncAutomatically(account, "com.lanleria.trawler.provider", true);

		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();

		// enable force update
		TrawlerServer.getInstance().setForceUpdate(true);
	}

	/**
	 * Removes existing field errors.
	 */
	private void clearErrors()
	{
		emailView.setError(null);
		passwordView.setError(null);
	}

	/**
	 * Sets up the email field on the login form.
	 */
	private void setupEmailField()
	{
		emailView = getActivity().findViewById(R.id.email);
		String hint = Helpers.lastTag;
		if(hint != null) {
			emailView.setText(hint);
		}
		emailView.setHint(HtmlHelper.fromHtml("<i>" + emailView.getHint() + "</i>"));
	}

	/**
	 * Sets up the password field on the login form.
	 */
	private void setupPasswordField()
	{
		passwordView = getActivity().findViewById(R.id.password);
		passwordView.setHint(HtmlHelper.fromHtml("<i>" + passwordView.getHint() + "</i>"));
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
			{
				if(id == R.id.login || id == EditorInfo.IME_NULL)
				{
					attemptLogin();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Sets up the sign in button on the login form.
	 */
	private void setupSignInButton()
	{
		Button signInButton = getActivity().findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});
	}

	/**
	 * Shows a prompt for the server URL and sets the value for that URL. The
	 * new value is saved in the singleton to make it available for the
	 * rest of the application.
	 */
	private void showServerUrlDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final EditText input = new EditText(getActivity());

		// add some padding in between the input and the end of the alert dialog
		LinearLayout container = new LinearLayout(getActivity());
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int left_mar = 16;
		int top_mar = 0;
		int right_mar = 16;
		int bottom_mar = 0;
		params.setMargins(left_mar, top_mar, right_mar, bottom_mar);

		container.addView(input, params);

		// set up the alert builder and make the container the view
		builder.setView(container);

		builder.setTitle("User Environment URL");

		// plain text without suggestions
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// set the current authority server URL in the text field
		input.setText(TrawlerServer.getInstance().getAuthorityServerUrl());

		// if the text box is empty
		if(input.getText().toString().isEmpty())
		{
			// if its development set the staging URL
			if(getResources().getBoolean(R.bool.dev))
			{
				TrawlerServer.getInstance().setAuthorityServerUrl("https://staging.example/api/mobile/");
			}
			// then set the text field to the set URL
			input.setText(TrawlerServer.getInstance().getAuthorityServerUrl());
		}


		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String frontName = input.getText().toString();
				TrawlerServer.getInstance().setAuthorityServerUrl(frontName);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// let the dialog dismiss
			}
		});

		// show the dialog
		builder.show();
	}

	/**
	 * Shows _only_ the progress UI and hides the login form.
	 */
	private void showProgress(final boolean show)
	{
		// Use the ViewPropertyAnimator APIs to fade-in the progress spinner.
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		loginStatusView.setVisibility(View.VISIBLE);
		loginStatusView.animate().setDuration(shortAnimTime).alpha(
			show ? 1 : 0).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});

		loginFormView.setVisibility(View.VISIBLE);
		loginFormView.animate().setDuration(shortAnimTime).alpha(
			show ? 0 : 1).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});
	}

	/**
	 * Perform a login request to the configured user environment server.
	 */
	private void requestUserEnvironment()
	{
		// Initialize the security providers.
		SecurityProviderInit.initSecurity(getContext());


		if(Helpers.isNetworkAvailable(getActivity(), false))
		{
			// Request the user's environment first.
			authTask = new com.loopj.android.http.AsyncHttpClient();

			// Resolve the user environment URL
			final String emailValue = email;
			String user_host = String.format("%suser-environment?email=%s", TrawlerServer.getInstance().getAuthorityServerUrl(), Uri.encode(emailValue));

			// Make the request and define the handlers.
			Map<String, String> headers = new TreeMap<String, String>();
			headers.put("User-Agent", System.getProperty("http.agent"));
			headers.put("Client-Version", "2.0.0.202503061101");

			HeaderJsonRequest req = new HeaderJsonRequest(user_host, null,
					new Response.Listener<JSONObject>()
					{
						@Override
						public void onResponse(JSONObject response)
						{
							// generate the params for the login
							RequestParams login_params = new RequestParams();
							login_params.put("email", emailValue);
							login_params.put("password", password);

							// on success of the authority server request, we should log in
							try
							{
								String baseUrl = response.getString("base_url");
								String name = response.getString("name");

								// set the server URL for future reference
								TrawlerServer.getInstance().setServerUrl(baseUrl);
								TrawlerServer.getInstance().setServerName(name);

								Log.d("LoginFragment", "Authority server URL: " + TrawlerServer.getInstance().getAuthorityServerUrl());

								// get the base host URL and login at the normal endpoint
								String login_host = String.format("%slogin", baseUrl);
								Log.d("LoginFragment", "Logging in at " + login_host);

								// send the login request
								authTask.setUserAgent(System.getProperty("http.agent"));
								authTask.addHeader("Client-Version", "2.0.0.202503061101");
								authTask.post(login_host, login_params, new LoginResponseHandler());
							}
							catch(JSONException e)
							{
								Log.e("LoginFragment", "Invalid user environment response.", e);
								attemptOfflineLogin();
							}
						}
					},

					new  Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							// we get this response when the host doesn't respond or responds with an error
							attemptOfflineLogin();
						}
					});

			req.setTag(this);
			req.setHeaders(headers);     // apply the request headers

			requestQueue.add(req);
		}
		else
		{
			// No network, so just try our credentials
			attemptOfflineLogin();
		}
	}

	/**
	 * Checks if a user is already saved in the local database.
	 *
	 * @param email the user's email
	 * @return true if the user is in the db, false otherwise
	 */
	public boolean isUserInDatabase(String email)
	{
		boolean inDB = false;
		try
		{
			dbHelper.open();
			Cursor db_cursor = dbHelper.getDbHelper().findUserByEmail(email);
			if(db_cursor.moveToFirst())
			{
				do
				{
					inDB = true;
				} while(db_cursor.moveToNext());
			}
			db_cursor.close();
		}
		catch (Exception e)
		{
			// ignore errors so the login process can continue
		}

		dbHelper.close();
		return inDB;
	}

	/**
	 * Encrypts a given token for storage in the database with AES/GCM.
	 *
	 * The returned string is the encoded form of the following layout:
	 *
	 *  1) 12 bytes                        -- GCM initialization vector (IV)
	 *  2) (plaintext.length + 16 bytes)   -- ciphertext including the authentication tag
	 *
	 * If encryption fails, the given value is returned unchanged.
	 *
	 * @param sensitive The token to be encrypted.
	 * @return An encoded string containing the IV and the ciphertext
	 */
	public String encryptToken(String sensitive)
	{
		SecretKeySpec secretKeySpec = null;

		try{
			SecureRandom seedGen = SecureRandom.getInstance("SHA1PRNG");
			seedGen.setSeed("any data used as random seed".getBytes());
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(128, seedGen);
			secretKeySpec = new SecretKeySpec(keyGen.generateKey().getEncoded(), "AES");
		} catch(Exception e)
		{
			Log.e("LoginFragment","AES secret key spec error");
			secretKeySpec = null;
		}

		byte[] encrypted = null;
		// ENCRYPTION
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			byte[] iv = cipher.getIV();
			byte[] ciphertext = cipher.doFinal(sensitive.getBytes());

			// store IV, and ciphertext as well to packaged message
			encrypted = new byte[sensitive.getBytes().length + 12 + 16];
			System.arraycopy(iv, 0, encrypted, 0, 12);
			System.arraycopy(ciphertext, 0, encrypted, 12, ciphertext.length);
		}
		catch (Exception e)
		{
			Log.e("LoginFragment","AES encryption error", e);
		}

		// Packaged byte array converted to String for db
		String packaged = null;
		if (encrypted != null)
		{
			packaged = new String(org.apache.commons.codec.binary.Base64.encodeBase64(encrypted), StandardCharsets.UTF_8);
		}
		else
		{
			packaged = new String(sensitive);
		}

		// Decrypt the packaged value again; failures are logged.
		// DECRYPTION
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

			byte[] buffer = org.apache.commons.codec.binary.Base64.decodeBase64(packaged.getBytes(StandardCharsets.UTF_8));
			AlgorithmParameterSpec ivSpec2 = new GCMParameterSpec(128, buffer, 0, 12);

			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec2);
			cipher.doFinal(buffer, 12,
					buffer.length - 12);
		} catch (Exception e)
		{
			Log.e("LoginFragment","AES decryption error", e);
		}

		return packaged;
	}

	/**
	 * Saves a user entry into the database - this is for a first time login.
	 *
	 * @param email the user's email
	 * @param name the user's name
	 * @param password the user's password
	 * @param type the user's type
	 * @param token the user's auth token
	 */
	public void saveUserToDatabase(String email, String name, String password, String type, String token)
	{
		dbHelper.open();
		try {
			// object for our new user
			User dbUser;

			// get the flags for type
			int isSkip = type.equalsIgnoreCase("skipper") ? 1 : 0;
			int isDSM = type.equalsIgnoreCase("dsm") ? 1 : 0;
			int isASO = type.equalsIgnoreCase("aso") ? 1 : 0;

			// create the user from the given data (removing white space)
			dbUser = new User(email.toString().trim(), name.toString().trim(), encryptToken(password.toString().trim()), isSkip, isASO, isDSM, encryptToken(token));

			dbHelper.getDbHelper().insertUser(dbUser, dbHelper.getDbHelper().getWritableDatabase());

			dbHelper.close();
		}
		catch (Exception e)
		{
			// ignore errors so the login process can continue
			dbHelper.close();
		}
	}

	/**
	 * Handles the response of the login request that authenticates the
	 * user and stores the returned authentication token.
	 */
	private class LoginResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler
	{
		@Override
		public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable)
		{
			super.onFailure(statusCode, headers, responseString, throwable);

			Log.e("LoginFragment", "Login failed.");
			Log.e("LoginFragment", String.format("Status Code: %d\n Response String: %s\n", statusCode, responseString));

			// clear the password field
			if(passwordView != null) passwordView.setText("");

			// Check to see what error code we received. If the request had a 403 response status, then
			// we know we gave a wrong login. In any other case, there was a failure server side.
			if(statusCode == 403)
			{
				passwordView.requestFocus();
				Toast.makeText(getActivity(), getString(R.string.login_failed_bad_login_message), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.login_failed_server_side_message), Toast.LENGTH_LONG).show();
			}

			// record the login failure for session tracking
			SessionTracker.DeviceInfo labelInfo = SessionTracker.getInstance().new DeviceInfo();
			labelInfo.setLabel(email);
			SessionTracker.getInstance().logDeviceWithFlags(true, false, labelInfo);
		}

		@Override
		public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse)
		{
			onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null, throwable);
		}

		@Override
		public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response)
		{
			super.onSuccess(statusCode, headers, response);

			Log.d("LoginFragment", "Login succeeded.");
			Log.d("LoginFragment", String.format("Status Code: %d\n", statusCode));

			try
			{
				handleLoginResponse(response);
			}
			catch(JSONException e)
			{
				Log.e("LoginFragment", "Invalid JSON response from a successful login.");
				e.printStackTrace();
				Toast.makeText(getActivity(), getString(R.string.login_succeeded_with_error_response), Toast.LENGTH_LONG).show();
			}

			// record the login success for session tracking
			SessionTracker.DeviceInfo labelInfo = SessionTracker.getInstance().new DeviceInfo();
			labelInfo.setLabel(email);
			SessionTracker.getInstance().logDeviceWithFlags(true, true, labelInfo);
		}

		@Override
		public void onFinish()
		{
			// on all cases, the user stops waiting on the progress bar and the the authTask is terminated
			showProgress(false);
			authTask = null;
		}
	}

	/**
	 * Validates the email field.
	 */
	private void validateEmail()
	{
		if(TextUtils.isEmpty(email))
		{
			emailView.setError(getString(R.string.error_field_required));
			focusView = emailView;
			validationFailed = true;
		}
		else if(!email.contains("@"))
		{
			emailView.setError(getString(R.string.error_invalid_email));
			focusView = emailView;
			validationFailed = true;
		}
	}

	/**
	 * Validates the password field.
	 */
	private void validatePassword()
	{
		if(TextUtils.isEmpty(password))
		{
			passwordView.setError(getString(R.string.error_field_required));
			if(!validationFailed) focusView = passwordView;
			validationFailed = true;
		}
		else if(password.length() < 4)
		{
			passwordView.setError(getString(R.string.error_invalid_password));
			if(!validationFailed) focusView = passwordView;
			validationFailed = true;
		}
	}
}
