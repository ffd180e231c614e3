/*
 * Hosts a single password re-confirmation screen. onCreate sets the title, hides the up and home
 * affordances, and places ConfirmLoginFragment in R.id.confirm_login only on first creation.
 * navigateTo replaces that container and falls back to a state-loss commit if the normal commit
 * throws. If the fallback fails as well, the change is silently dropped. Back pops the fragment
 * back stack first and calls the empty navigateBack only when nothing was popped.
 */
package se.hj.jumobile.userifc.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import se.hj.jumobile.R;
import se.hj.jumobile.common.ActivityBase;

public class ConfirmLoginActivity extends ActivityBase {

	private ActionBar actionBar;

	public void navigateTo(final Fragment fragment, final boolean addToBackStack, final String tag) {
		try {
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (addToBackStack) {
				ft.addToBackStack(null);
			}
			ft.replace(R.id.confirm_login, fragment, tag).commit();
		} catch (final IllegalStateException e) {
			try {
				final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if (addToBackStack) {
					ft.addToBackStack(null);
				}
				ft.replace(R.id.confirm_login, fragment, tag).commitAllowingStateLoss();
			} catch (final Exception e2) {
				// ignore
			}
		}
	}

	@Override
	public void onBackPressed() {
		// popBackStackImmediate returns false on an empty stack. super.onBackPressed is never
		// called, so Back alone does not close this activity.
		if (!getSupportFragmentManager().popBackStackImmediate()) {
			navigateBack();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_confirm_login);

		actionBar = getSupportActionBar();

		// Setup the action bar
		actionBar.setTitle(getString(R.string.view_login_confirm_title));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		
		final ConfirmLoginFragment confirmLogin = new ConfirmLoginFragment();
		// The first fragment is kept off the back stack, so Back cannot pop it and leave an empty
		// container. On recreation the fragment the system restored stays.
		if (savedInstanceState == null)
			navigateTo(confirmLogin, false, "ConfirmLoginTag");

	}

	public void navigateBack() {
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);

	}

}
