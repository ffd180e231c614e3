/*
 * Holds a fixed name and value and implements both NameValuePair, for HTTP form code, and
 * Parcelable, for Intents and Bundles. writeToParcel and the private Parcel constructor must keep
 * the same field order, and CREATOR is how Android finds that constructor when it unparcels.
 */
package se.hj.jumobile.util;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.NameValuePair;

/**
 * An immutable name and value pair for form data that can travel in a Parcel. Both parts may be
 * null.
 */
public class ParcelableNameValuePair implements NameValuePair, Parcelable {

    private final String name;
    private final String value;

    public ParcelableNameValuePair(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reached only through CREATOR; the fields are read back name first, matching writeToParcel.
     */
    private ParcelableNameValuePair(final Parcel in) {
        // readString gives back null where writeString wrote null, so null parts survive the trip.
        name = in.readString();
        value = in.readString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        // 0 because the pair holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Written in the same order the Parcel constructor reads: name, then value.
        dest.writeString(name);
        dest.writeString(value);
    }

    /**
     * Android looks up a public static field named CREATOR by reflection, so renaming it breaks
     * unparcelling.
     */
    public static final Parcelable.Creator<ParcelableNameValuePair> CREATOR = new Parcelable.Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(final Parcel in) {
            return new ParcelableNameValuePair(in);
        }

        @Override
        public ParcelableNameValuePair[] newArray(final int size) {
            // Used by Parcel to make typed arrays when a list or array of pairs is read.
            return new ParcelableNameValuePair[size];
        }
    };
}
