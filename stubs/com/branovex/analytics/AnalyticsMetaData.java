// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Metadata of the played asset, handed to the analytics sessions. Extra data of each analytics
 * plug-in goes into {@link #extra}.
 */
public class AnalyticsMetaData implements Parcelable {
    public boolean live;
    public String assetId;
    public String viewerId;
    public int durationSeconds;
    public Bundle extra = new Bundle();

    public AnalyticsMetaData(boolean live, String assetId) {
        this.live = live;
        this.assetId = assetId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(live ? 1 : 0);
        out.writeString(assetId);
        out.writeString(viewerId);
        out.writeInt(durationSeconds);
        out.writeBundle(extra);
    }

    public static final Creator<AnalyticsMetaData> CREATOR = new Creator<AnalyticsMetaData>() {
        @Override
        public AnalyticsMetaData createFromParcel(Parcel in) {
            AnalyticsMetaData metaData = new AnalyticsMetaData(in.readInt() == 1, in.readString());
            metaData.viewerId = in.readString();
            metaData.durationSeconds = in.readInt();
            metaData.extra = in.readBundle(AnalyticsMetaData.class.getClassLoader());
            return metaData;
        }

        @Override
        public AnalyticsMetaData[] newArray(int size) {
            return new AnalyticsMetaData[size];
        }
    };
}
