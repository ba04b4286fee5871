/*
 * A Parcelable holder for a remote version record: version name, update type, package URL and
 * size, change log and md5 string. writeToParcel and the Parcel constructor handle the fields in
 * the same fixed order, and the two must change together.
 */
package com.hikvision.videoboxtools.util;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteVersion implements Parcelable {
    // latestVersionName, updateType,apkUrl, apkSize, changLog
    private String latestVersionName;

    /**
     * Stays -1 until set.
     */
    private int updateType = -1;

    private String apkUrl;

    private long apkSize;

    private String changLog;

    private String md5;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getLatestVersionName() {
        return latestVersionName;
    }

    public void setLatestVersionName(String latestVersionName) {
        this.latestVersionName = latestVersionName;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public String getChangLog() {
        return changLog;
    }

    public void setChangLog(String changLog) {
        this.changLog = changLog;
    }

    public RemoteVersion() {
        // nothing to do
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (String, int, String, long, String, String) must match the reads in the
        // Parcel constructor. A field added to one side must be added at the same position in the
        // other, or every later value is read wrongly.
        dest.writeString(this.latestVersionName);
        dest.writeInt(this.updateType);
        dest.writeString(this.apkUrl);
        dest.writeLong(this.apkSize);
        dest.writeString(this.changLog);
        dest.writeString(this.md5);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel. newArray only allocates
     * a typed array of nulls.
     */
    public static final Parcelable.Creator<RemoteVersion> CREATOR = new Creator<RemoteVersion>() {
        public RemoteVersion createFromParcel(Parcel source) {
            return new RemoteVersion(source);
        }

        public RemoteVersion[] newArray(int size) {
            return new RemoteVersion[size];
        }
    };

    /**
     * CREATOR uses this to read the fields back in the order they were written.
     */
    protected RemoteVersion(Parcel in) {
        this.latestVersionName = in.readString();
        this.updateType = in.readInt();
        this.apkUrl = in.readString();
        this.apkSize = in.readLong();
        this.changLog = in.readString();
        this.md5 = in.readString();
    }

}
