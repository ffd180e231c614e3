/*
 * Base for the response processors: a subclass turns one parsed webservice response into a list of
 * content provider operations, and parseAndApply runs that list as one batch on the authority
 * given at construction. Errors are sorted by kind: parsing and reading problems surface as
 * ProcessorException, while failures applying the batch become unchecked RuntimeExceptions.
 */
package se.hj.jumobile.io.processor;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.util.LogUtils;

public abstract class Processor {

	private static final String TAG = LogUtils.makeLogTag(Processor.class);

	private final String mAuthority;

	public Processor(String authority) {
		mAuthority = authority;
	}

	public void parseAndApply(WebserviceRequestData request, JSONObject data,
			ContentResolver resolver) throws ProcessorException {

		try {
			ArrayList<ContentProviderOperation> actions = parse(request, data,
					resolver);
			// A null list from parse means there is nothing to write, and applyBatch is skipped.
			if (actions != null) {
				resolver.applyBatch(mAuthority, actions);
			}
		} catch (ProcessorException e) {
			LogUtils.LOGE(TAG, e);
			throw e;
		} catch (IOException e) {
			LogUtils.LOGE(TAG, e);
			throw new ProcessorException("Problem reading response", e);
		} catch (RemoteException e) {
			// Failures while applying the batch are not turned into ProcessorExceptions; they
			// escape as unchecked exceptions with the original as cause.
			LogUtils.LOGE(TAG, e);
			throw new RuntimeException("Problem applying batch operation", e);
		} catch (OperationApplicationException e) {
			LogUtils.LOGE(TAG, e);
			throw new RuntimeException("Problem applying batch operation", e);
		} catch (JSONException e) {
			LogUtils.LOGE(TAG, e);
			throw new ProcessorException("Problem reading JSON data", e);
		}

	}

	/**
	 * Throws JSONException when the object has no "data" object.
	 */
	public JSONObject getData(JSONObject json) throws JSONException {
		return json.getJSONObject("data");
	}

	public abstract ArrayList<ContentProviderOperation> parse(
			WebserviceRequestData request, JSONObject json,
			ContentResolver resolver) throws IOException, JSONException;

	/**
	 * Being an IOException, it is also caught by callers that catch IOException.
	 */
	public static class ProcessorException extends IOException {

		private static final long serialVersionUID = -7560765574208716125L;

		public ProcessorException(String detailMessage) {
			super(detailMessage);
		}

		public ProcessorException(String detailMessage, Throwable throwable) {
			super(detailMessage);
			initCause(throwable);
		}

		/**
		 * Appends the cause after a colon when there is one, e.g. "Problem reading JSON data:"
		 * followed by the cause's own toString.
		 */
		@Override
		public String toString() {
			if (getCause() != null) {
				return getLocalizedMessage() + ":" + getCause();
			} else {
				return getLocalizedMessage();
			}
		}

	}

}
