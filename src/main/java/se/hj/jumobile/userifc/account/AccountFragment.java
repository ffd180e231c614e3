/*
 * Shows the stored user's account page and switches it between a logged-in and a not-logged-in
 * state. onCreateView reads the current user from preferences and wires the widgets through
 * setupLoggedInView or setupNotLoggedInView. Login arrives through onLogin, which re-reads the
 * user from preferences. Logout starts at the logout button, goes through LogoutDialogFragment and
 * reaches dataReadyCallback with the "LogoutAction" token, which clears the stored data and
 * rewires the not-logged-in state. The login screen, the large photo and the diagnostics panel
 * each replace the child container R.id.account_content and are added to the back stack.
 */
package se.hj.jumobile.userifc.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import se.hj.jumobile.FragmentInterface;
import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.gcm.GcmManager;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.provider.JUMobileDatabaseHelper;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.userifc.common.BigImageFragment;
import se.hj.jumobile.userifc.debug.DebugFragment;
import se.hj.jumobile.userifc.dialogs.LogoutDialogFragment;
import se.hj.jumobile.userifc.preferences.JUMobilePreferences;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Layout for the Account view. Shows the current user's details and handles
 * login and logout.
 */
public class AccountFragment extends BaseFragment implements FragmentInterface, DataReadyListener {

	private static final String TAG = LogUtils.makeLogTag(AccountFragment.class);

	// Widgets
	private Button loginLogoutButton;
	private ImageView accountImageView;
	private TextView userNameTextView;
	private View accountDetailsLayout;
	private TextView userInfoTextView;
	private TextView versionTextView;
	private Button debugButton;

	// persistent variables
	private UserData currentUser;
	/**
	 * Hex MD5 digest that the diagnostics password must hash to; viewDebugOption compares it with
	 * md5() of the text typed into the password dialog.
	 */
	private static final String ENCODED_STRING = "905017a64c9ea2b7ef32161257d4d01a";

	/**
	 * Counts taps on the version text. Tap 10 reveals the version details and the diagnostics
	 * button, and tap 15 hides them and resets the count to 0.
	 */
	private int versionViewClickCount = 0;

	// host activity
	private Activity activity;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		currentView = inflater.inflate(R.layout.fragment_account, container, false);

		// Get widgets
		loginLogoutButton = (Button) currentView.findViewById(R.id.LoginLogoutButton);
		accountImageView = (ImageView) currentView.findViewById(R.id.accountUserImageView);
		userNameTextView = (TextView) currentView.findViewById(R.id.userNameTextView);
		userInfoTextView = (TextView) currentView.findViewById(R.id.accountUserInfoTextView);
		accountDetailsLayout = currentView.findViewById(R.id.accountDetailsLayout);
		debugButton = (Button) currentView.findViewById(R.id.accountDebugButton);

		// Without this, onCreateOptionsMenu is not called and the settings item never appears.
		setHasOptionsMenu(true);

		// Store the activity
		activity = getActivity();

		// The logged-in flag of this stored user decides which of the two setup methods wires the
		// click listeners below.
		currentUser = PrefsHelper.getCurrentUser(getActivity());

		// Check if the user is logged in
		if (currentUser.isLoggedIn()) {
			setupLoggedInView();
		} else {
			setupNotLoggedInView();
		}

