/*
 * Replaces the schedule table with one row built from a schedule response. It deletes every
 * schedule row, then inserts the fetch time, the "message", "dateForLessons" and "lessons" values
 * wrapped as object-literal text, and the current semester. A missing key throws JSONException
 * from json.get, which parseAndApply reports as a ProcessorException, and no batch is applied.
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

public class ScheduleProcessor extends Processor {

	public ScheduleProcessor() {
		super(JUMobileContract.CONTENT_AUTHORITY);

	}

	@Override
	public ArrayList<ContentProviderOperation> parse(
			WebserviceRequestData request, JSONObject json,
			ContentResolver resolver) throws IOException, JSONException {
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		// The unfiltered delete must stay before the insert, since operations run in list order
		// and the reverse order would remove the new row.
		batch.add(ContentProviderOperation
				.newDelete(JUMobileContract.ContractSchedule.CONTENT_URI)
				.build());
		// current_semester is stored as the text of its JSON value, not wrapped like the other
		// fields.
		batch.add(ContentProviderOperation
				.newInsert(JUMobileContract.ContractSchedule.CONTENT_URI)
				.withValue("timestamp",
						System.currentTimeMillis())
				.withValue("message",
						"{message:" + json.get("message").toString() + "}")
				.withValue("date_for_lessons",
						"{dateForLessons:" + json.get("dateForLessons").toString() + "}")
				.withValue("lessons",
						"{lessons:" + json.get("lessons").toString() + "}")
				.withValue(
						"current_semester",
						json.get("currentSemester").toString())
				.build());

		return batch;
	}

}
