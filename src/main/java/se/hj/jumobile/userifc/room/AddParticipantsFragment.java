/*
 * Lists booking participants found by a search, lets the user tick or untick them, and passes the
 * ticked ones to the booking fragment when this fragment detaches. The caller has to supply the
 * booking fragment, the already added participants and the reserving signature through the setters
 * before results arrive, because marking the results reads the last two. onCreateView starts an
 * empty search for a logged in user, and pressing Enter in the search field starts a new one. The
 * executor reports back through dataReadyCallback under the token "ParticipantsSearch". The
 * results are then flagged, an "INFO" message becomes a list footer, and a new adapter is set.
 * Participants are matched by signature throughout.
 */
package se.hj.jumobile.userifc.room;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.BookingParticipantData;
import se.hj.jumobile.io.model.data.BookingParticipantsCollection;
import se.hj.jumobile.io.model.data.MessageData;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.unbuffered.BookingParticipantsSearchExecutor;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Allows the user to add participants to a booking slot.
 * 
 */
public class AddParticipantsFragment extends BaseFragment implements DataReadyListener
{
	private final static String TAG = LogUtils.makeLogTag(AddParticipantsFragment.class);
	private static final int LIST_VIEW_EMPTY_COUNT = 0;

	private static final String EMPTY_STRING = "";
	/**
	 * Ticked participants are kept across searches, so a new search keeps earlier ticks, and the
	 * list is handed to the booking fragment on detach.
	 */
	private final ArrayList<BookingParticipantData> mCheckedParticipants = new ArrayList<BookingParticipantData>();
	private UserData mCurrentUser;
	private String mReservedBySignature;
	private ArrayList<BookingParticipantData> mAddedParticipants;
	private View mFooterView;
	private BookingFragment bookingFragment;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Init Fragment level's variable(s) here
		currentView = inflater.inflate(R.layout.fragment_participants_list, container, false);
		mCurrentUser = PrefsHelper.getCurrentUser(getActivity());

		final EditText searchField = (EditText) currentView.findViewById(R.id.participantSearch);
		if (searchField != null)
		{
			searchField.setOnKeyListener(searchOnKeyPress());

			Helper.setEditTextApiStyles(searchField);
		}

		// The initial empty query runs only for a logged in user, so a logged out user sees an
		// empty list until they search.
		if (mCurrentUser.isLoggedIn())
		{
			search(EMPTY_STRING);
		}

