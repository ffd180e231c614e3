/*
 * Collects a user name and password and submits them to the backend for login. Enter in the
 * password field hides the keyboard and calls loginUser, which validates both fields, escapes the
 * password and starts a LoginRequestExecutor registered under the "LoginAction" token. When
 * dataReadyCallback receives that token it broadcasts a login action through
 * IntentMessagingHelper. This fragment does not change screens itself.
 */
package se.hj.jumobile.userifc.account;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

import org.apache.commons.lang3.StringUtils;

import se.hj.jumobile.R;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.io.unbuffered.LoginRequestExecutor;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LogUtils;

/**
 * Login view. Handles user input and connects to backend for
 * validating credentials.
 */
public class LoginFragment extends SherlockFragment implements DataReadyListener {

	private static final String TAG = LogUtils.makeLogTag(LoginFragment.class);

	// Widgets
	private EditText passwordEditText;
	private EditText userNameEditText;

	private View currentView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.fragment_login, container, false);
		// Get widgets
		passwordEditText = (EditText) currentView.findViewById(R.id.passwordEditText);
		userNameEditText = (EditText) currentView.findViewById(R.id.userNameEditText);

		Helper.setFocus(getActivity(), userNameEditText);

		passwordEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean consumed = false;
				// Only the key-down of Enter triggers a login and is consumed, so one press sends
				// one request; other keys type normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
					loginUser();
					consumed = true;
				}
				return consumed;
			}
		});

		// ignore
		currentView.setOnClickListener(new View.OnClickListener() {
			// An empty click handler makes the root view consume taps, so they do not reach the
			// account view beneath.
			@Override
			public void onClick(final View v) {
				// ignore
			}
		});

		return currentView;
	}

	@Override
	public void dataReadyCallback(final String token, final Object data) {
		// The login broadcast is sent only for the token registered in loginUser; any other token
		// is just logged.
		if (token.equals("LoginAction")) {
			IntentMessagingHelper.sendLoginAction(getActivity());
		} else {
			LogUtils.LOGE(TAG, "Unhandled data ready callback token: " + token);
		}
	}

	/**
	 * Used when the user logs into the application.
	 */
	private void loginUser() {

		boolean error = false;

		// Both fields are checked before deciding, so each invalid field shows its own error at
		// once. A 3-letter user name, for example, gets the invalid-length message while the
		// password is still checked.
		if (userNameEditText.length() == 0) {
			userNameEditText.setError(getString(R.string.view_login_empty_username));
			error = true;
		} else if (userNameEditText.length() < 4) {
			userNameEditText.setError(getString(R.string.view_login_invalidLength_username));
			error = true;
		}

		if (passwordEditText.length() == 0) {
			passwordEditText.setError(getString(R.string.view_login_empty_password));
			error = true;
		} else if (passwordEditText.length() < 4) {
			passwordEditText.setError(getString(R.string.view_login_invalidLength_password));
			error = true;
		}

		if (!error) {

			// escape + and %
			final String password = StringUtils.replace(
					StringUtils.replace(passwordEditText.getText().toString(), "+", "--plus--"), "%", "--percent--");

			// Only the password is escaped, so "p+w%" becomes "p--plus--w--percent--"; the user
			// name is sent exactly as typed.
			final LoginRequestExecutor login = new LoginRequestExecutor(this, userNameEditText.getText().toString(),
					password);
			login.registerDataReadyCallback("LoginAction", this);
			login.execute();

		}
	}

}
