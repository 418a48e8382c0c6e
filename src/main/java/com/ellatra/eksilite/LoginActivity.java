/*
 * Presents a login form, checks that both fields are filled, and sends the credentials to the
 * /giris page under Holder.baseURL on a background UserLoginTask; the user can also continue as a
 * guest or open the WebView login in LoginWebActivity. mAuthTask is set when a request starts and
 * cleared in onPostExecute on the UI thread, so only one request runs at a time. The task first
 * fetches the login page to read a verification token and cookies, then posts the form with both.
 * A non-empty "a" cookie in the reply counts as success; it is stored in Holder.loginCookies and
 * the "prefs" SharedPreferences before MainActivity opens.
 */
package com.ellatra.eksilite;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LoginActivity extends AppCompatActivity {


/**
 * Non-null while a login request is running; attemptLogin returns early in that case, so repeated
 * taps start only one request.
 */
private UserLoginTask mAuthTask = null;
private ProgressDialog pd;
// UI references.
private EditText mEmailView;
private EditText mPasswordView;


@Override
protected void onCreate(Bundle savedInstanceState) {
	// The theme must be set before super.onCreate and setContentView to apply to the inflated
	// views; when Holder.limonTema is false the orange theme is used.
	if (!Holder.limonTema) setTheme(R.style.orangeTheme);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_login);


	// Set up the login form.
	mEmailView = findViewById(R.id.email);


	mPasswordView = findViewById(R.id.password);

	Button btLogin = findViewById(R.id.email_sign_in_button);
	btLogin.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			attemptLogin();
		}
	});

	final TextView tvThief = findViewById(R.id.tvThief);
	tvThief.setMovementMethod(LinkMovementMethod.getInstance());
	tvThief.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Marks the link as visited, then opens the WebView-based login screen.
			tvThief.setTextColor(getResources().getColor(R.color.linkColorVisited));
			Intent i = new Intent(LoginActivity.this, LoginWebActivity.class);
			startActivity(i);
		}
	});

	pd = new ProgressDialog(this);
	pd.setMessage("biraz bekleyin...");
	// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
	pd.setCancelable(false);

	Button btEnterAsGuest = findViewById(R.id.bt_Guest);
	btEnterAsGuest.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("misafirOlmayıKabulEtti", true);
			// commit writes synchronously, so the guest flag is stored before this screen is
			// replaced by MainActivity.
			editor.commit();
			finish();

			Intent i = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(i);
		}
	});

	SharedPreferences sharedPref = getApplicationContext()
			.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	// Prefills the form with credentials saved by an earlier remembered login; with none saved,
	// both fields start empty.
	mEmailView.setText(sharedPref.getString("email", ""));
	mPasswordView.setText(sharedPref.getString("password", ""));

	// Recolors the title, buttons and link to match the orange theme chosen above.
	if (!Holder.limonTema) {
		((TextView) findViewById(R.id.tvLoginTitleText)).setTextColor(getResources()
				.getColor(R.color.colorPrimaryOrange));
		btLogin.setBackground(getResources().getDrawable(R.drawable.bg_orange));
		btEnterAsGuest.setBackground(getResources().getDrawable(R.drawable.bg_orange));
		btLogin.setTextColor(getResources().getColor(R.color.lightDarkOrange));
		btEnterAsGuest.setTextColor(getResources().getColor(R.color.lightDarkOrange));
		tvThief.setTextColor(getResources().getColor(R.color.colorPrimaryOrange));
	}

}


/**
 * Attempts to sign in the account specified by the login form. If there are form
 * errors (missing fields), the errors are presented and no actual login
 * attempt is made.
 */
