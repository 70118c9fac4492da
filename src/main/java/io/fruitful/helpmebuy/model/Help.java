/*
 * Maps the Parse class Help, which links a helper to a want and its wanter. It stores their ids,
 * both display names, the want's title and description, status codes, blocked, suspended and rated
 * flags, and an unread counter for each side. Alongside the stored keys it carries display fields,
 * such as avatar, last message, unread count, rating value and order, that live only on the
 * instance. writeToParcel and CREATOR move a subset of both kinds across Android component
 * boundaries and must list them in the same order. getQuery opens a query on this class.
 */
package io.fruitful.helpmebuy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

@ParseClassName("Help")
public class Help extends ParseObject implements Parcelable {

    /**
     * Used by CREATOR, and needed by the Parse SDK to build instances from query results.
     */
    public Help() {
    }

    /**
     * Builds an unsaved Help by passing each argument to its setter, so status lands in the key
     * status and isRated in the key rated. The per-side unread counters and the display fields are
     * left unset.
     */
    public Help(String helperId, String wantId, String wanterId, String wanterDisplayName, String helperDisplayName, String wantTitle, int status, boolean isBlocked, boolean isSuspended, int preRefundStatus, boolean isRated, String wantDescription) {
        setHelperId(helperId);
        setWantId(wantId);
        setWanterId(wanterId);
        setWanterDisplayName(wanterDisplayName);
        setHelperDisplayName(helperDisplayName);
        setWantTitle(wantTitle);
        setHelpStatus(status);
        setBlocked(isBlocked);
        setSuspended(isSuspended);
        setPreRefundStatus(preRefundStatus);
        setRated(isRated);
        setWantDescription(wantDescription);
    }

    // local display fields, not stored in Parse
    private String avatar;
    private String imageWant;
    /**
     * Starts at 0 and is separate from the stored per-side counters further down.
     */
    private int countMessageUnread = 0;
    private String lastMessage;
    private Date timeLastMessage;
    private int mValueRate;
    private String senderName;
    private int order;

    /**
     * mValueRate is a display-only int, independent of the stored rated flag.
     */
    public int getValueRate() {
        return mValueRate;
    }

