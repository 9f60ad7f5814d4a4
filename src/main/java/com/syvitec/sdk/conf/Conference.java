/*
 * Holds one conference record on top of the call-log base entity and moves it between Android
 * components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, with enums as ordinals and booleans as single bytes. The time helpers
 * turn the millisecond strings in the inherited mStartTime and in mEndTime into Dates and cache
 * the last Date in mDate and its day string in mSection, which getSection and getTime then read.
 */
package com.syvitec.sdk.conf;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.conf.type.ConfFinishStatus;
import com.syvitec.sdk.conf.type.ConfNotifyEvent;
import com.syvitec.sdk.conf.type.ConfStatus;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.conf.type.MediaType;
import com.syvitec.sdk.conf.type.NotifyMethod;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.gzbId.GzbId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Conference extends BaseCallLogEntity implements Parcelable {

    /**
     * Rebuilds instances through the protected Parcel constructor; newArray only allocates an
     * array of nulls.
     */
    public static final Creator<Conference> CREATOR = new Creator<Conference>() {
        @Override
        public Conference createFromParcel(Parcel in) {
            return new Conference(in);
        }

        @Override
        public Conference[] newArray(int size) {
            return new Conference[size];
        }
    };
    private String mConfTitle;
    private String mConfId;
    /**
     * Both serial strings start as empty strings, not null, so an unset instance parcels and
     * prints them as empty.
     */
    private String mConfSN = "";
    private String mLocalConfSN = "";
    private GzbId mChairManUserId;
    private String mChairManNum;
    private String mConfMembers;
    private String mStartNowTime;
    private long mStartTimeUTC;
    private String mEndTime;
    /**
     * Last Date made by getStartTimeStamp or getEndTimeStamp; getTime formats it, so it is null
     * until one of those, or getSection, has run.
     */
    private Date mDate;
    /**
     * Cached yyyy-MM-dd string, overwritten by each timestamp call and filled lazily from the
     * start time by getSection.
     */
    private String mSection;
    private String mAvatarId = "";
    private ConfType mConfType = ConfType.IMMEDIATELY;
    private String mCallType = "0";
    private MediaType mMediaType = MediaType.AUDIO;
    private NotifyMethod mNotify = NotifyMethod.NOT_NOTIFY;// 通知选项
    private ConfNotifyEvent mNotifyEvent = ConfNotifyEvent.UNKNOWN;
    private ConfStatus mStatus = ConfStatus.UNKNOWN; // 会议的状态
    private ConfFinishStatus mFinishStatus = ConfFinishStatus.UNKNOWN; // 会议是如何结束的
    private boolean isChairManActive = false; // 主持人是否活跃
    private boolean isRecord = false; // 是否录像
    private boolean isTop = false;
    private long mDuration;
    private String mActivePassword;
    private int mEncrypt;
    private String mPassword;
    private String mChatRoomId;
    private String mConfWireNumber;
    private String mChairManName;
    private String mOnlineState;

    /**
     * Stays -1 until a version is set or read from a parcel.
     */
    private int mVersion = -1;

    /**
     * Set only by the int constructor, with a getter and no setter; it is not parcelled, so a copy
     * rebuilt from a Parcel reads 0.
     */
    private int mConfDataType;

    private List<ConfMemberInfo> mMemberList = new ArrayList<ConfMemberInfo>();

    public Conference() {

    }

    public Conference(int dataType) {
        this.mConfDataType = dataType;
    }

    /**
     * Any change to this read order must be mirrored in writeToParcel, or every later field is
     * read from the wrong position. Enums come back by ordinal, so reordering an enum's constants
     * changes which value a stored ordinal maps to. isTop, mDate and mConfDataType are not read
     * and keep their defaults.
     */
    protected Conference(Parcel in) {
        mConfTitle = in.readString();
        mConfId = in.readString();
        mConfSN = in.readString();
        mLocalConfSN = in.readString();
        mChairManUserId = in.readParcelable(GzbId.class.getClassLoader());
        mChairManNum = in.readString();
        mConfMembers = in.readString();
        // mStartTime is not declared here; it comes from the superclass but is carried in this
        // class's parcel layout.
        mStartTime = in.readString();
        mStartNowTime = in.readString();
        mStartTimeUTC = in.readLong();
        mEndTime = in.readString();
        mSection = in.readString();
        mAvatarId = in.readString();
        mConfType = ConfType.values()[in.readInt()];
        mCallType = in.readString();
        mMediaType = MediaType.values()[in.readInt()];
        mNotify = NotifyMethod.values()[in.readInt()];
        mNotifyEvent = ConfNotifyEvent.values()[in.readInt()];
        mStatus = ConfStatus.values()[in.readInt()];
        mFinishStatus = ConfFinishStatus.values()[in.readInt()];
        isChairManActive = in.readByte() != 0;
        isRecord = in.readByte() != 0;
        mDuration = in.readLong();
        mActivePassword = in.readString();
        mEncrypt = in.readInt();
        mPassword = in.readString();
        mChatRoomId = in.readString();
        mConfWireNumber = in.readString();
        mChairManName = in.readString();
        mOnlineState = in.readString();
        mVersion = in.readInt();
        // createTypedArrayList returns null when a null list was written, which addConfMember
        // later allows for.
        mMemberList = in.createTypedArrayList(ConfMemberInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each enum field must be non-null here, since calling ordinal() on null throws
     * NullPointerException.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConfTitle);
        dest.writeString(mConfId);
        dest.writeString(mConfSN);
        dest.writeString(mLocalConfSN);
        dest.writeParcelable(mChairManUserId, flags);
        dest.writeString(mChairManNum);
        dest.writeString(mConfMembers);
        dest.writeString(mStartTime);
        dest.writeString(mStartNowTime);
        dest.writeLong(mStartTimeUTC);
        dest.writeString(mEndTime);
        dest.writeString(mSection);
        dest.writeString(mAvatarId);
        dest.writeInt(mConfType.ordinal());
        dest.writeString(mCallType);
        dest.writeInt(mMediaType.ordinal());
        dest.writeInt(mNotify.ordinal());
        dest.writeInt(mNotifyEvent.ordinal());
        dest.writeInt(mStatus.ordinal());
        dest.writeInt(mFinishStatus.ordinal());
        dest.writeByte((byte) (isChairManActive ? 1 : 0));
        dest.writeByte((byte) (isRecord ? 1 : 0));
        dest.writeLong(mDuration);
        dest.writeString(mActivePassword);
        dest.writeInt(mEncrypt);
        dest.writeString(mPassword);
        dest.writeString(mChatRoomId);
        dest.writeString(mConfWireNumber);
        dest.writeString(mChairManName);
        dest.writeString(mOnlineState);
        dest.writeInt(mVersion);
        dest.writeTypedList(mMemberList);
    }

    public String getConfTitle() {
        return mConfTitle;
    }

    public void setConfTitle(String mConfTitle) {
        this.mConfTitle = mConfTitle;
    }

    public String getConfId() {
        return mConfId;
    }

    public void setConfId(String mConfId) {
        this.mConfId = mConfId;
    }

    public String getConfSN() {
        return mConfSN;
    }

    public void setConfSN(String mConfSN) {
        this.mConfSN = mConfSN;
    }

    @Deprecated
    public String getLocalConfSN() {
        return mLocalConfSN;
    }

    @Deprecated
    public void setLocalConfSN(String mLocalConfSN) {
        this.mLocalConfSN = mLocalConfSN;
    }

    public GzbId getChairManUserId() {
        return mChairManUserId;
    }

    public void setChairManUserId(GzbId mChairManUserId) {
        this.mChairManUserId = mChairManUserId;
    }

    public String getChairManNum() {
        return mChairManNum;
    }

    public void setChairManNum(String mChairManNum) {
        this.mChairManNum = mChairManNum;
    }

    public String getConfMembers() {
        return mConfMembers;
    }

    public void setConfMembers(String mConfMembers) {
        this.mConfMembers = mConfMembers;
    }

    @Deprecated
    public String getStartNowTime() {
        return mStartNowTime;
    }

    @Deprecated
    public void setStartNowTime(String mStartNowTime) {
        this.mStartNowTime = mStartNowTime;
    }

    public long getStartTimeUTC() {
        return mStartTimeUTC;
    }

    public void setStartTimeUTC(long mStartTimeUTC) {
        this.mStartTimeUTC = mStartTimeUTC;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String mEndTime) {
        this.mEndTime = mEndTime;
    }

    /**
     * Parses the inherited mStartTime as epoch milliseconds, stores the Date in mDate and builds
     * mSection from the formatted text: characters 0–4, 5–7 and 8–10 of the yyyy-MM-dd HH:mm:ss.S
     * output are year, month and day, joined with dashes. A null or non-numeric mStartTime makes
     * Long.parseLong throw NumberFormatException. The format uses the device's default time zone,
     * so the same instant can give a different day on another device.
     */
    public Date getStartTimeStamp() {
        SimpleDateFormat oldFmt = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.S"
        );
        mDate = new Date(Long.parseLong(mStartTime));
        String tempData = oldFmt.format(mDate);
        mSection = tempData.substring(0, 4) + "-" + tempData.substring(5, 7)
                + "-" + tempData.substring(8, 10);
        return mDate;
    }

    /**
     * Works like getStartTimeStamp but reads mEndTime, so it overwrites mDate and mSection; called
     * after getStartTimeStamp, it leaves getSection and getTime reporting the end time.
     */
    public Date getEndTimeStamp() {
        SimpleDateFormat oldFmt = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.S"
        );
        mDate = new Date(Long.parseLong(mEndTime));
        String tempData = oldFmt.format(mDate);
        mSection = tempData.substring(0, 4) + "-" + tempData.substring(5, 7)
                + "-" + tempData.substring(8, 10);
        return mDate;
    }

    /**
     * Computes the section only on first use; once either timestamp method has set mSection it is
     * returned unchanged, even if mStartTime changes later.
     */
    public String getSection() {
        if (mSection == null) {
            mDate = getStartTimeStamp();
        }
        return mSection;
    }

    /**
     * Keeps characters 11–13 and 14–16 of the formatted mDate, the hour and minute; text ending in
     * " 09:05:30.0" yields "09:05". mDate must already be set by getSection or a timestamp method.
     */
    public String getTime() {
        SimpleDateFormat o = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.S"
        );
        String tempData = o.format(mDate);
        return tempData.substring(11, 13) + ":" + tempData.substring(14, 16);
    }

    /**
     * Returns the current moment moved by type days through GregorianCalendar.add, so 0 is now, 1
     * the same clock time tomorrow and -1 yesterday, with month and year rollover done by the
     * calendar.
     */
    public Date getWeekday(int type) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DAY_OF_MONTH, type);
        Date d = gc.getTime();
        DateFormat df = DateFormat.getDateInstance();
        df.format(d);
        return d;
    }

    public String getAvatarId() {
        return mAvatarId;
    }

    public void setAvatarId(String mAvatarId) {
        this.mAvatarId = mAvatarId;
    }

    public ConfType getConfType() {
        return mConfType;
    }

    public void setConfType(ConfType mConfType) {
        this.mConfType = mConfType;
    }

    public String getCallType() {
        return mCallType;
    }

    @Deprecated
    public void setCallType(String mCallType) {
        this.mCallType = mCallType;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public void setMediaType(MediaType mMediaType) {
        this.mMediaType = mMediaType;
    }

    public NotifyMethod getNotify() {
        return mNotify;
    }

    public void setNotify(NotifyMethod mNotify) {
        this.mNotify = mNotify;
    }

    public ConfNotifyEvent getNotifyEvent() {
        return mNotifyEvent;
    }

    public void setNotifyEvent(ConfNotifyEvent mNotifyEvent) {
        this.mNotifyEvent = mNotifyEvent;
    }

    public ConfStatus getStatus() {
        return mStatus;
    }

    public void setStatus(ConfStatus mStatus) {
        this.mStatus = mStatus;
    }

    public ConfFinishStatus getFinishStatus() {
        return mFinishStatus;
    }

    public void setFinishStatus(ConfFinishStatus mFinishStatus) {
        this.mFinishStatus = mFinishStatus;
    }

    public boolean isChairManActive() {
        return isChairManActive;
    }

    public void setChairManActive(boolean chairManActive) {
        isChairManActive = chairManActive;
    }

    public boolean isRecord() {
        return isRecord;
    }

    public void setRecord(boolean record) {
        isRecord = record;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public String getActivePassword() {
        return mActivePassword;
    }

    public void setActivePassword(String mActivePassword) {
        this.mActivePassword = mActivePassword;
    }

    public int getEncrypt() {
        return mEncrypt;
    }

    public void setEncrypt(int mEncrypt) {
        this.mEncrypt = mEncrypt;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public String getChatRoomId() {
        return mChatRoomId;
    }

    public void setChatRoomId(String mChatRoomId) {
        this.mChatRoomId = mChatRoomId;
    }

    public String getConfWireNumber() {
        return mConfWireNumber;
    }

    public void setConfWireNumber(String mConfWireNumber) {
        this.mConfWireNumber = mConfWireNumber;
    }

    public String getChairManName() {
        return mChairManName;
    }

    public void setChairManName(String chairManName) {
        mChairManName = chairManName;
    }

    public String getOnlineState() {
        return mOnlineState;
    }

    public void setOnlineState(String onlineState) {
        mOnlineState = onlineState;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public int getConfDataType() {
        return mConfDataType;
    }

    /**
     * Returns the field itself, so a caller's changes alter this conference and what gets
     * parcelled.
     */
    public List<ConfMemberInfo> getConfMemberList() {
        return mMemberList;
    }

    public void setMemberList(List<ConfMemberInfo> memberList) {
        this.mMemberList = memberList;
    }

    /**
     * Recreates the list when it is null, as after setMemberList(null) or reading a parcel that
     * held a null list.
     */
    public void addConfMember(ConfMemberInfo member) {
        if (mMemberList == null) {
            mMemberList = new ArrayList<ConfMemberInfo>();
        }
        mMemberList.add(member);
    }

    /**
     * Prints most fields, with mDate and mSection as last cached; mActivePassword, mEncrypt and
     * mPassword are left out.
     */
    @Override
    public String toString() {
        return "Conference{" +
                "mConfDataType=" + mConfDataType +
                ", mConfTitle='" + mConfTitle + '\'' +
                ", mConfId='" + mConfId + '\'' +
                ", mConfSN='" + mConfSN + '\'' +
                ", mLocalConfSN='" + mLocalConfSN + '\'' +
                ", mChairManUserId=" + mChairManUserId +
                ", mChairManNum='" + mChairManNum + '\'' +
                ", mConfMembers='" + mConfMembers + '\'' +
                ", mStartNowTime='" + mStartNowTime + '\'' +
                ", mStartTimeUTC=" + mStartTimeUTC +
                ", mEndTime='" + mEndTime + '\'' +
                ", mDate=" + mDate +
                ", mSection='" + mSection + '\'' +
                ", mAvatarId='" + mAvatarId + '\'' +
                ", mConfType=" + mConfType +
                ", mCallType='" + mCallType + '\'' +
                ", mMediaType=" + mMediaType +
                ", mNotify=" + mNotify +
                ", mNotifyEvent=" + mNotifyEvent +
                ", mStatus=" + mStatus +
                ", mFinishStatus=" + mFinishStatus +
                ", isChairManActive=" + isChairManActive +
                ", isRecord=" + isRecord +
                ", isTop=" + isTop +
                ", mDuration=" + mDuration +
                ", mChatRoomId='" + mChatRoomId + '\'' +
                ", mConfWireNumber='" + mConfWireNumber + '\'' +
                ", mChairManName='" + mChairManName + '\'' +
                ", mOnlineState='" + mOnlineState + '\'' +
                ", mVersion=" + mVersion +
                ", mMemberList=" + mMemberList +
                '}';
    }
}
