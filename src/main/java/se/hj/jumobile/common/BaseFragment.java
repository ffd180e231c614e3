/*
 * Base for fragments that react to login, logout and UI-update broadcasts only while resumed, plus
 * view and back-stack helpers. onResume creates and registers a fresh receiver for each event
 * through IntentMessagingHelper, and onPause unregisters them. Each receiver forwards its event to
 * the matching abstract hook, which subclasses implement. The hooks therefore never run while the
 * fragment is paused.
 */
package se.hj.jumobile.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LogUtils;

public abstract class BaseFragment extends SherlockFragment {
	private static final String TAG = LogUtils.makeLogTag(BaseFragment.class);
	protected View currentView;
	/**
	 * Each field holds the receiver built in the latest onResume, so onPause unregisters that same
	 * instance.
	 */
	private BroadcastReceiver logoutActionReceiver;
	private BroadcastReceiver loginActionReceiver;
	private BroadcastReceiver uiUpdateActionReceiver;

	/**
	 * Run from onReceive while resumed; anything they throw is logged and dropped there.
	 */
	protected abstract void onLogout();
	protected abstract void onLogin();
	protected abstract void onUIUpdateRequest();

	public String getStringFromBundle(Bundle bundle, String key, String def) {
		String temp = null;
		try{
			// A null bundle throws here; it is logged and def returned, as for a missing key.
			temp = bundle.getString(key);
		}catch(Exception ex) {
			LogUtils.LOGE(TAG, "Unable to read string from bundle", ex);
		}
		if(temp != null) {
			def = temp;
		}
		return def;
	}

	@Override
	public void onResume() {
		super.onResume();
		registerLoginAction();
		registerLogoutAction();
		registerUIUpdateAction();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterLoginAction();
		unregisterLogoutAction();
		unregisterUIUpdateAction();
	}

	protected void setTextOrHide(TextView t, String value) {
		if(t != null && value != null) {
			if(value.length() == 0) {
				// INVISIBLE keeps the view's layout space, unlike GONE in setTextOrRemove; a null
				// view or value changes nothing.
				t.setVisibility(View.INVISIBLE);
			}else {
				t.setText(value);
				t.setVisibility(View.VISIBLE);
			}
		}
	}
    /**
     * Prepare the FragmentManager backstack before adding a new fragment.
     */
    protected void cleanUpBackstack() {
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // popBackStack is asynchronous, so the count stays put during the loop and one pop is
            // queued per entry.
            for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                fm.popBackStack();
            }
            // Then the same is done for fragments nested inside this one.
            fm = getChildFragmentManager();
            for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                fm.popBackStack();
            }
        } catch(Exception ex) {
            // getActivity() is null when the fragment is detached; that and any other failure is
            // only logged.
            LogUtils.LOGE(TAG, "An error ocurred when cleaning up backstack", ex);
        }
    }
	/**
	 * Sets a TextView value if the text is non-empty, or removes the text view otherwise.
	 */
	protected void setTextOrRemove(TextView t, String value) {
		if(t != null && value != null) {
			if(value.length() == 0) {
				t.setVisibility(View.GONE);
			}else {
				t.setText(value);
				t.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Registers a callback for logout event using intent messaging.
	 */
	private void registerLogoutAction() {
		logoutActionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Caught here so a failing hook does not throw out of onReceive.
					onLogout();
				}catch(Exception ex) {
					LogUtils.LOGE(TAG, ex);
				}
			}

		};
		IntentMessagingHelper.registerLogoutActionCallback(this.getActivity(), logoutActionReceiver);
	}
	/**
	 * Unregisters a callback for logout event.
	 */
	private void unregisterLogoutAction() {
		IntentMessagingHelper.unregisterLogoutActionCallback(this.getActivity(), logoutActionReceiver);
	}
	/**
	 * Registers a callback for login event using intent messaging.
	 */
	private void registerLoginAction() {
		loginActionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					onLogin();
				}catch(Exception ex) {
					LogUtils.LOGE(TAG, ex);
				}
			}

		};
		IntentMessagingHelper.registerLoginActionCallback(this.getActivity(), loginActionReceiver);
	}
	/**
	 * Unregisters a callback for login event.
	 */
	private void unregisterLoginAction() {
		IntentMessagingHelper.unregisterLoginActionCallback(this.getActivity(), loginActionReceiver);
	}

	/**
	 * Registers a callback for the ui update request event using intent messaging.
	 */
	private void registerUIUpdateAction() {
		uiUpdateActionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					onUIUpdateRequest();
				}catch(Exception ex) {
					LogUtils.LOGE(TAG, ex);
				}
			}
		};
		IntentMessagingHelper.registerUIUpdateActionCallback(this.getActivity(), uiUpdateActionReceiver);
	}
	/**
	 * Unregisters a callback for the ui update request event.
	 */
	private void unregisterUIUpdateAction() {
		IntentMessagingHelper.unregisterUIUpdateActionCallback(this.getActivity(), uiUpdateActionReceiver);
	}


}
