/*
 * Carries a page URL and its advLoad flag between activities as a Parcelable. writeToParcel and
 * the Parcel constructor must use the same order, url and then advLoad, or the values are read
 * back mixed up.
 */
package cn.calsaza.uikit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The page an activity opens. advLoad marks a page opened on top of home rather than home itself.
 */
public class LoadUrl implements Parcelable {

    private final String url;
    private final boolean advLoad;

    public LoadUrl(String url, boolean advLoad) {
        this.url = url;
        this.advLoad = advLoad;
    }

    protected LoadUrl(Parcel in) {
        url = in.readString();
        advLoad = in.readByte() != 0;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAdvLoad() {
        return advLoad;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        // The boolean travels as a byte, 1 or 0, and the reader takes any non-zero byte as true.
        dest.writeByte((byte) (advLoad ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero because nothing in this object is a file descriptor.
        return 0;
    }

    public static final Creator<LoadUrl> CREATOR = new Creator<LoadUrl>() {
        @Override
        public LoadUrl createFromParcel(Parcel in) {
            return new LoadUrl(in);
        }

        @Override
        public LoadUrl[] newArray(int size) {
            return new LoadUrl[size];
        }
    };
}
