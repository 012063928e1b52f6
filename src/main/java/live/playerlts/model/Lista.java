/*
 * A mutable, parcelable list record. isProtected and isCleared are derived from id and url.
 * description starts equal to url, and only id, name, url and isDefault travel through a Parcel.
 */
package live.playerlts.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An M3U list. Id "0" is the main list, which cannot be deleted; a list without a URL is cleared.
 */
public final class Lista implements Parcelable {
    public String id;
    public String name;
    public String url;
    public String description;
    public boolean isDefault;

    public Lista(String id, String name, String url, boolean isDefault) {
        this.id = id;
        this.name = name;
        this.url = url;
        // description is not written to the Parcel; createFromParcel gets it back from url through
        // this constructor.
        this.description = url;
        this.isDefault = isDefault;
    }

    /**
     * Compares text, so only the exact id "0" is protected.
     */
    public boolean isProtected() {
        return id.equals("0");
    }

    public boolean isCleared() {
        // Both a null and an empty url count as cleared.
        return url == null || url.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        // A boolean is stored as int 1 or 0 and read back by comparing with 1.
        dest.writeInt(isDefault ? 1 : 0);
    }

    public static final Creator<Lista> CREATOR = new Creator<Lista>() {
        public Lista createFromParcel(Parcel in) {
            return new Lista(in.readString(), in.readString(), in.readString(), in.readInt() == 1);
        }

        public Lista[] newArray(int size) {
            return new Lista[size];
        }
    };
}
