/*
 * Shows or hides the main activity's no-internet banner as connectivity broadcasts arrive. The
 * banner is looked up once in the constructor, so the activity's layout must already be set; if it
 * is not found, showing and hiding do nothing. registerReceiver and unregisterReceiver subscribe
 * and unsubscribe this instance for CONNECTIVITY_ACTION, and Android throws
 * IllegalArgumentException when unregistering a receiver that was never registered.
 */
package se.hj.jumobile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.view.View;
import android.widget.LinearLayout;

import se.hj.jumobile.MainActivity;
import se.hj.jumobile.R;

public class ConnectivityChangeReceiver extends BroadcastReceiver
{
	private static final String TAG = LogUtils.makeLogTag(ConnectivityChangeReceiver.class);

	private final LinearLayout view;

	public ConnectivityChangeReceiver(MainActivity mainActivity)
	{
		this.view = (LinearLayout)mainActivity.findViewById(R.id.no_internet_connection_container);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null)
		{
			State mobile, wifi;
			// A device with no info for a network type gets null here, and that type counts as
			// disconnected.
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null)
			{
				mobile = State.DISCONNECTED;
			}
			else
			{
				mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			}

			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null)
			{
				wifi = State.DISCONNECTED;
			}
			else
			{
				wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			}

			// If either network is connected or still connecting, the banner is hidden; it is
			// shown only when neither is.
			if ((mobile == State.CONNECTED || mobile == State.CONNECTING) || (wifi == State.CONNECTED || wifi == State.CONNECTING))
			{
				hideConnectionError(context);
			}
			else
			{
				displayConnectionError(context);
			}
		}
	}

	public void registerReceiver(Context context)
	{
		LogUtils.LOGI(TAG, "Registering receiver on connectivity action");
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unregisterReceiver(Context context)
	{
		LogUtils.LOGI(TAG, "Unregistering receiver on connectivity action");
		context.unregisterReceiver(this);
	}

	private void displayConnectionError(Context context)
	{
		// Visibility changes only from the opposite state, so repeated broadcasts leave a matching
		// banner alone, and an INVISIBLE banner is never touched.
		if (view != null && view.getVisibility() == View.GONE)
		{
			view.setVisibility(View.VISIBLE);
		}
	}

	private void hideConnectionError(Context context)
	{
		if (view != null && view.getVisibility() == View.VISIBLE)
		{
			view.setVisibility(View.GONE);
		}
	}
}
