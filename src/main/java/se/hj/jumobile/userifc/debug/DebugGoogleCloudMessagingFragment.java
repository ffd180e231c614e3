/*
 * Builds a debug screen for push messaging with three sections stacked in the shared debug detail
 * layout: the stored registration id, buttons that register, unregister or wipe the stored
 * configuration, and a form for posting a sample notification on the device. Picking a sample in
 * the spinner copies its values into four on-screen rows. The send button then rebuilds a
 * GCMNotification from those rows and posts it through sendNotification, which opens MainActivity
 * when tapped. The row views are fields because the spinner listener, the send handler and
 * setupViewContent all use them.
 */
package se.hj.jumobile.userifc.debug;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.hj.jumobile.MainActivity;
import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.gcm.GcmIntentService;
import se.hj.jumobile.gcm.GcmManager;
import se.hj.jumobile.io.model.data.GCMNotification;
import se.hj.jumobile.util.PrefsHelper;

public class DebugGoogleCloudMessagingFragment extends BaseFragment {

	/**
	 * These four value rows are created in setupViewContent and then read by the spinner listener
	 * and the send task, so both depend on setupViewContent having run first.
	 */
	private View categoryRow;
	private View msgShortRow;
	private View typeRow;
	private View msgLongRow;
	/**
	 * Fetched again on every sendNotification call and kept here.
	 */
	private NotificationManager mNotificationManager;
	private final static String GCM_PROJECT_NUMBER = "000000000000";

	// Defines the pattern used when the notification vibrates in morse
	private static final int MORSE_UNIT = 100;
	/**
	 * With MORSE_UNIT at 100, a long mark and the gap between characters last 300 ms, while a
	 * short mark and the gap inside a character last 100 ms.
	 */
	private static final int MORSE_LONG = 3 * MORSE_UNIT;
	private static final int MORSE_SHORT = 1 * MORSE_UNIT;
	private static final int MORSE_SPACE_BETWEEN_CHARACTER = 3 * MORSE_UNIT;
	private static final int MORSE_SPACE_BETWEEN_PART = 1 * MORSE_UNIT;

