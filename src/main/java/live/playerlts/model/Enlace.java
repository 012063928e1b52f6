/*
 * The three strings are written and read in the same order (url, quality, language). Any change to
 * writeToParcel must be mirrored in createFromParcel, or the fields would come back swapped.
 */
package live.playerlts.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A movie link: its address, quality and language.
 */
public final class Enlace implements Parcelable {
    public final String url;
    public final String quality;
    public final String language;

    public Enlace(String url, String quality, String language) {
        this.url = url;
        this.quality = quality;
        this.language = language;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(quality);
        dest.writeString(language);
    }

    public static final Creator<Enlace> CREATOR = new Creator<Enlace>() {
        public Enlace createFromParcel(Parcel in) {
            return new Enlace(in.readString(), in.readString(), in.readString());
        }

        public Enlace[] newArray(int size) {
            return new Enlace[size];
        }
    };
}