		return currentView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		if (bookingFragment != null)
		{
			// The list is handed over on every detach, even when it is empty.
			bookingFragment.addParticipants(mCheckedParticipants);
		}
	}

	/**
	 * Linear scan that counts two participants as the same when their signatures are equal,
	 * whatever objects they are.
	 */
	private boolean containsParticipant(final ArrayList<BookingParticipantData> list, final BookingParticipantData item)
	{
		for (final BookingParticipantData p : list)
		{
			if (p.signature.equals(item.signature))
				return true;
		}
		return false;
	}

	/**
	 * Sets flags on the given list in place and returns that same list. The reserving signature is
	 * checked first. The current user counts as self only when the reserving signature is "". For
	 * example, with reservedBy "" and the user's own id, the user's row becomes self. Self rows
	 * skip the added and checked flags.
	 */
	private ArrayList<BookingParticipantData> markCheckedAndAddedParticipants(ArrayList<BookingParticipantData> searchParticipants)
	{
		final UserData currentUser = PrefsHelper.getCurrentUser(getActivity());
		for (final BookingParticipantData participant : searchParticipants)
		{
			if (participant.signature.equals(mReservedBySignature))
			{
				participant.self = true;
				continue;
			}

			if (currentUser != null && participant.signature.equals(currentUser.userId) && mReservedBySignature.equals(EMPTY_STRING))
			{
				participant.self = true;
				continue;
			}

			if (containsParticipant(mAddedParticipants, participant))
			{
				participant.added = true;
			}

			if (containsParticipant(mCheckedParticipants, participant))
			{
				participant.checked = true;
			}
		}
		return searchParticipants;
	}

	public void setBookingFragment(BookingFragment fragment)
	{
		bookingFragment = fragment;
	}

	public void setAddedParticipantsList(ArrayList<BookingParticipantData> participantsList)
	{
		mAddedParticipants = participantsList;
	}

	public void setReservedBy(String signature)
	{
		mReservedBySignature = signature;
	}

	@Override
	public void dataReadyCallback(String token, Object data)
	{
		// Other tokens are only logged. Null data leaves the current list as it is.
		if (token.equals("ParticipantsSearch"))
		{
			if (data != null)
			{
				try
				{
					BookingParticipantsCollection participants = (BookingParticipantsCollection) data;
					setParticipantsList(participants.participants, participants.message);
				}
				catch (ClassCastException e)
				{
					// A wrong result type is logged and the list is not updated.
					LogUtils.LOGE(TAG, "Cast error.", e);
				}
			}
		}
		else
		{
			LogUtils.LOGE(TAG, "Unhandled data ready callback token: " + token);
		}
	}

	@Override
	protected void onLogout()
	{
	}

	@Override
	protected void onLogin()
	{
	}

	@Override
	protected void onUIUpdateRequest()
	{
	}

	private AdapterView.OnItemClickListener participantOnItemClick()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				final Object o = parent.getItemAtPosition(position);
				if (o != null && o instanceof BookingParticipantData)
				{
					final BookingParticipantData p = (BookingParticipantData) o;
					final ImageView img = (ImageView) view.findViewById(R.id.addedImage);

					// The item is untoggled by removing the stored entry with the same signature
					// rather than p itself, since p may come from a later search and be a
					// different object. The image is changed on the clicked row directly.
					if (containsParticipant(mCheckedParticipants, p))
					{
						BookingParticipantData toRemove = null;
						for (final BookingParticipantData pa : mCheckedParticipants)
						{
							if (pa.signature.equals(p.signature))
							{
								toRemove = pa;
							}
						}
						mCheckedParticipants.remove(toRemove);

						p.checked = false;
						img.setVisibility(View.INVISIBLE);
					}
					else
					{
						mCheckedParticipants.add(p);

						p.checked = true;
						img.setVisibility(View.VISIBLE);
					}
				}
			}
		};
	}

	/**
	 * Starts a participant search for the given text.
	 */
	private void search(final String query)
	{
		final BookingParticipantsSearchExecutor participantSearchRequest = new BookingParticipantsSearchExecutor(this,
				query);
		participantSearchRequest.registerDataReadyCallback("ParticipantsSearch", this);
		participantSearchRequest.execute();
	}

	private View.OnKeyListener searchOnKeyPress()
	{
		return new View.OnKeyListener()
		{
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event)
			{
				boolean handled = false;
				// Only the key-down of Enter starts a search and is reported as handled. Every
				// other key event goes on to the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					if (v instanceof EditText)
					{
						Helper.hideKeyboard(getActivity(), v);

						// execute search
						final EditText edit = (EditText) v;
						search(edit.getText().toString());
						handled = true;
					}
				}
				return handled;
			}
		};
	}

	/**
	 * The footer view is inflated once and reused. Its texts are refreshed on each call, and it is
	 * added only when the list has no footer, so it never appears twice.
	 */
	private void setMessageListFooter(ListView list, MessageData message)
	{
		if (list != null && message != null)
		{
			if (mFooterView == null)
			{
				mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_participants, null);
			}

			TextView title = (TextView) mFooterView.findViewById(R.id.participantName);
			TextView text = (TextView) mFooterView.findViewById(R.id.participantInfo);

			title.setText(message.getTitle());
			text.setText(message.getText());

			if (list.getFooterViewsCount() == LIST_VIEW_EMPTY_COUNT)
			{
				list.addFooterView(mFooterView);
			}
		}
	}

	private void setParticipantsList(ArrayList<BookingParticipantData> participantsList, MessageData message)
	{
		ArrayList<BookingParticipantData> list = markCheckedAndAddedParticipants(participantsList);

		final View view = getView();
		final ListView listView = (ListView) view.findViewById(R.id.participantsList);

		// Only a message whose status is "INFO" is shown. Any other result removes a footer shown
		// earlier.
		if (message != null && message.getStatus() != null && message.getStatus().equals("INFO"))
		{
			setMessageListFooter(listView, message);
		}
		else
		{
			if (mFooterView != null)
			{
				listView.removeFooterView(mFooterView);
			}
		}

		// Every result set gets a fresh adapter, and the click listener is set again each time.
		listView.setAdapter(new ParticipantsListAdapter(getActivity(), list));
		listView.setOnItemClickListener(participantOnItemClick());
	}
}