private void attemptLogin() {
	if (mAuthTask != null) {
		return;
	}

	// Reset errors.
	mEmailView.setError(null);
	mPasswordView.setError(null);

	// Store values at the time of the login attempt.
	String email = mEmailView.getText().toString();
	String password = mPasswordView.getText().toString();

	boolean cancel = false;
	View focusView = null;

	// Check for a valid password.
	if (TextUtils.isEmpty(password)) {
		mPasswordView.setError(getString(R.string.error_field_required));
		focusView = mPasswordView;
		cancel = true;
	}

	// Check for a valid eksi email address.
	if (TextUtils.isEmpty(email)) {
		mEmailView.setError(getString(R.string.error_field_required));
		focusView = mEmailView;
		cancel = true;
	}

	if (cancel) {
		// There was an error; don't attempt login and focus the first
		// form field with an error.
		focusView.requestFocus();
	} else {
		// Show a progress spinner, and kick off a background task to
		// perform the user login attempt.
		showProgress(true);

		// "beni hatırla" işaretliyse sharedpref'e e-posta ve şifreyi kaydet
		CheckBox cbBeniHatırla = findViewById(R.id.cbRemember);
		// Credentials are written only when the box is checked; an unchecked box leaves earlier
		// saved values in place.
		if (cbBeniHatırla.isChecked()) {
			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();

			editor.putString("email", email);
			editor.putString("password", password);

			editor.commit();
		}
		// Assigned before execute, so a second tap during the request hits the guard at the top of
		// this method.
		mAuthTask = new UserLoginTask(email, password);
		mAuthTask.execute((Void) null);
	}
}


/**
 * Shows or hides the progress dialog.
 */
private void showProgress(final boolean show) {
	if (show) {
		pd.show();
	} else {
		pd.dismiss();
	}
}


/**
 * Represents an asynchronous login task used to authenticate the user.
 */
public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

	private final String mEmail;
	private final String mPassword;

	UserLoginTask(String email, String password) {
		mEmail = email;
		mPassword = password;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Runs off the UI thread in two steps. An IOException while loading the login page returns
		// false at once; any exception in the POST is logged and the method returns false.
		boolean successfulLogin = false;
		Connection.Response res;

		Connection.Response resp = null;
		String token = "";
		try {

			resp = Jsoup.connect(Holder.baseURL + "/giris")
					.method(Connection.Method.GET).execute();
			Document loginPage = resp.parse();
			// The token is the value of the first input element inside the element with id
			// login-form-container.
			token = loginPage.getElementById("login-form-container")
					.getElementsByTag("input").first().val();

		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		try
		{

			// The cookies from the GET are sent back, so the POST carries the same session as the
			// page the token came from.
			res = Jsoup.connect(Holder.baseURL + "/giris")
					.data("UserName", mEmail).data("Password", mPassword)
					.data("RememberMe", "true")
					.data("__RequestVerificationToken", token)
					.cookies(resp.cookies()).method(Connection.Method.POST).execute();

			Log.e("login response", String.valueOf(res.statusCode()));

			// Success is judged only by a non-empty cookie named a; the status code is just
			// logged.
			if (res.cookies().containsKey("a") && res.cookies().get("a").length() > 0) {

				Holder.loginCookies = res.cookies();
				SharedPreferences sharedPref = getApplicationContext()
						.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();

				// Saved under the keys a and sticky_id, the same keys LoginWebActivity writes, so
				// both login paths leave the same stored state.
				editor.putString("a", Holder.loginCookies.get("a"));
				editor.putString("sticky_id", Holder.loginCookies.get("sticky_id"));

				editor.commit();
				successfulLogin = true;
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return successfulLogin;
	}

	@Override
	protected void onPostExecute(Boolean loggedIn) {
		// Cleared on the UI thread after either outcome, so another attempt is allowed.
		mAuthTask = null;
		showProgress(false);

		if (loggedIn) {
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			// finish takes this screen off the back stack, so back from MainActivity does not
			// return to the login form.
			finish();
			startActivity(intent);
		} else {
			// başarısızlık dialog'u
			{
				// Shows popup_layout as the failure message and moves focus back to the email
				// field.
				Dialog dialog = new Dialog(LoginActivity.this);
				dialog.setContentView(R.layout.popup_layout);
				dialog.show();
				mEmailView.requestFocus();
			}

		}
	}


}
}