	/**
	 * Sample messages given as category, short text, type and long text. The short text is both
	 * the spinner label and the lookup key in onItemSelected, so each one needs to be distinct.
	 * The hundreds digit of the type becomes the notification type extra in sendNotification.
	 */
	private final Notification[] notifications = 
		new Notification[] {
			new Notification(
				"Study room",
				"New booking",
				210,
				"Group room - You are booked as participant Monday 21 October at 14:00 in room Ga340."),

			new Notification(
				"Study room",
				"Confirm booking",
				220,
				"Group room - Remember to confirm the reservation, of room Ga340, if you intend to use the room."),

			new Notification(
				"Study room",
				"Booking canceled",
				240,
				"Group room - Canceled room Ga340 Monday 21 October at 14:00, where you were booked as participant."),

			new Notification(
				"Study room",
				"Participant added",
				210,
				"Group room - You are booked as participant Tuesday 22 October at 17:00 in room Ga504."),

			new Notification(
				"Study room",
				"Participant removed", 230,
				"Group room - Removed as a participant, from room C2022 Tuesday 22 October at 11:00."),

			new Notification(
				"Schedule", 
				"Lesson room changed", 
				121,
				"Schedule: Classroom are changed to Gd305 - Wednesday 30 October at 8:30 for course \"Ortopedteknik, teori\""),

			new Notification(
				"Schedule", 
				"Lesson time changed", 
				122,
				"Schedule: Lesson time changed - Monday 4 November at 13:00 for course \"Globala studier I, 1-30 hp\""),
	
			new Notification(
				"Schedule", 
				"Lesson cancelled", 
				130,
				"Schedule: Lesson is cancelled - Tuesday 22 October at 9:15 for course \"Visualisering och presentation 2\""),

			new Notification(
				"Schedule", 
				"Lesson added", 
				110,
				"Schedule: New lesson - Tuesday 29 October at 17:00 for course \"Advanced Industrial Organization\""),

			new Notification(
				"Schedule", 
				"Course code changed", 
				125,
				"Schedule lesson Tuesday 29 October at 14:30 has changed, check your schedule to see any change."),

			new Notification(
				"Course", 
				"New result", 
				310,
				"Course result - You've got the results on Ljusk\ufffd\ufffd\ufffdlle- och armaturkunskap."),

			new Notification(
				"Exam registration", 
				"Exam registration open", 
				320,
				"Exam registration - is now open for \"Svenska f\ufffd\ufffd\ufffdr Grundl\ufffd\ufffd\ufffdrare F-3 II\""),

			new Notification(
				"Exam registration", 
				"Exam registration one week", 
				322,
				"Exam registration - 7 days left before the opportunity to register expires for \"Svenska f\ufffd\ufffd\ufffdr Grundl\ufffd\ufffd\ufffdrare F-3 II\""),

			new Notification(
				"Exam registration", 
				"Exam registration one day", 
				324,
				"Exam registration - Tomorrow is the last day to register for \"Svenska f\ufffd\ufffd\ufffdr Grundl\ufffd\ufffd\ufffdrare F-3 II\""),
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the generic debug detail layout. The empty click listener on the root consumes
		// taps on this screen.
		currentView = inflater.inflate(R.layout.fragment_debug_details, container, false);
		currentView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// Prevent click from "bubbling" through to underlying views
			}
		});

		TextView header = (TextView) currentView.findViewById(R.id.debug_detail_title);
		header.setText("Google Cloud Messaging");

		LinearLayout layout = (LinearLayout) currentView.findViewById(R.id.debug_detail_content_layout);
		setupViewContent(inflater, layout);
		return currentView;
	}

	private void setupViewContent(LayoutInflater inflater, LinearLayout layout){
		ArrayList<NameValuePair> items = new ArrayList<NameValuePair>();
		// The registration state is read once, when the view is built, so pressing the buttons
		// below does not refresh this section. TextUtils.isEmpty treats both null and "" as not
		// registered.
		String notificationId = PrefsHelper.getNotificationsRegId(getActivity());
		boolean registered = false;
		if (!TextUtils.isEmpty(notificationId)) {
			registered = true;
		}

		NameValuePair nvp = new BasicNameValuePair("Registered", registered ? "True" : "False");
		items.add(nvp);
		// When no id is stored, the value here is null, and DebugPropertyListSection then leaves
		// the row's value text as the layout defines it.
		nvp = new BasicNameValuePair("NotificationId", notificationId);
		items.add(nvp);

		DebugPropertyListSection section = new DebugPropertyListSection(inflater, layout,
				"General", items);
		section.addItemsToParent();

		// Built directly from the debug_section layout rather than through
		// DebugPropertyListSection, which can only render name/value rows and not buttons.
		View section2 = inflater.inflate(R.layout.debug_section, null);
		TextView section2Title = (TextView) section2.findViewById(R.id.debug_property_list_section_title);
		LinearLayout section2contents = (LinearLayout) section2.findViewById(R.id.debug_property_list_section_contents);
		section2Title.setText("Notification Registration");

		LinearLayout buttons = new LinearLayout(getActivity());
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER_HORIZONTAL);

		Button register = new Button(getActivity());
		register.setText("Register");
		register.setTextColor(Color.BLACK);
		register.setOnClickListener(new OnClickListener(){
			@Override
				public void onClick(View v) {
					// GcmManager does the registration work.
					GcmManager.registerGCM(getActivity());
				}
		});
		buttons.addView(register);

		Button unregister = new Button(getActivity());
		unregister.setText("Unregister");
		unregister.setTextColor(Color.BLACK);
		unregister.setOnClickListener(new OnClickListener(){
			@Override
				public void onClick(View v) {
					// The user id and validation id stored in preferences are passed along with
					// the unregister call.
					GcmManager.unregisterGCM(getActivity(), 
							PrefsHelper.getUserId(getActivity()), 
							PrefsHelper.getUserValidationId(getActivity()));
				}
		});
		buttons.addView(unregister);

		section2contents.addView(buttons);

		LinearLayout buttonsRow2 = new LinearLayout(getActivity());
		buttonsRow2.setOrientation(LinearLayout.HORIZONTAL);
		buttonsRow2.setGravity(Gravity.CENTER_HORIZONTAL);

		Button removeConfiguration = new Button(getActivity());
		removeConfiguration.setText("Remove Configuration");
		removeConfiguration.setTextColor(Color.BLACK);
		removeConfiguration.setOnClickListener(new OnClickListener(){
			@Override
				public void onClick(View v) {
					// We just clear the configuration
					PrefsHelper.setNotificationsAppVersions(getActivity(), -1);
					// Once the id is empty, the General section shows False the next time this
					// view is built.
					PrefsHelper.setNotificationsRegId(getActivity(), "");
				}
		});
		buttonsRow2.addView(removeConfiguration);

		section2contents.addView(buttonsRow2);
		layout.addView(section2);

		View section3 = inflater.inflate(R.layout.debug_section, null);
		TextView section3Title = (TextView) section3.findViewById(R.id.debug_property_list_section_title);
		LinearLayout section3contents = (LinearLayout) section3.findViewById(R.id.debug_property_list_section_contents);
		section3Title.setText("Send local notifications");

		List<String> spinnerArray = new ArrayList<String>();
		// Spinner entries are the short texts, in array order.
		for (Notification notification : notifications) {
			spinnerArray.add(notification.msgShort);
		}
		Spinner spinner = new Spinner(getActivity());
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_dropdown_item, 
				spinnerArray);
		spinner.setAdapter(spinnerArrayAdapter);
		// Copies the chosen sample into the four value rows. The send button reads from those
		// rows, not from notifications. The row views are assigned further down in
		// this method, so this listener relies on selection callbacks arriving after setup
		// finishes.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
				// The selection is matched by the text of the displayed item instead of by
				// position.
				String item = (String) ((TextView)parent.getChildAt(0)).getText();
				// The loop does not stop at the first match, so if two samples shared a short
				// text, the later one's values would be the ones left in the rows.
				for (Notification sample : notifications) {
					if (item.equals(sample.msgShort)) {
						TextView categoryValue = (TextView) categoryRow.findViewById(R.id.t2);
						if (categoryValue != null)
							categoryValue.setText(sample.category);

						TextView msgShortValue = (TextView) msgShortRow.findViewById(R.id.t2);
						if (msgShortValue != null)
							msgShortValue.setText(sample.msgShort);
						
						TextView typeValue = (TextView) typeRow.findViewById(R.id.t2);
						if (typeValue != null)
							typeValue.setText(Integer.toString(sample.type));

						TextView msgLongValue = (TextView) msgLongRow.findViewById(R.id.t2);
						if (msgLongValue != null)
							msgLongValue.setText(sample.msgLong);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		section3contents.addView(spinner);
		
		// All rows start empty. The category row carries the label "Type" and the type row carries
		// "Notification Id", so the labels do not match the fields they hold.
		categoryRow = inflater.inflate(R.layout.debug_property_list_item, null);
		TextView categoryLabel = (TextView) categoryRow.findViewById(R.id.t1);
		TextView categoryValue = (TextView) categoryRow.findViewById(R.id.t2);
		categoryLabel.setText("Type");
		categoryValue.setText("");
		section3contents.addView(categoryRow);

		msgShortRow = inflater.inflate(R.layout.debug_property_list_item, null);
		TextView msgShortLabel = (TextView) msgShortRow.findViewById(R.id.t1);
		TextView msgShortValue = (TextView) msgShortRow.findViewById(R.id.t2);
		msgShortLabel.setText("Friendly Text");
		msgShortValue.setText("");
		section3contents.addView(msgShortRow);
		
		typeRow = inflater.inflate(R.layout.debug_property_list_item, null);
		TextView typeLabel = (TextView) typeRow.findViewById(R.id.t1);
		TextView typeValue = (TextView) typeRow.findViewById(R.id.t2);
		typeLabel.setText("Notification Id");
		typeValue.setText("");
		section3contents.addView(typeRow);

		msgLongRow = inflater.inflate(R.layout.debug_property_list_item, null);
		TextView msgLongLabel = (TextView) msgLongRow.findViewById(R.id.t1);
		TextView msgLongValue = (TextView) msgLongRow.findViewById(R.id.t2);
		msgLongLabel.setText("text");
		msgLongValue.setText("");
		section3contents.addView(msgLongRow);

		Button sendNotification = new Button(getActivity());
		sendNotification.setText("Send notification");
		sendNotification.setOnClickListener(new OnClickListener(){
			@Override
				public void onClick(View v) {
					// The message is built and posted on the AsyncTask's background thread. Its
					// Boolean result is not used.
					new AsyncTask<Void, String, Boolean>(){

						@Override
							protected Boolean doInBackground(Void... params) {
								GCMNotification msg = new GCMNotification();
								// The message is rebuilt from the displayed rows. The type row
								// must hold a decimal integer for parseInt.
								msg.category = (String) ((TextView) categoryRow.findViewById(R.id.t2)).getText();
								// A fixed id. The same number is passed as the token below, so
								// each send reuses one notification id and replaces the previous
								// notification.
								msg.id = "-559038737";
								msg.msgLong = (String) ((TextView) msgLongRow.findViewById(R.id.t2)).getText();
								msg.msgShort = (String) ((TextView) msgShortRow.findViewById(R.id.t2)).getText();
								// If the type row is still empty, parseInt throws
								// NumberFormatException inside the background task.
								msg.type = Integer.parseInt((String) ((TextView) typeRow.findViewById(R.id.t2)).getText());
								// Expiry is one hour ahead: the current epoch milliseconds plus
								// HOUR_IN_MILLIS, stored as a decimal string.
								msg.validTo = "" + (System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
								sendNotification(msg, -559038737L);
								return true;
							}
					}.execute(null, null, null);
				}
		});
		sendNotification.setTextColor(Color.BLACK);
		section3contents.addView(sendNotification);

		layout.addView(section3);
	}

	/**
	 * Posts msg as a system notification that opens MainActivity. uniqueToken is narrowed to int,
	 * both for the GcmIntentService.ARG_NOTIFICATION_ID extra and for the notify id.
	 */
	private void sendNotification(GCMNotification msg, long uniqueToken) {
		// The manager is fetched through the activity, so getActivity() must not be null when this
		// runs.
		mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(getActivity(),
				MainActivity.class);

		// Integer division keeps only the hundreds digit. For example, 210 gives 2, 121 gives 1
		// and 324 gives 3.
		notificationIntent.putExtra(GcmIntentService.ARG_NOTIFICATION_TYPE, (msg.type / 100));
		// The fixed token passed in fits in an int, so this cast keeps its value.
		notificationIntent.putExtra(GcmIntentService.ARG_NOTIFICATION_ID, (int) uniqueToken);
		notificationIntent.putExtra(GcmIntentService.ARG_NOTIFICATION_CATEGORY, msg.category);
		notificationIntent.putExtra(GcmIntentService.ARG_NOTIFICATION_TEXT, msg.msgLong);

		// Marks the intent as coming from a notification. CLEAR_TOP together with NEW_TASK reuses
		// an existing MainActivity instead of stacking a new one above it.
		notificationIntent.putExtra(GcmIntentService.ARG_NOTIFICATION, true);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


		// Request code 0 with FLAG_UPDATE_CURRENT means every notification posted from here shares
		// one PendingIntent, and each send overwrites its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = "JU Mobile";
		
		// For example, the category "Study room" gives the title "JU Mobile - Study room". An
		// empty or null category leaves just "JU Mobile".
		if (!TextUtils.isEmpty(msg.category)) {
			title = title + " - " + replaceHtmlEncodedChars(msg.category);
		}
		// The short text is the collapsed line, and the long text serves as both the ticker and
		// the expanded body. Both pass through replaceHtmlEncodedChars without a null check.
		// Auto-cancel removes the notification once it is tapped.
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(getActivity())
		.setSmallIcon(R.drawable.ic_stat_notify)
		.setLargeIcon(BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.ic_stat_notify))
		.setContentTitle(title)
		.setContentText(replaceHtmlEncodedChars(msg.msgShort))
		.setTicker(replaceHtmlEncodedChars(msg.msgLong))
		.setStyle(new NotificationCompat.BigTextStyle().bigText(replaceHtmlEncodedChars(msg.msgLong)))
		.setAutoCancel(true);
		if (PrefsHelper.getAppPrefsNotificationsVibrateOn(getActivity())) {
			// Android reads this array as alternating off and on durations, starting with a wait.
			// With these 14 entries the pattern begins with a 100 ms pause, then 100 ms on, 100 ms
			// off, 300 ms on, and so on, running 2400 ms in total.
			builder.setVibrate(new long[]{MORSE_SPACE_BETWEEN_PART, MORSE_SHORT, MORSE_SPACE_BETWEEN_PART, MORSE_LONG, MORSE_SPACE_BETWEEN_PART, MORSE_LONG, MORSE_SPACE_BETWEEN_PART, MORSE_LONG, MORSE_SPACE_BETWEEN_CHARACTER, MORSE_SHORT, MORSE_SPACE_BETWEEN_PART, MORSE_SHORT, MORSE_SPACE_BETWEEN_PART, MORSE_LONG});
		} else {
			// Passing null removes the vibration pattern when the preference is off.
			builder.setVibrate(null);
		}

		if(PrefsHelper.getAppPrefsNotificationsSoundOn(getActivity())) {
			// Uses the device's default notification sound when the preference is on.
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		} else {
			builder.setSound(null);
		}


		builder.setContentIntent(contentIntent);
		// Posting again under the same id replaces the existing notification rather than adding a
		// second one.
		mNotificationManager.notify((int) uniqueToken, builder.build());
	}

	/**
	 * Replaces only the literal "&quote;"; other entities pass through unchanged. original must
	 * not be null, since replace is called on it directly.
	 */
	private String replaceHtmlEncodedChars(String original) {
		return original.replace("&quote;", "\"");
	}
	
	/**
	 * This screen does not react to login, logout or UI update requests.
	 */
	@Override
		protected void onLogin() {
		}

	@Override
		protected void onLogout() {
		}

	@Override
		protected void onUIUpdateRequest() {
		}

	/**
	 * A sample-message record used only for the spinner and for filling the rows. It is separate
	 * from android.app.Notification.
	 */
	private class Notification {
		String category;
		String msgShort;
		int type;
		String msgLong;

		private Notification(String category, String msgShort, int type, String msgLong) {
			this.category = category;
			this.msgShort = msgShort;
			this.type = type;
			this.msgLong = msgLong;
		}
	}
}
