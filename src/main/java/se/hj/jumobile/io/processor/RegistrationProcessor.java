/*
 * Replaces the registration table with one row built from a registration response. It deletes
 * every registration row, then inserts the fetch time and the response's "message" and "courses"
 * values, each wrapped as text in a small object literal. Missing keys and any other error are
 * logged and rethrown as a JSONException, so no delete happens.
 */
package se.hj.jumobile.io.processor;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.util.LogUtils;

public class RegistrationProcessor extends Processor {

	private static final String TAG = LogUtils
			.makeLogTag(RegistrationProcessor.class);

	public RegistrationProcessor() {
		super(JUMobileContract.CONTENT_AUTHORITY);
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(
			WebserviceRequestData request, JSONObject json,
			ContentResolver resolver) throws IOException, JSONException {
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		try {
			batch.add(ContentProviderOperation
					.newDelete(
							JUMobileContract.ContractRegistration.CONTENT_URI)
					.build());
			batch.add(ContentProviderOperation
					.newInsert(
							JUMobileContract.ContractRegistration.CONTENT_URI)
					.withValue("timestamp",
							System.currentTimeMillis())
					.withValue(
							"message",
							"{message:" + json.get("message").toString()
									+ "}")
					.withValue(
							"courses",
							"{courses:" + json.get("courses").toString() + "}")
					.build());
		} catch (Exception e) {
			LogUtils.LOGW(TAG, "Parse error.", e);
			throw new JSONException("Unable to parse json data");
		}

		return batch;
	}

}
