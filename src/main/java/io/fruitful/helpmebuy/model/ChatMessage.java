/*
 * Maps the Parse class ChatMessage: a message from a sender to a receiver within one help, with
 * content, a read flag, status, type, a sub-record value and an optional media file. Persisted
 * values go through the ParseObject key store. Title, translation, media photo, alert, send time,
 * the user marker and the sender photo are plain Java fields kept only on this instance. The full
 * constructor fills every persisted key through the setters, and getQuery opens a query on this
 * class.
 */
package io.fruitful.helpmebuy.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("ChatMessage")
public class ChatMessage extends ParseObject {
    /**
     * Message kind codes stored in messageType, running from 0 to 4 with no gaps.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_STATUS = 3;
    public static final int TYPE_PRIVATE = 4;

    /**
     * Status codes stored in newStatus; 4 is not used, so the values jump from 3 to 5.
     */
    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_UNSEND = 1;
    public static final int STATUS_SEND = 2;
    public static final int STATUS_SEND_FAILED = 3;
    public static final int STATUS_WAITING = 5;
    public static final int STATUS_OFFERED = 6;
    public static final int STATUS_SEND_RECEIVED = 7;
    public static final int STATUS_SEND_DISPLAYED = 8;

    public static final int ENCRYPTION_NONE = 0;
    public static final int ENCRYPTION_PGP = 1;
    public static final int ENCRYPTION_OTR = 2;
    public static final int ENCRYPTION_DECRYPTED = 3;
    public static final int ENCRYPTION_DECRYPTION_FAILED = 4;

    /**
     * These fields are never passed to put, so they are not saved with the object. Strings start
     * as null and mMessageUser as 0 on every instance Parse builds.
     */
    private String mTitle;
    private String mContentTranslated;
    private String mMediaPhoto;
    private String mAlert;
    private String mTimeSend;
    private int mMessageUser;
    private String mSenderPhoto;

    public String getContentTranslated() {
        return mContentTranslated;
    }

    public void setContentTranslated(String value) {
        this.mContentTranslated = value;
    }

    public String getMediaPhoto() {
        return mMediaPhoto;
    }

    public void setMediaPhoto(String value) {
        this.mMediaPhoto = value;
    }

    public String getAlert() {
        return mAlert;
    }

    public void setAlert(String value) {
        this.mAlert = value;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String value) {
        this.mTitle = value;
    }

    public String getTimeSend() {
        return mTimeSend;
    }

    public void setTimeSend(String value) {
        this.mTimeSend = value;
    }

    public int getMessageUser() {
        return mMessageUser;
    }

    public void setMessageUser(int value) {
        this.mMessageUser = value;
    }

    public String getSenderPhoto() {
        return mSenderPhoto;
    }

    public void setSenderPhoto(String value) {
        this.mSenderPhoto = value;
    }


    public String getSenderId() { return getString("senderId"); }
    public void setSenderId(String senderId) { put("senderId", senderId); }

    public String getSenderName() { return getString("senderName"); }
    public void setSenderName(String senderName) { put("senderName", senderName); }

    public String getReceiverId() {
        return getString("receiverId");
    }
    public void setReceiverId(String receiverId) {
        put("receiverId", receiverId);
    }

    public String getContent() {
        return getString("content");
    }
    public void setContent(String content) {
        put("content", content);
    }

    public boolean getIsRead() {
        return getBoolean("isRead");
    }
    public void setIsRead(boolean isRead) {
        put("isRead", isRead);
    }

    public String getHelpId() {
        return getString("helpId");
    }
    public void setHelpId(String helpId) {
        put("helpId", helpId);
    }

    /**
     * Holds one of the STATUS_ codes above; the setter does not check the range.
     */
    public int getNewStatus() {
        return getInt("newStatus");
    }
    public void setNewStatus(int status) {put("newStatus", status);}

    /**
     * Holds one of the TYPE_ codes, and the full constructor passes msg_type here.
     */
    public int getMessageType() {
        return getInt("messageType");
    }
    public void setMessageType(int type) {put("messageType", type);}

    /**
     * Stores the full constructor's validation_type argument under the key statusSubrecord.
     */
    public int getStatusSubrecord() {
        return getInt("statusSubrecord");
    }
    public void setStatusSubrecord(int value) {put("statusSubrecord", value);}

    public boolean getSenderIsHelper() {
        // defaults to true when the field is missing
        if (!containsKey("senderIsHelper")) return true;
        return getBoolean("senderIsHelper");
    }
    public void setSenderIsHelper(boolean value) {put("senderIsHelper", value);}

    public ParseFile getMedia() { return getParseFile("media"); }
    public void setMedia(ParseFile media) { put("media", media); }

    public static ParseQuery<ChatMessage> getQuery() {
        return ParseQuery.getQuery(ChatMessage.class);
    }

    /**
     * The Parse SDK needs a public no-argument constructor so it can build subclass instances for
     * query results.
     */
    public ChatMessage(){

    }

    /**
     * Builds an unsaved message by passing each argument to its key through the matching setter.
     * For example, msg_type TYPE_IMAGE (1) lands in messageType, and sender_is_helper false makes
     * getSenderIsHelper return false instead of its default.
     */
    public ChatMessage(String senderId, String senderDisplayName, String receiverId, String content, boolean isRead, String helpId, int newStatus, int msg_type, int validation_type, boolean sender_is_helper) {
        setSenderId(senderId);
        setSenderName(senderDisplayName);
        setReceiverId(receiverId);
        setContent(content);
        setIsRead(isRead);
        setHelpId(helpId);
        setNewStatus(newStatus);
        setMessageType(msg_type);
        setStatusSubrecord(validation_type);
        setSenderIsHelper(sender_is_helper);
    }

}
