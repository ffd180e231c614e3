/*
 * Stores one grade distribution, keyed by the "gradeDistributionCode" form value of the request
 * that fetched it. The batch first deletes any row with that code and then inserts a fresh one, so
 * after it runs that code has one row and rows for other codes are untouched.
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

public class GradeDistributionProcessor extends Processor {

	public GradeDistributionProcessor() {
		super(JUMobileContract.CONTENT_AUTHORITY);

	}

	@Override
	public ArrayList<ContentProviderOperation> parse(
			WebserviceRequestData request, JSONObject json,
			ContentResolver resolver) throws IOException, JSONException {
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		// The key comes from the request, not the JSON; for code "A1" the delete uses the
		// selection grade_distribution_code=? with ["A1"].
		String gradeDistributionCode = request
				.getFormDataValueForKey("gradeDistributionCode");

		batch.add(ContentProviderOperation
				.newDelete(JUMobileContract.ContractGradeDistribution.CONTENT_URI)
				.withSelection(
						"grade_distribution_code=?",
						new String[] { gradeDistributionCode }).build());
		batch.add(ContentProviderOperation
				.newInsert(JUMobileContract.ContractGradeDistribution.CONTENT_URI)
				.withValue("timestamp",
						System.currentTimeMillis())
				.withValue(
						"grade_distribution_code",
						gradeDistributionCode)
				.withValue("distributions",
						"{distributions:" + json.get("distributions").toString() + "}")
				.withValue("numberOfParticipants",
						json.getLong("numberOfParticipants"))
				.build());

		return batch;
	}

}
