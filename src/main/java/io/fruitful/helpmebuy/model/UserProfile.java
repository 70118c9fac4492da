/*
 * Maps one user's profile onto Parse keys, with each accessor reading or writing a single key. The
 * Parcelable methods write the object id, then each PARCEL_KEYS entry in array order, then the
 * picture URL string. CREATOR reads them back in the same order into a new, unfetched UserProfile.
 * Because both directions loop over PARCEL_KEYS, adding or reordering a key changes the write and
 * the read together, while keys outside the array are not carried.
 */
package io.fruitful.helpmebuy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Stored in the Parse class "UserProfile", one per user (userId = the ParseUser's object id).
 * The picture URL string is held only in this object. A parcelled copy carries the object id,
 * the text fields and that URL, not the ParseFile.
 */
@ParseClassName("UserProfile")
public class UserProfile extends ParseObject implements Parcelable {
    /**
     * Not a Parse field, so saving or fetching never sets it; only setProfilePictureString and
     * parcelling do.
     */
    private String mProfilePictureString;
    /**
     * Like the other string getters, this returns null when the key was never set or fetched.
     */
    public String getUserId() {return getString("userId");}
    public void setUserId(String value) { put("userId", value); }
    public String getDisplayName() {return getString("displayName");}
    public void setDisplayName(String value) { put("displayName", value); }
    public String getFirstName() {return getString("firstName");}
    public void setFirstName(String value) { put("firstName", value); }
    public String getLastName() {return getString("lastName");}
    public void setLastName(String value) { put("lastName", value); }
    public String getEmailAddress() {return getString("emailAddress");}
    public void setEmailAddress(String value) { put("emailAddress", value); }
    public String getReceivingEmail() {return getString("receivingEmail");}
    public void setReceivingEmail(String value) { put("receivingEmail", value); }
    public String getPhoneNumber() {return getString("phoneNumber");}
    public void setPhoneNumber(String value) { put("phoneNumber", value); }
    public String getHomeCountry() {return getString("homeCountry");}
    public void setHomeCountry(String value) { put("homeCountry", value); }
    public String getAboutMe() {return getString("aboutMe");}
    public void setAboutMe(String value) { put("aboutMe", value); }
    public String getContactInfo() {return getString("contactInfo");}
    public void setContactInfo(String value) { put("contactInfo", value); }
    /**
     * A setter only; "description" is not among PARCEL_KEYS, so a parcelled copy does not carry
     * it.
     */
    public void setDescription(String value) { put("description", value); }
    public String getFacebookLink() {return getString("facebookLink");}
    public void setFacebookLink(String value) { put("facebookLink", value); }
    public String getLinkedinLink() {return getString("linkedinLink");}
    public void setLinkedinLink(String value) { put("linkedinLink", value); }
    public String getWebsiteLink() {return getString("websiteLink");}
    public void setWebsiteLink(String value) { put("websiteLink", value); }
    /**
     * This file is not carried in a parcelled copy; only the separate URL string is.
     */
    public ParseFile getProfilePicture() {return getParseFile("profilePicture");}
    public void setProfilePicture(ParseFile file) { put("profilePicture", file); }

    public String getProfilePictureString() {return mProfilePictureString;}
    public void setProfilePictureString(String url) { mProfilePictureString = url; }

    public static ParseQuery<UserProfile> getQuery() {
        return ParseQuery.getQuery(UserProfile.class);
    }

    // The text fields a parcelled copy carries.
    private static final String[] PARCEL_KEYS = {"userId", "displayName", "firstName", "lastName",
            "emailAddress", "receivingEmail", "phoneNumber", "homeCountry", "aboutMe", "contactInfo",
            "facebookLink", "linkedinLink", "websiteLink"};

    /**
     * Returns 0 because the parcel holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The object id comes first, and createFromParcel reads it first; the two methods must
        // keep the same order.
        parcel.writeString(getObjectId());
        for (String key : PARCEL_KEYS) {
            // An absent key is written as null, which keeps every later value in its place.
            parcel.writeString(getString(key));
        }
        parcel.writeString(mProfilePictureString);
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            // A fresh object given the original's object id. It holds only the parcelled fields
            // until it is fetched.
            UserProfile profile = new UserProfile();
            profile.setObjectId(source.readString());
            for (String key : PARCEL_KEYS) {
                String value = source.readString();
                // Skipping null keeps a key that was absent in the original absent in the copy,
                // rather than putting a null value.
                if (value != null) {
                    profile.put(key, value);
                }
            }
            // Read last, to match its position in writeToParcel.
            profile.setProfilePictureString(source.readString());
            return profile;
        }

        @Override
        public UserProfile[] newArray(int size) {
            // Required by Parcelable for typed arrays; the slots start as null.
            return new UserProfile[size];
        }
    };
}
