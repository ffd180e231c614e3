/*
 * Runs the staff search screen. Pressing Enter in a non-empty search field clears any shown list,
 * hides the keyboard and starts a StaffSearchRequestExecutor, whose result comes back through
 * dataReadyCallback under the token "StaffSearchAction". That callback either shows the no-match
 * layout or fills the list with a StaffSearchListAdapter, and tapping a row opens a
 * TeacherFragment for that person's signature in the staff_content container through the child
 * fragment manager. currentView is set in onCreateView and read by every other view method, so
 * they depend on onCreateView having run first.
 */
package se.hj.jumobile.userifc.staff;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.ExtendedAdapter;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.StaffDescriptionData;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.io.unbuffered.StaffSearchRequestExecutor;
import se.hj.jumobile.userifc.common.TeacherFragment;
import se.hj.jumobile.util.LogUtils;

public class StaffFragment extends BaseFragment implements DataReadyListener
{
	private static final String TAG = LogUtils.makeLogTag(StaffFragment.class);
	
	/**
	 * Holds this same instance, set in onCreateView, so the anonymous key listener can register
	 * the fragment as the callback listener where plain this would mean the listener.
	 */
	private StaffFragment currentFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{			
		currentView = inflater.inflate(R.layout.fragment_staff, container, false);
		currentFragment = this;
		
		EditText staffSearch = (EditText) currentView.findViewById(R.id.staffSearch);
		staffSearch.setOnKeyListener(searchOnKeyPress());
		Helper.setEditTextApiStyles(staffSearch);
		
		return currentView;
	}

	@Override
	public void dataReadyCallback(String token, Object data)
	{
		// Only results registered under this token are handled; any other token is logged as an
		// error and ignored.
		if (token.equals("StaffSearchAction"))
		{
			// A null result shows the no-match layout, the same as an empty list does.
			if (data == null)
			{
				displayNoResults();
			}
			else
			{
				try
				{
					// If data is not an ArrayList, the cast throws and the error is only logged,
					// which leaves the current display unchanged.
					ArrayList<StaffDescriptionData> staffsList = (ArrayList<StaffDescriptionData>) data;
					
					for (StaffDescriptionData item : staffsList)
					{
					}						
					displayResult(staffsList);
				}
				catch (ClassCastException ccException)
				{
					LogUtils.LOGE(TAG, "Class cast." , ccException);
				}
			}
		}
		else
		{
			LogUtils.LOGE(TAG, "Unhandled data ready callback token: " + token);
		}		
	}

	@Override
	protected void onLogin()
	{		
	}

	@Override
	protected void onLogout()
	{
		ListView listView = (ListView) currentView.findViewById(R.id.staffListView);
		
		// Until a search result has been shown, the list has no adapter and the clearing step is
		// skipped.
		StaffSearchListAdapter adapter = (StaffSearchListAdapter) listView.getAdapter();		
		if (adapter != null)
		{
			adapter.clearList();
			// Tells the list its data is now empty so it redraws with no rows.
			adapter.notifyDataSetChanged();
		}
		
		EditText staffSearch = (EditText) currentView.findViewById(R.id.staffSearch);
		staffSearch.setText("");
		staffSearch.clearFocus();
		
		// Runs the base class back-stack cleanup after the list and search field are reset.
		cleanUpBackstack();
	}

	@Override
	protected void onUIUpdateRequest()
	{		
	}
	
	private void displayNoResults()
	{
		ListView listView = (ListView) currentView.findViewById(R.id.staffListView);		
		LinearLayout noDisplayLayout = (LinearLayout) currentView.findViewById(R.id.staffSearchNoMatch);
		
		// Both views must be found in the inflated layout; if either lookup returns null, nothing
		// changes.
		if (listView != null && noDisplayLayout != null)
		{
			listView.setVisibility(View.GONE);
			noDisplayLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void displayResult(ArrayList<StaffDescriptionData> staffList)
	{
		ListView listView = (ListView) currentView.findViewById(R.id.staffListView);		
		LinearLayout noDisplayLayout = (LinearLayout) currentView.findViewById(R.id.staffSearchNoMatch);
		
		if (listView != null && noDisplayLayout != null)
		{
			// An empty list falls back to the no-match layout.
			if (staffList == null || staffList.size() == 0)
			{
				displayNoResults();
			}
			else
			{						
				listView.setVisibility(View.VISIBLE);
				noDisplayLayout.setVisibility(View.GONE);			
				
				// A new adapter is built for each result and uses the given list as its backing
				// data, so a later clearList empties this same list.
				StaffSearchListAdapter adapter = new StaffSearchListAdapter(getActivity(), staffList);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(onStaffClick());
			}
		}
	}
	
	/**
	 * Returns the fragment itself for use inside the anonymous listener, where this means the
	 * listener.
	 */
	private Fragment getFragment()
	{
		return this;
	}
	
	private void launchTeacherFragment(String signature)
	{
			
		TeacherFragment frag = new TeacherFragment();
		
		Bundle b = new Bundle();
		// The chosen person's signature is handed to the new fragment as the string argument
		// "Sign".
		b.putString("Sign", signature);
		frag.setArguments(b);
		
		try
		{
			
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			// Adding the transaction to the back stack lets Back return from the teacher view to
			// the search list.
			transaction.addToBackStack(null);
			transaction.replace(R.id.staff_content, frag).commit();
		}
		catch(IllegalStateException stateLossException)
		{
			// Committing after the host's state is saved throws IllegalStateException. The retry
			// builds a fresh transaction and uses commitAllowingStateLoss, which accepts that the
			// change can be lost if state is restored.
			try
			{
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
				transaction.replace(R.id.staff_content, frag).commitAllowingStateLoss();
			}
			catch (Exception ex)
			{
				LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment" , ex);
			}					
		}										
	}

	
	private AdapterView.OnItemClickListener onStaffClick()
	{
	    return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{							
				// getItemAtPosition asks the list's adapter, giving the StaffDescriptionData for
				// the tapped row.
				StaffDescriptionData staff = (StaffDescriptionData) parent.getItemAtPosition(position);
				launchTeacherFragment(staff.signature);
			}
	    };
	}
	
	private View.OnKeyListener searchOnKeyPress()
	{
		return new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{				
				ListView list = (ListView) currentView.findViewById(R.id.staffListView);

				// Only the key-down of Enter is handled; other keys and Enter's key-up return
				// false and pass through.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					if (v instanceof EditText)
					{
						EditText edit = (EditText) v;
						if (!TextUtils.isEmpty(edit.getText().toString()))
						{
							// The cast is to the ExtendedAdapter base, so clearList works on
							// whichever adapter is set; the old rows are emptied before the new
							// request.
							ExtendedAdapter adapter = (ExtendedAdapter) list.getAdapter();
							if (adapter != null)
							{
								adapter.clearList();
							}
							
							Helper.hideKeyboard(getActivity(), v);
							// The fragment is passed as the executor's host, followed by an empty
							// string and the typed search text.
							StaffSearchRequestExecutor staffSearch = new StaffSearchRequestExecutor(getFragment(), "", edit.getText().toString());					
							staffSearch.registerDataReadyCallback("StaffSearchAction", currentFragment);							
							staffSearch.execute();	
						}
					}				
					// Returning true consumes the Enter key-down even when the field was empty and
					// no search started.
					return true;
				}
				return false;
			}
		};
	}
}
