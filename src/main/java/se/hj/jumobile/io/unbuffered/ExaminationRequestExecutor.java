/*
 * Sends one request that either makes or cancels an exam registration, chosen by the
 * examRegistered flag, and reports the server's answer in a dialog. The base class's pre-execute
 * check sets mConnectionError when the network is down, and doInBackground then returns at once.
 * After the run, whatever the result, onPostExecute marks the courses for a forced reload,
 * broadcasts the change and pops the back stack.
 */
package se.hj.jumobile.io.unbuffered;

import android.support.v4.app.Fragment;

import com.google.gson.Gson;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.ExamRegistrationResponse;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.userifc.dialogs.ErrorDialogFragment;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Makes or cancels an exam registration on the server.
 */
public class ExaminationRequestExecutor extends FragmentBackgroundWorker {
	private static final String TAG = LogUtils.makeLogTag(ExaminationRequestExecutor.class);
	private String examTimeID = "";
	private boolean examRegistered;

	public ExaminationRequestExecutor(Fragment fragment, boolean examRegistered, String examTimeID) {
		// A true examRegistered means the exam is already booked, so the progress text is the
		// cancel message; the back stack is not popped on dialog cancel, and a missing connection
		// is handled.
		super(fragment, (examRegistered? R.string.exam_registration_exam_cancel_exam_reg_work_msg : R.string.exam_registration_exam_make_exam_reg_work_msg), false, true);
		this.examRegistered = examRegistered;
		this.examTimeID = examTimeID;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if( mConnectionError ) {
			return false;
		}
		try {
			HttpUriRequest request = WebserviceRequestParser
					.getRequestAlwaysWithParametersInQueryStringFromWebserviceRequest(
							WebserviceRequestBuilder.getExamRegistration(mContext, examRegistered, examTimeID));

			HttpResponse response = mHttpClient.executeRequest(request);
			InputStream stream = response.getEntity().getContent();

			// checkStream gets the status code along with the stream; a false result stops here
			// without parsing the body.
			if( !CommunicationHelper.checkStream(mFragment, stream, response.getStatusLine().getStatusCode()) ) {
				return false;
			}

			JSONObject json = CommunicationHelper.convertStreamToJSONObject(stream);
			Gson gson = new Gson();
			
			ExamRegistrationResponse examRegistrationResponse = gson.fromJson(json.toString(), ExamRegistrationResponse.class);
			// On a refusal, an empty server message keeps the default error text, while the title
			// still tells cancel from make.
			if( !examRegistrationResponse.ok ) {
				String message = mFragment.getActivity().getString(R.string.exam_registration_exam_default_exam_registration_error_msg);
				String title;
				if(examRegistered) {
					title = mFragment.getActivity().getString(R.string.exam_registration_exam_cancel_exam_reg_error_msg_from_server_title);
				} else {
					title = mFragment.getActivity().getString(R.string.exam_registration_exam_make_exam_reg_error_msg_from_server_title);
				}

				if( examRegistrationResponse.message.length()>0 ) {
					message = examRegistrationResponse.message;
				}
				
				CommunicationHelper.displayErrorDialog(mFragment, message, title);
				return false;
			} else {
				String title;
				if(examRegistered)
					title = mFragment.getActivity().getString(R.string.exam_registration_exam_cancel_exam_reg_ok_msg_from_server_title);
				else
					title = mFragment.getActivity().getString(R.string.exam_registration_exam_make_exam_reg_ok_msg_from_server_title);

				// An empty server message falls back to the title, so the dialog always has text.
				// That text is passed as the title argument, and the message argument is null.
				String message = (examRegistrationResponse.message.length() > 0) ? examRegistrationResponse.message : title;

				displayOkDialog(null, message);
			}
		} catch( Exception e ) {
			LogUtils.LOGE(TAG, "Communication error.", e);
			// No timeout dialog is shown if the user cancelled the task or the fragment is no
			// longer added.
			if( !isCancelled() &&
				mFragment!=null && mFragment.isAdded() ) {
				CommunicationHelper.displayTimeoutErrorDialog(mFragment);
			}
			return false;
		}

		return true;
	}

	public void displayOkDialog(String message, String title) {
		// Returns silently when there is no fragment or activity to attach the dialog to; errors
		// while showing it are logged and swallowed.
		if (mFragment == null || mFragment.isDetached() || mFragment.isRemoving() || mFragment.getActivity()==null ) {
			return;
		}

		try {
			ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(title, message, "OK");
			dialog.show(mFragment.getFragmentManager());
		} catch( Exception e ) {
			LogUtils.LOGE(TAG, "Unable to display ok dialog.", e);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// mContext was taken from the fragment's activity at construction, so this block is
		// skipped when the fragment had no activity then.
		if( mContext != null ) {
			// make sure the data will be reloaded on next resume
			PrefsHelper.setCoursesForceUpdate(mContext, true);
			// tell the data changed; RegistrationsFragment reloads its list on it
			IntentMessagingHelper.sendCoursesUpdateAction(mContext);

			mFragment.getFragmentManager().popBackStackImmediate();
		}
	}
	

}
