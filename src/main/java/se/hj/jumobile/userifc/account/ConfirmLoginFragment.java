/*
 * Asks the user to retype their password and checks it with the backend. Enter in the password
 * field hides the keyboard and runs confirmLogin, which validates the length, escapes the text and
 * starts a ConfirmLoginRequestExecutor that reports back under the "ConfirmLoginAction" token. On
 * that token the force-confirm preference is cleared and the host activity finishes with RESULT_OK
 * and its original intent.
 */
package se.hj.jumobile.userifc.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import se.hj.jumobile.io.unbuffered.ConfirmLoginRequestExecutor;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

public class ConfirmLoginFragment extends SherlockFragment implements DataReadyListener {

	private static final String TAG = LogUtils.makeLogTag(ConfirmLoginFragment.class);

	// Widgets
	private EditText passwordEditText;
	private View currentView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.fragment_confirm_login, container, false);
		// Get widgets
		passwordEditText = (EditText) currentView.findViewById(R.id.loginConfirmPasswordEditText);

		Helper.setFocus(getActivity(), passwordEditText);

		passwordEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean consumed = false;
				// Only the key-down of Enter acts and is consumed, so one press sends one request;
				// other keys fall through to normal text entry.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
					confirmLogin();
					consumed = true;
				}
				return consumed;
			}
		});

		// ignore
		currentView.setOnClickListener(new View.OnClickListener() {
			// An empty click handler makes the root view consume taps, so they do not reach views
			// beneath this fragment.
			@Override
			public void onClick(final View v) {
				// ignore
			}
		});

		return currentView;
	}

	@Override
	public void dataReadyCallback(final String token, final Object data) {
		if (token.equals("ConfirmLoginAction")) {
			
			// Clears the force-confirm flag before finishing, so the confirmation is not demanded
			// again.
			PrefsHelper.setAppPrefsForceConfirmPassword(getActivity(), false);
			
			final Intent intent = getActivity().getIntent();
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			
		}else {
			LogUtils.LOGE(TAG, "Unhandled data ready callback token: " + token);
		} 
	}
	
	
	/**
	 * Used when the user confirms the password.
	 */
	private void confirmLogin() {

		boolean error = false;

		// An empty field gets the empty-password error and 1 to 3 characters get the length error;
		// 4 or more characters proceed to the request.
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

			// Before the request, each + becomes --plus-- and each % becomes --percent--, so
			// "a+b%" is sent as "a--plus--b--percent--". The replacement text itself contains
			// neither character.
			final ConfirmLoginRequestExecutor login = new ConfirmLoginRequestExecutor(this, password);
			login.registerDataReadyCallback("ConfirmLoginAction", this);
			login.execute();

		}
	}

}