    public void setValueRate(int rate) {
        this.mValueRate = rate;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getImageWant() {
        return imageWant;
    }

    public void setImageWant(String imageWant) {
        this.imageWant = imageWant;
    }

    public int getCountMessageUnread() {
        return countMessageUnread;
    }

    public void setCountMessageUnread(int countMessageUnread) {
        this.countMessageUnread = countMessageUnread;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getHelperId() {
        return getString("helperId");
    }

    public void setHelperId(String value) {
        put("helperId", value);
    }

    public String getWantId() {
        return getString("wantId");
    }

    public void setWantId(String value) {
        put("wantId", value);
    }

    public String getWanterId() {
        return getString("wanterId");
    }

    public void setWanterId(String value) {
        put("wanterId", value);
    }

    public String getWanterDisplayName() {
        return getString("wanterDisplayName");
    }

    public void setWanterDisplayName(String value) {
        put("wanterDisplayName", value);
    }

    public String getHelperDisplayName() {
        return getString("helperDisplayName");
    }

    public void setHelperDisplayName(String value) {
        put("helperDisplayName", value);
    }

    public String getWantTitle() {
        return getString("wantTitle");
    }

    public void setWantTitle(String value) {
        put("wantTitle", value);
    }

    public int getPreRefundStatus() {
        return getInt("preRefundStatus");
    }

    public void setPreRefundStatus(int value) {
        put("preRefundStatus", value);
    }

    /**
     * The getter and setter use the key status, not helpStatus.
     */
    public int getHelpStatus() {
        return getInt("status");
    }

    public void setHelpStatus(int value) {
        put("status", value);
    }

    public boolean isSuspended() { return getBoolean("isSuspended"); }

    public void setSuspended(boolean suspended) {
        put("isSuspended", suspended);
    }

    public void setRated(boolean isRated) {
        put("rated", isRated);
    }

    public boolean isRated() {
        return getBoolean("rated");
    }

    public boolean isBlocked() {
        return getBoolean("isBlocked");
    }

    public void setBlocked(boolean blocked) {
        put("isBlocked", blocked);
    }

    public static ParseQuery<Help> getQuery() {
        return ParseQuery.getQuery(Help.class);
    }

    public void setWantDescription(String value) {
        put("wantDescription", value);
    }

    public String getWantDescription() {
        return getString("wantDescription");
    }

    /**
     * Returns 0 when the key is absent, for example on a Help built by the full constructor, which
     * never sets it.
     */
    public int getNumberUnreadMessageHelper() {
        return has("numberOfUnreadMessageOfHelper") ? getInt("numberOfUnreadMessageOfHelper") : 0;
    }

    public void setNumberUnreadMessageHelper(int numberMessage) {
        put("numberOfUnreadMessageOfHelper", numberMessage);
    }

    /**
     * Falls back to 0 in the same way as the helper counter, here for the wanter side.
     */
    public int getNumberUnreadMessageWanter() {
        return has("numberOfUnreadMessageOfWanter") ? getInt("numberOfUnreadMessageOfWanter") : 0;
    }

    public void setNumberUnreadMessageWanter(int numberMessage) {
        put("numberOfUnreadMessageOfWanter", numberMessage);
    }

    //IMPLEMENT parcelable
    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order is object id, avatar, unread count, last message, five ids and names, title
        // and status, then three flag bytes and the helper unread count. CREATOR reads in the same
        // sequence, and any mismatch would shift every later value.
        parcel.writeString(getObjectId());
        parcel.writeString(getAvatar());
        parcel.writeInt(getCountMessageUnread());
        parcel.writeString(getLastMessage());
        parcel.writeString(getHelperId());
        parcel.writeString(getWantId());
        parcel.writeString(getWanterId());
        parcel.writeString(getWanterDisplayName());
        parcel.writeString(getHelperDisplayName());
        parcel.writeString(getWantTitle());
        parcel.writeInt(getHelpStatus());
        // Each boolean travels as one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        parcel.writeByte((byte)(isSuspended() ? 1 : 0));
        parcel.writeByte((byte)(isRated() ? 1 : 0));
        parcel.writeByte((byte)(isBlocked() ? 1 : 0));
        parcel.writeInt(getNumberUnreadMessageHelper());
    }

    public static final Parcelable.Creator<Help> CREATOR
            = new Parcelable.Creator<Help>() {

        @Override
        public Help createFromParcel(Parcel source) {
            // The copy is a new instance holding the parceled values. Its object id is set so it
            // points at the same server row.
            Help help = new Help();
            help.setObjectId(source.readString());
            help.setAvatar(source.readString());
            help.setCountMessageUnread(source.readInt());
            help.setLastMessage(source.readString());
            help.setHelperId(source.readString());
            help.setWantId(source.readString());
            help.setWanterId(source.readString());
            help.setWanterDisplayName(source.readString());
            help.setHelperDisplayName(source.readString());
            help.setWantTitle(source.readString());
            help.setHelpStatus(source.readInt());
            help.setSuspended(source.readByte() != 0);
            help.setRated(source.readByte() != 0);
            help.setBlocked(source.readByte() != 0);
            help.setNumberUnreadMessageHelper(source.readInt());
            return help;
        }

        @Override
        public Help[] newArray(int size) {
            return new Help[size];
        }
    };

    /**
     * Held only on the instance, like the other display fields.
     */
    public Date getTimeLastMessage() {
        return timeLastMessage;
    }

    public void setTimeLastMessage(Date timeLastMessage) {
        this.timeLastMessage = timeLastMessage;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    /**
     * A plain int used for ordering on the instance; it starts at 0 and is never saved.
     */
    public int getOrder() {
        return this.order;
    }
    public void setOrder(int order) {this.order = order;}
}