		// Version number text
		versionTextView = (TextView) currentView.findViewById(R.id.versionTextView);
		versionTextView.setClickable(true);
		versionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// increment by one
				versionViewClickCount = versionViewClickCount + 1;
				// The exact match means only the tenth tap reveals. Taps 11 to 14 change nothing,
				// and the fifteenth hides everything and resets, so a further 10 taps (25 in
				// total) reveal again.
				if (10 == versionViewClickCount) {
					viewVersionNumber();
					viewDebugOption();
				} else if (15 <= versionViewClickCount) {
					// hide version once again
					versionViewClickCount = 0;
					versionTextView.setText("");
					// Clears the listener that viewDebugOption installed; the next reveal installs
					// a fresh one.
					debugButton.setOnClickListener(null);
					debugButton.setVisibility(View.INVISIBLE);
				}

			}
		});

		return currentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onTabSelected() {
	}

	@Override
	public void dataReadyCallback(final String token, final Object data) {
		// displayLogoutDialog hands this fragment to LogoutDialogFragment, and the "LogoutAction"
		// token is what triggers the actual logout; other tokens are only logged.
		if (token.equals("LogoutAction")) {
			logoutUser();
		} else {
			LogUtils.LOGE(TAG, "Unhandled data ready callback token: " + token);
		}
	}

	/**
	 * Creates a click listener that replaces the account content with the
	 * login fragment.
	 * 
	 * @return the click listener that displays the login fragment.
	 */
	private View.OnClickListener onLoginClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final LoginFragment loginFragment = new LoginFragment();
				// commit() throws IllegalStateException once the host's state has been saved. The
				// fallback rebuilds the same transaction with commitAllowingStateLoss and only
				// logs if that also fails. The same pattern is used for the photo and diagnostics
				// screens.
				try {
					final FragmentTransaction trans = getChildFragmentManager().beginTransaction();
					trans.addToBackStack(null);
					trans.replace(R.id.account_content, loginFragment).commit();
				} catch (final IllegalStateException e) {
					try {
						final FragmentTransaction trans = getChildFragmentManager().beginTransaction();
						trans.addToBackStack(null);
						trans.replace(R.id.account_content, loginFragment).commitAllowingStateLoss();
					} catch (final Exception ei) {
						LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", ei);
					}
				}
			}
		};
	}

	/**
	 * Show the large profile picture by replacing the current fragment with the
	 * BigImageFragment that holds the image with the dimensions that that
	 * fragment specifies.
	 * @return the on click listener
	 */
	private View.OnClickListener accountImageOnClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Only a logged-in user's photo is opened. The civic number selects the image and
				// the size string is passed along as the requested dimensions.
				if (currentUser.isLoggedIn()) {
					final Bundle b = new Bundle();
					b.putString("Sign", currentUser.civicNumber);
					b.putString("Size", getString(R.string.rest_value_photoPassage_maxIphone));

					final BigImageFragment bigImageFragment = new BigImageFragment();
					bigImageFragment.setArguments(b);

					try {
						final FragmentTransaction trans = getChildFragmentManager().beginTransaction();
						trans.addToBackStack(null);
						trans.replace(R.id.account_content, bigImageFragment).commit();
					} catch (final IllegalStateException e) {
						try {
							final FragmentTransaction trans = getChildFragmentManager().beginTransaction();
							trans.addToBackStack(null);
							trans.replace(R.id.account_content, bigImageFragment).commitAllowingStateLoss();
						} catch (final Exception ei) {
							LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", ei);
						}

					}

				}
			}
		};
	}

	private void loginUser() {
		// Re-reads the user from preferences before filling the view, because logoutUser leaves
		// the field null.
		currentUser = PrefsHelper.getCurrentUser(getActivity());
		setupLoggedInView();
	}

	/**
	 * Logs the user out: unregisters GCM, clears stored user data and files,
	 * and sends an intent to notify all receivers.
	 */
	private void logoutUser() {

		// Unregistering needs the ids of the user being logged out, so it has to run before the
		// field is nulled and the preferences are wiped.
		GcmManager.unregisterGCM(getActivity(), currentUser.userId, currentUser.validationId);

		currentUser = null;

		PrefsHelper.deleteAllPreferences(getActivity());
		JUMobileDatabaseHelper.deleteUserData(getActivity());

		// Recursively deletes the app's private files directory, reached through the activity
		// stored in onCreateView.
		Helper.deleteRecursive(activity.getFilesDir());

		// Notifies other receivers of the logout before this view switches to its not-logged-in
		// state.
		IntentMessagingHelper.sendLogoutAction(getActivity());

		setupNotLoggedInView();
	}

	/**
	 * Display a dialog to confirm that the user wants to log out.
	 */
	private void displayLogoutDialog() {

		final LogoutDialogFragment dialog = new LogoutDialogFragment();
		// This fragment is passed as both settings, so the confirmation comes back to
		// dataReadyCallback here.
		dialog.setSettings(this, this);
		// Show the dialog.
		dialog.show(getFragmentManager(), getTag());

	}

	/**
	 * Display the view for logged in users: the account image and user name
	 * etc., as well as the logout-button.
	 */
	private void setupLoggedInView() {
		userNameTextView.setText(currentUser.getFullName());
		userInfoTextView.setVisibility(View.VISIBLE);
		// User id and civic number, separated by a single space.
		userInfoTextView.setText(currentUser.userId + " " + currentUser.civicNumber);
		
		setAccountImageView();

		// Removes the login listener that setupNotLoggedInView puts on the details area, so
		// tapping it no longer opens the login screen.
		accountDetailsLayout.setOnClickListener(null);
		accountImageView.setOnClickListener(accountImageOnClick());

		loginLogoutButton.setText(getString(R.string.view_account_logoutButton));
		loginLogoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				displayLogoutDialog();
			}
		});
	}

	private void setupNotLoggedInView() {
		userNameTextView.setText(getString(R.string.view_account_notLoggedIn));
		userInfoTextView.setVisibility(View.GONE);
		// Resets to the placeholder image at 65 dp square, the same size as the fallback in
		// setAccountImageView.
		accountImageView.setImageDrawable(getResources().getDrawable(R.drawable.image_account_empty_person));
		accountImageView.getLayoutParams().height = (int) Helper.convertDpToPixel(65, getActivity());
		accountImageView.getLayoutParams().width = (int) Helper.convertDpToPixel(65, getActivity());
		accountImageView.invalidate();
		// The details area, the image and the button each get their own listener instance, and all
		// three open the login fragment.
		accountDetailsLayout.setOnClickListener(onLoginClickListener());
		accountImageView.setOnClickListener(onLoginClickListener());
		loginLogoutButton.setText(getString(R.string.view_account_loginButton));
		loginLogoutButton.setOnClickListener(onLoginClickListener());
	}

	/**
	 * Set the image on the profile image view on the accounts page. If an image
	 * cannot be found, set the default icon instead.
	 */
	public void setAccountImageView() {
		// Refreshes currentUser from preferences before building the photo file name, because this
		// public method may run outside the setup path.
		currentUser = PrefsHelper.getCurrentUser(getActivity());
		// The file name is the civic number and the photo-height string joined by an underscore,
		// with a .png suffix.
		final Bitmap bitmap = Helper.getBitmapFromPath(activity,
				String.format("%s_%s.png", currentUser.civicNumber, getString(R.string.rest_value_photoPassage_height)));

		// A found photo is sized from the width and height string resources, which must parse as
		// integers or parseInt throws. When no bitmap is found, the 65 dp placeholder is used
		// instead.
		if (bitmap != null) {
			accountImageView.setImageBitmap(bitmap);
			accountImageView.getLayoutParams().height = (int) Helper.convertDpToPixel(
					Integer.parseInt(getString(R.string.view_account_image_height)), getActivity());
			accountImageView.getLayoutParams().width = (int) Helper.convertDpToPixel(
					Integer.parseInt(getString(R.string.view_account_image_width)), getActivity());
			accountImageView.invalidate();
		} else {
			accountImageView.setImageDrawable(getResources().getDrawable(R.drawable.image_account_empty_person));
			accountImageView.getLayoutParams().height = (int) Helper.convertDpToPixel(65, getActivity());
			accountImageView.getLayoutParams().width = (int) Helper.convertDpToPixel(65, getActivity());
			accountImageView.invalidate();
		}

	}

	private void viewVersionNumber() {
		try {
			final PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			final String versionName = pi.versionName;
			final int versionCode = pi.versionCode;
			final ApplicationInfo ai = pi.applicationInfo;
			final ZipFile zf = new ZipFile(ai.sourceDir);
			// The build date shown is the modification time of the classes.dex entry inside the
			// installed package file at sourceDir.
			final ZipEntry ze = zf.getEntry("classes.dex");
			final long time = ze.getTime();
			final String date = getDate(time);
			final String inTestMode = (PrefsHelper.getApplicationInTestMode(getActivity()) ? " (TEST)" : "");
			versionTextView.setText("Version: " + versionName + ", build: " + versionCode + ", build date: " + date
					+ inTestMode);
			zf.close();
		} catch (final Exception e) {
			LogUtils.LOGW(TAG, "Unable to retrieve version.", e);
			versionTextView.setText("Version: Not Available");
		}
	}

	private String getDate(final long milliSeconds) {

		// Formats the timestamp in the default time zone as year-month-day and 24-hour time.
		final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	private void viewDebugOption() {
		debugButton.setText("Diagnostics");
		debugButton.setVisibility(View.VISIBLE);
		// Each reveal installs a new listener. The panel opens only when the hex MD5 of the typed
		// text equals ENCODED_STRING; a wrong entry just closes the dialog.
		debugButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

				alert.setTitle("Enter password");
				alert.setMessage("Enter the password to enter the diagnostics panel.");

				// Set an EditText view to get user input
				final EditText input = new EditText(getActivity());
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				alert.setView(input);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {

						// check if password is correct
						final String value = input.getText().toString();
						if (md5(value).equals(ENCODED_STRING)) {

							// if right password, display debug fragment
							final DebugFragment fragmentInstance = new DebugFragment();
							// Hides the keyboard before the panel replaces the account content.
							Helper.hideKeyboard(getActivity(), input);

							try {
								final FragmentTransaction trans = getChildFragmentManager().beginTransaction();
								trans.addToBackStack(null);
								trans.replace(R.id.account_content, fragmentInstance).commit();
							} catch (final IllegalStateException e) {
								try {
									final FragmentTransaction trans = getChildFragmentManager().beginTransaction();
									trans.addToBackStack(null);
									trans.replace(R.id.account_content, fragmentInstance).commitAllowingStateLoss();
								} catch (final Exception ei) {
									LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", ei);
								}
							}

						}

					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {
						Helper.hideKeyboard(getActivity(), input);
					}
				});

				// The dialog is shown first so the input is on screen when setFocus requests focus
				// and the keyboard.
				alert.show();

				// open keyboard
				Helper.setFocus(getActivity(), input);

			}

		});

	}

	/**
	 * Computes the MD5 hash of a string.
	 * 
	 * @param s
	 *            the string to hash
	 * @return the hex-encoded MD5 of the string, or an empty string if MD5 is
	 *         unavailable
	 */
	private static final String md5(final String s) {
		try {
			// Create MD5 Hash
			final MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// Hashes the bytes of s in the platform's default charset.
			digest.update(s.getBytes());
			final byte messageDigest[] = digest.digest();

			// Create Hex String
			final StringBuffer hexString = new StringBuffer();
			for (final byte element : messageDigest) {
				// Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"), and padding
				// turns 10 into "0a". Together these keep the 16-byte digest at exactly 32 hex
				// characters.
				String h = Integer.toHexString(0xFF & element);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();
		} catch (final NoSuchAlgorithmException e) {
			LogUtils.LOGE(TAG, "Unable to md5.", e);
		}
		// Reached only if MD5 is unavailable. An empty result cannot match the 32-character
		// ENCODED_STRING, so the panel stays closed.
		return "";
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		try {
			// Clearing first keeps items left by other fragments or by repeated calls from
			// stacking up with the account menu.
			menu.clear();
			inflater.inflate(R.menu.menu_account, menu);
			super.onCreateOptionsMenu(menu, inflater);
		} catch (final Exception e) {
			LogUtils.LOGE(TAG, e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Opens the preferences activity for the settings item, then still passes the item to the
		// superclass and returns its result.
		if (item.getItemId() == R.id.menu_account_appsettings) {
			final Intent intent = new Intent(getActivity(), JUMobilePreferences.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onLogin() {
		// BaseFragment's login hook refreshes the user and rewires the logged-in view; the logout
		// and UI-update hooks below are left empty.
		loginUser();
	}

	@Override
	protected void onLogout() {
	}

	@Override
	protected void onUIUpdateRequest() {
	}

}
