/*
 * Describes one web service request by its HTTP method, API path and form name/value pairs, and
 * carries it through an Android Parcel. setData fills the request, getFormDataValueForKey reads
 * form values back, and the parcel constructor restores the fields in the order writeToParcel
 * wrote them.
 */
package se.hj.jumobile.io.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.ParcelableNameValuePair;

public class WebserviceRequestData implements Parcelable {
    private static final String TAG = LogUtils.makeLogTag(WebserviceRequestData.class);

    public int method;
	public String apiPath;
	public ArrayList<ParcelableNameValuePair> formData;

	public void setData(final HTTPMethodEnum method, final String restApi,
			final ArrayList<ParcelableNameValuePair> formData) {
		// Stores the enum ordinal (GET 0, POST 1, PUT 2, DELETE 3), so the int decodes correctly
		// only while HTTPMethodEnum keeps this order.
		this.method = method.ordinal();
		apiPath = restApi;
		this.formData = formData;
	}

	public String getFormDataValueForKey(final String key) {
		// A linear scan returns the value of the first pair whose name equals key, or null when
		// none does.
		for (final ParcelableNameValuePair nameValue : formData) {
			if (nameValue.getName().equals(key)) {
				return nameValue.getValue().toString();
			}
		}

		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The parcel constructor reads int, string, then list, so this order must not change.
		dest.writeInt(method);
		dest.writeString(apiPath);
		dest.writeList(formData);
	}

	public WebserviceRequestData() {

	}

	private WebserviceRequestData(final Parcel in) {
		method = in.readInt();
		apiPath = in.readString();
		// If a ClassCastException occurs it is logged, and formData keeps its default of null.
		try {
			formData = in.readArrayList(ParcelableNameValuePair.class.getClassLoader());
		} catch (final ClassCastException e) {
			LogUtils.LOGE(TAG, e);
		}
	}

	public static final Parcelable.Creator<WebserviceRequestData> CREATOR = new Parcelable.Creator<WebserviceRequestData>() {
		@Override
		public WebserviceRequestData createFromParcel(final Parcel in) {
			return new WebserviceRequestData(in);
		}

		@Override
		public WebserviceRequestData[] newArray(final int size) {
			return new WebserviceRequestData[size];
		}
	};
}
