/*
 * Adds one server notification to the notification table after purging expired ones. The batch
 * first deletes rows whose valid_to is below the current time, then inserts a row built from the
 * response's top-level fields, starting unread and not deleted. Every failure while building the
 * batch, including a missing key, is logged and rethrown as a JSONException, so parseAndApply
 * applies neither operation.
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

public class NotificationProcessor extends Processor {

	private static final String TAG = LogUtils
			.makeLogTag(NotificationProcessor.class);

	public NotificationProcessor() {
		super(JUMobileContract.CONTENT_AUTHORITY);
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(
			WebserviceRequestData request, JSONObject json,
			ContentResolver resolver) throws IOException, JSONException {
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		try {
			// The delete runs first in the batch, so it never removes the row inserted after it;
			// the cutoff time is taken when the batch is built, not when it is applied.
			batch.add(ContentProviderOperation
					.newDelete(
							JUMobileContract.ContractNotification.CONTENT_URI)
					.withSelection("valid_to<?",
							new String[]{String.valueOf(System.currentTimeMillis())}).build());
			// The response's "message" is stored as notification_id and notification_type is
			// always "2"; any missing key makes json.get throw.
			batch.add(ContentProviderOperation
					.newInsert(
							JUMobileContract.ContractNotification.CONTENT_URI)
					.withValue("timestamp",
							System.currentTimeMillis())
					.withValue(
							"notification_id",
							json.get("message").toString())
					.withValue(
							"valid_to",
							json.get("validTo").toString())
					.withValue(
							"notification_type",
							"2")
					.withValue(
							"notification_code",
							json.get("type").toString())
					.withValue(
							"notification_category",
							json.get("category").toString())
					.withValue(
							"notification_short",
							json.get("msgShort").toString())
					.withValue(
							"notification_long",
							json.get("msgLong").toString())
					.withValue(
							"notification_read",
							0)
					.withValue(
							"notification_deleted",
							0).build());

		} catch (Exception e) {
			// Only the log keeps the original cause; the thrown JSONException carries just a fixed
			// message.
			LogUtils.LOGW(TAG, "Parse error.", e);
			throw new JSONException("Unable to parse json data");
		}

		return batch;
	}

}
