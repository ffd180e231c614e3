/*
 * Turns a news feed's "messages" array into incremental changes to the news table rather than
 * replacing it. Each message's "status" picks an insert for "new", an update by news_id for
 * "changed", or a soft delete that blanks the row and sets deleted to 1 for "deleted". Any failure
 * on any message aborts the whole parse with a JSONException, so parseAndApply applies nothing
 * from that response.
 */
package se.hj.jumobile.io.processor;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.util.LogUtils;

public class NewsProcessor extends Processor {

	private static final String TAG = LogUtils.makeLogTag(NewsProcessor.class);

	public NewsProcessor() {
		super(JUMobileContract.CONTENT_AUTHORITY);
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(
			WebserviceRequestData request, JSONObject json,
			ContentResolver resolver) throws IOException, JSONException {
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		JSONArray messages;
		// A missing or non-array "messages" value is logged with its cause and rethrown as a plain
		// JSONException.
		try {
			messages = json.getJSONArray("messages");
		} catch (Exception e) {
			LogUtils.LOGW(TAG, "Parse error.", e);
			throw new JSONException("Unable to parse json data");
		}

		// Walks the array from the last element to the first, so operations enter the batch in
		// reverse feed order; with three messages the indices visited are 2, 1, 0.
		for (int i = messages.length() - 1; i >= 0; i--) {
			try {
				JSONObject message = messages.getJSONObject(i);
				String status = message.getString("status");
				// Matching ignores case, so "NEW" and "New" both insert; a status matching none of
				// the three branches adds no operation.
				if (status.equalsIgnoreCase("new")) {
					// New rows start unread and not deleted; the feed's "id" becomes news_id,
					// which later changed and deleted messages select on.
					batch.add(ContentProviderOperation
							.newInsert(JUMobileContract.ContractNews.CONTENT_URI)
							.withValue("timestamp",
									System.currentTimeMillis())
							.withValue(
									"news_id",
									message.getLong("id"))
							.withValue(
									"news_created",
									convertDateStringToLong(message
											.getString("created")))
							.withValue(
									"news_image",
									message.getString("image"))
							.withValue(
									"news_title",
									message.getString("title"))
							.withValue(
									"news_text",
									message.getString("text"))
							.withValue(
									"news_link_url",
									message.getString("linkUrl"))
							.withValue(
									"read",
									0)
							.withValue(
									"deleted",
									0).build());
				} else if (status
						.equalsIgnoreCase("changed")) {
					// Changed messages find their row through "id"; an id of zero or below adds no
					// update. The update leaves read and deleted as they are.
					long referenceId = message.getLong("id");
					if (referenceId > 0) {
						batch.add(ContentProviderOperation
								.newUpdate(
										JUMobileContract.ContractNews.CONTENT_URI)
								.withSelection(
										"news_id=?",
										new String[] { String
												.valueOf(referenceId) })
								.withValue(
										"news_created",
										convertDateStringToLong(message
												.getString("created")))
								.withValue(
										"news_image",
										message.getString("image"))
								.withValue(
										"news_title",
										message.getString("title"))
								.withValue(
										"news_text",
										message.getString("text"))
								.withValue(
										"news_link_url",
										message.getString("linkUrl"))
								.build());
					}
				} else if (status
						.equalsIgnoreCase("deleted")) {
					// Deleted messages name their target through "referenceId" instead of "id";
					// the row is kept with its content cleared and deleted set to 1, and its read
					// flag is left alone.
					long referenceId = message.getLong("referenceId");
					if (referenceId > 0) {
						batch.add(ContentProviderOperation
								.newUpdate(
										JUMobileContract.ContractNews.CONTENT_URI)
								.withSelection(
										"news_id=?",
										new String[] { String
												.valueOf(referenceId) })
								.withValue(
										"news_created",
										0)
								.withValue(
										"news_image",
										"")
								.withValue(
										"news_text",
										"")
								.withValue(
										"news_title",
										"")
								.withValue(
										"news_link_url",
										"")
								.withValue(
										"deleted",
										1).build());
					}
				}

			} catch (Exception e) {
				// Catching Exception also turns runtime errors from one message into a
				// JSONException, discarding the operations built so far.
				LogUtils.LOGE(TAG, e);
				throw new JSONException("Unable to parse json data");
			}
		}

		return batch;
	}

	/**
	 * Parses a twelve-digit "yyyyMMddHHmm" string, year through minute, into epoch milliseconds
	 * using the default time zone of the SimpleDateFormat.
	 */
	private long convertDateStringToLong(String date) {
		// Falls back to a fixed date when the string cannot be parsed
		Date dateObject = new Date(Integer.MIN_VALUE);
		try {
			dateObject = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
					.parse(date);
		} catch (ParseException pe) {
			LogUtils.LOGW(TAG, "Parse error.", pe);
		}
		return dateObject.getTime();
	}

}
