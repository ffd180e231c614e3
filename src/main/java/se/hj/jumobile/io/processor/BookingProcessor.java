/*
 * Turns a bookings response into a batch that replaces the whole booking table with one row. It
 * deletes every booking row, then inserts the fetch time and the response's "message" and
 * "userBooking" values, each wrapped as text in a small object literal. Processor.parseAndApply
 * applies the returned list on the shared content authority.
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

public class BookingProcessor extends Processor {

	public BookingProcessor() {
		super(JUMobileContract.CONTENT_AUTHORITY);
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(
			WebserviceRequestData request, JSONObject json,
			ContentResolver resolver) throws IOException, JSONException {
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		// With no selection, the delete clears all booking rows; operations run in list order, so
		// the insert below leaves exactly one row.
		batch.add(ContentProviderOperation
				.newDelete(JUMobileContract.ContractBooking.CONTENT_URI)
				.build());
		// json.get throws JSONException if "message" or "userBooking" is missing, so no batch is
		// returned and nothing is deleted.
		batch.add(ContentProviderOperation
				.newInsert(JUMobileContract.ContractBooking.CONTENT_URI)
				.withValue("timestamp",
						System.currentTimeMillis())
				.withValue("message",
						"{message:" + json.get("message").toString() + "}")
				.withValue("data", "{bookings:" + json.get("userBooking")
						.toString() + "}").build());

		return batch;
	}

}
