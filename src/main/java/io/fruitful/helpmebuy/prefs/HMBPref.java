/*
 * Stores user account, profile and app-state values in Android SharedPreferences so they survive
 * restarts. Most typed setters and getters use the file named by PREF_NAME through the pref and
 * editor fields made in the constructor; each setter writes one key and commits at once. The
 * generic key/value methods near the end instead open the PREF_NAME_OTHER file on every call. No
 * getter fails on a missing key: each returns a fixed default, a string resource, or a constant.
 * Some keys are reached through more than one method pair, so a write through one pair is read
 * back by the other.
 */
package io.fruitful.helpmebuy.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.fruitful.helpmebuy.R;

//to hold universal preferences
public class HMBPref {
    /**
     * Name of the main preferences file that pref and editor point at; the generic put/get methods
     * below use PREF_NAME_OTHER instead, so the two sets of keys never mix.
     */
    private static final String PREF_NAME = "HelpMeBuyPref";

    //login data
    public static final String KEY_OBJECT_ID_USER = "objectId";
    public static final String KEY_NAME_USER = "username";
    public static final String KEY_PASSWORD = "keyPasswordUserLogin";
    //register data
    public static final String KEY_DISPLAY_NAME_USER = "displayName";
    public static final String KEY_EMAIL_ADDRESS_USER = "emailAddress";
    /**
     * Written by both setAccountTypeUser and createLoginTypeUser, and read by getAccountTypeUser
     * (default 0) and getLoginTypeUser (default 1). A missing key therefore reads differently
     * depending on which getter is used.
     */
    public static final String KEY_ACCOUNT_TYPE_USER = "accountType";
    /**
     * Written by setProfilePictureUser, createAvatarPathUser and createUserData;
     * getProfilePictureUser and getAvatarPathUser both read this same key.
     */
    public static final String KEY_PROFILE_PICTURE_USER = "profilePicture";
    //profile data
    public static final String KEY_ABOUT_ME_USER = "aboutMe";
    public static final String KEY_FACEBOOK_LINK_USER = "facebookLink";
    public static final String KEY_LINKEDIN_LINK_USER = "linkedinLink";
    public static final String KEY_WEBSITE_LINK_USER = "websiteLink";
    public static final String KEY_HOME_COUNTRY_USER = "homeCountry";
    public static final String KEY_PHONE_NUMBER_USER = "phoneNumber";
    public static final String KEY_RECEIVING_EMAIL_USER = "receivingEmail";
    //max helpers per want of the user
    public static final String KEY_MAX_HELPER_PER_WANT_USER = "maxHelperPerWant";

    public static final String KEY_DATA_CATEGORIES = "dataCategories";
    public static final String KEY_TITLE_ACTIONBAR = "titleActionbar";
    public static final String KEY_CATEGORIES_ID = "categoriesId";
    public static final String KEY_COUNTRY_FILTER = "countryFilter";
    public static final String KEY_FIRST_TIME_INTRO_ID = "firstTimeIntroId";
    public static final String KEY_FILTER_BY = "filterBy";

    /**
     * Holds an int; getLastRecordedVersion returns -1 until createLastRecordedVersion has stored a
     * value.
     */
    public final static String LAST_RECORDED_VERSION_KEY = "last_recorded_app_version";

    public static final String KEY_AUTO_SHARE_FACEBOOK = "autoShareFacebook";
    public static final String KEY_AUTO_SHARE_TWITTER = "autoShareTwitter";
    public static final String KEY_APP_LANGUAGE = "appLanguage";

    //to determine if the app has checked for update
    public static final String KEY_HAS_CHECKED_FOR_UPDATE = "keyHasCheckedForUpdate";

    //the selected tab position
    public static final String KEY_CURRENT_TAB_POSITION = "keyCurrentTabPosition";

    // Default max number of helpers per want
    public static final int MAX_HELPER_PER_WANT_USER_DEFAULT = 10;

    /**
     * Reader for the PREF_NAME file, opened once in the constructor and used by all typed getters.
     */
    SharedPreferences pref;

    /**
     * One editor shared by every typed setter and by remove. A put stays pending until the next
     * commit on this editor, and each setter here commits straight after its own put.
     */
    SharedPreferences.Editor editor;
    /**
     * Holds 0, the same value as Context.MODE_PRIVATE, which the generic methods pass by name.
     */
    int PRIVATE_MODE = 0;

    /**
     * Kept so getters can resolve string-resource defaults and so the generic methods can open the
     * second file.
     */
    Context mContext;

    /**
     * Opens the main file and its editor once, so every later typed call reuses the same pair
     * instead of looking them up again.
     */
    public HMBPref(Context context) {
        this.mContext = context;
        pref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Stores every login, register and profile field as one batch. All puts sit on the shared
     * editor and land together at the single commit at the end, so readers never see half a user
     * record. On Android, passing null for a string removes that key instead of storing it.
     */
    public void createUserData(String objectId, String userName, String password,
                               String emailAddress, String displayName, int accountType, String avatarPath,
                               String aboutMe, String facebookLink, String linkedinLink,
                               String websiteLink, String homeCountry,
                               String phoneNumber, String receivingEmail, int maxHelperPerWant) {
        editor.putString(KEY_OBJECT_ID_USER, objectId);

        editor.putString(KEY_NAME_USER, userName);
        editor.putString(KEY_PASSWORD, password);
        editor.putString(KEY_DISPLAY_NAME_USER, displayName);
        editor.putString(KEY_EMAIL_ADDRESS_USER, emailAddress);
        editor.putInt(KEY_ACCOUNT_TYPE_USER, accountType);
        editor.putString(KEY_PROFILE_PICTURE_USER, avatarPath);
        editor.putString(KEY_ABOUT_ME_USER, aboutMe);

        editor.putString(KEY_FACEBOOK_LINK_USER, facebookLink);
        editor.putString(KEY_LINKEDIN_LINK_USER, linkedinLink);
        editor.putString(KEY_WEBSITE_LINK_USER, websiteLink);
        editor.putString(KEY_HOME_COUNTRY_USER, homeCountry);
        editor.putString(KEY_PHONE_NUMBER_USER, phoneNumber);
        editor.putString(KEY_RECEIVING_EMAIL_USER, receivingEmail);

        //save max helper per want to prepare for creating a new want later
        editor.putInt(KEY_MAX_HELPER_PER_WANT_USER, maxHelperPerWant);

        // Until this commit runs, none of the puts above are stored in the file.
        editor.commit();
    }

    public void createMaxHelperPerWant(int maxHelperPerWant) {
        editor.putInt(KEY_MAX_HELPER_PER_WANT_USER, maxHelperPerWant);
        editor.commit();
    }

    /**
     * Returns the stored limit, or MAX_HELPER_PER_WANT_USER_DEFAULT when nothing is stored; on a
     * fresh install with no user data this yields 10.
     */
    public int getMaxHelperPerWant() {
        return pref.getInt(KEY_MAX_HELPER_PER_WANT_USER, MAX_HELPER_PER_WANT_USER_DEFAULT);
    }

    public void createCurrentTabPosition(int currentTabPos) {
        editor.putInt(KEY_CURRENT_TAB_POSITION, currentTabPos);
        editor.commit();
    }

    /**
     * A result of -1 means no tab position has been stored yet, since valid positions start at 0.
     */
    public int getCurrentTabPosition() {
        return pref.getInt(KEY_CURRENT_TAB_POSITION, -1);
    }

    public void createHasCheckedForUpdate(int hasChecked) {
        editor.putInt(KEY_HAS_CHECKED_FOR_UPDATE, hasChecked);
        editor.commit();
    }

    /**
     * Stored as an int rather than a boolean; -1 means the check has never been recorded.
     */
    public int getHasCheckedForUpdate() {
        return pref.getInt(KEY_HAS_CHECKED_FOR_UPDATE, -1);
    }


    public void createLastRecordedVersion(int lastRecordedVersion) {
        editor.putInt(LAST_RECORDED_VERSION_KEY, lastRecordedVersion);
        editor.commit();
    }

    public int getLastRecordedVersion() {
        return pref.getInt(LAST_RECORDED_VERSION_KEY, -1);
    }


    // want category filter
    public void createDataCategory(String category) {
        editor.putString(KEY_DATA_CATEGORIES, category);
        editor.commit();
    }

    public String getDataCategory() {
        // An empty string means no category filter has been stored.
        return pref.getString(KEY_DATA_CATEGORIES, "");
    }

    public void createTitleActionBar(String title) {
        editor.putString(KEY_TITLE_ACTIONBAR, title);
        editor.commit();
    }

    public String getTitleActionBar() {
        // With no stored title, the default is looked up from the R.string.title_latest resource
        // on each call, so it follows the current locale's resources.
        return pref.getString(KEY_TITLE_ACTIONBAR, mContext.getString(R.string.title_latest));
    }

    public void createCategoriesId(String title) {
        editor.putString(KEY_CATEGORIES_ID, title);
        editor.commit();
    }

    public String getCategoriesId() {
        // Falls back to DEFAULT_VALUE_CATEGORIES_ID ("All"). That constant is declared lower down,
        // which Java allows for static fields.
        return pref.getString(KEY_CATEGORIES_ID, DEFAULT_VALUE_CATEGORIES_ID);
    }

    public String getCountryFilter() {
        // Default comes from the R.string.any_where resource, while createCountryFilter stores
        // whatever country code it is given, so callers may receive either a display string or a
        // code.
        return pref.getString(KEY_COUNTRY_FILTER, mContext.getString(R.string.any_where));
    }

    public boolean isDisplayedFirstTimeIntro() {
        // False until setDisplayedFirstTimeIntro(true) is called, so a fresh install reports the
        // intro as not yet shown.
        return pref.getBoolean(KEY_FIRST_TIME_INTRO_ID, Boolean.FALSE);
    }

    public void setDisplayedFirstTimeIntro(boolean firstTime) {
        editor.putBoolean(KEY_FIRST_TIME_INTRO_ID, firstTime);
        editor.commit();
    }

    public void createFilterBy(int per) {
        editor.putInt(KEY_FILTER_BY, per);
        editor.commit();
    }

    public void createCountryFilter(String countryCode) {
        editor.putString(KEY_COUNTRY_FILTER, countryCode);
        editor.commit();
    }

    public int getFilterBy() {
        // Returns 0 when createFilterBy has never run.
        return pref.getInt(KEY_FILTER_BY, 0);
    }

    public void setObjectIdUser(String objectId) {
        editor.putString(KEY_OBJECT_ID_USER, objectId);
        editor.commit();
    }

    public String getObjectIdUser() {
        // Returns an empty string when no user id is stored, for example after remove() has
        // cleared the file.
        return pref.getString(KEY_OBJECT_ID_USER, "");
    }

    ///////////////////////////////////////////////////////////
    // save Login Data ////////////////////////////////////////
    ///////////////////////////////////////////////////////////

    public void setUsername(String userName) {
        editor.putString(KEY_NAME_USER, userName);
        editor.commit();
    }

    public String getUsername() {
        return pref.getString(KEY_NAME_USER, "");
    }

    public void setPassword(String password) {
        editor.putString(KEY_PASSWORD, password);
        editor.commit();
    }

    public String getPassword() {
        return pref.getString(KEY_PASSWORD, "");
    }


    ///////////////////////////////////////////////////////////
    // save Register Data /////////////////////////////////////
    ///////////////////////////////////////////////////////////

    public void setDisplayNameUser(String displayNameUser) {
        editor.putString(KEY_DISPLAY_NAME_USER, displayNameUser);
        editor.commit();
    }

    public String getDisplayNameUser() {
        return pref.getString(KEY_DISPLAY_NAME_USER, "");
    }

    public void setEmailAddressUser(String emailAddressUser) {
        editor.putString(KEY_EMAIL_ADDRESS_USER, emailAddressUser);
        editor.commit();
    }

    public String getEmailAddressUser() {
        return pref.getString(KEY_EMAIL_ADDRESS_USER, "");
    }

    public void setAccountTypeUser(int accountTypeUser) {
        editor.putInt(KEY_ACCOUNT_TYPE_USER, accountTypeUser);
        editor.commit();
    }

    public int getAccountTypeUser() {
        // Same key as getLoginTypeUser but with default 0; the two agree whenever a value has been
        // stored.
        return pref.getInt(KEY_ACCOUNT_TYPE_USER, 0);
    }

    public void setProfilePictureUser(String avatarPathUser) {
        editor.putString(KEY_PROFILE_PICTURE_USER, avatarPathUser);
        editor.commit();
    }

    public String getProfilePictureUser() {
        return pref.getString(KEY_PROFILE_PICTURE_USER, "");
    }

    ///////////////////////////////////////////////////////////
    // save Profile Data //////////////////////////////////////
    ///////////////////////////////////////////////////////////

    public void setAboutMeUser(String aboutMeUser) {
        editor.putString(KEY_ABOUT_ME_USER, aboutMeUser);
        editor.commit();
    }

    public String getAboutMeUser() {
        return pref.getString(KEY_ABOUT_ME_USER, "");
    }

    public void setFacebookLinkUser(String facebookLinkUser) {
        editor.putString(KEY_FACEBOOK_LINK_USER, facebookLinkUser);
        editor.commit();
    }

    public String getFacebookLinkUser() {
        return pref.getString(KEY_FACEBOOK_LINK_USER, "");
    }

    public void setLinkedInLinkUser(String linkInLinkUser) {
        editor.putString(KEY_LINKEDIN_LINK_USER, linkInLinkUser);
        editor.commit();
    }

    public String getLinkedInLinkUser() {
        return pref.getString(KEY_LINKEDIN_LINK_USER, "");
    }

    public void setWebsiteLinkUser(String websiteLinkUser) {
        editor.putString(KEY_WEBSITE_LINK_USER, websiteLinkUser);
        editor.commit();
    }

    public String getWebsiteLinkUser() {
        return pref.getString(KEY_WEBSITE_LINK_USER, "");
    }

    public void setHomeCountryUser(String homeCountryUser) {
        editor.putString(KEY_HOME_COUNTRY_USER, homeCountryUser);
        editor.commit();
    }

    public String getHomeCountryUser() {
        return pref.getString(KEY_HOME_COUNTRY_USER, "");
    }

    public void setPhoneNumberUser(String phoneNumberUser) {
        editor.putString(KEY_PHONE_NUMBER_USER, phoneNumberUser);
        editor.commit();
    }

    public String getPhoneNumberUser() {
        return pref.getString(KEY_PHONE_NUMBER_USER, "");
    }

    public void setReceivingEmailUser(String receivingEmailUser) {
        editor.putString(KEY_RECEIVING_EMAIL_USER, receivingEmailUser);
        editor.commit();
    }

    public String getReceivingEmailUser() {
        return pref.getString(KEY_RECEIVING_EMAIL_USER, "");
    }

    public void createLoginTypeUser(int accountType) {
        editor.putInt(KEY_ACCOUNT_TYPE_USER, accountType);
        editor.commit();
    }

    public int getLoginTypeUser() {
        // Reads KEY_ACCOUNT_TYPE_USER with default 1, unlike getAccountTypeUser's default of 0.
        return pref.getInt(KEY_ACCOUNT_TYPE_USER, 1);
    }

    public void createAvatarPathUser(String avatarPath) {
        editor.putString(KEY_PROFILE_PICTURE_USER, avatarPath);
        editor.commit();
    }

    public String getAvatarPathUser() {
        return pref.getString(KEY_PROFILE_PICTURE_USER, "");
    }

    public void createAutoShareTwitter(boolean isAutoShareTwitter) {
        editor.putBoolean(KEY_AUTO_SHARE_TWITTER, isAutoShareTwitter);
        editor.commit();
    }

    public boolean getAutoShareTwitter() {
        return pref.getBoolean(KEY_AUTO_SHARE_TWITTER, false);
    }

    public void createAutoShareFacebook(boolean isAutoShareFacebook) {
        editor.putBoolean(KEY_AUTO_SHARE_FACEBOOK, isAutoShareFacebook);
        editor.commit();
    }

    public boolean getAutoShareFacebook() {
        return pref.getBoolean(KEY_AUTO_SHARE_FACEBOOK, false);
    }

    public void createAppLanguage(String language) {
        editor.putString(KEY_APP_LANGUAGE, language);
        editor.commit();
    }

    public String getAppLanguage() {
        // Stored as a free-form string and defaults to "English" when unset.
        return pref.getString(KEY_APP_LANGUAGE, "English");
    }

    /**
     * Default for getCategoriesId, used when no category id has been stored.
     */
    public static final String DEFAULT_VALUE_CATEGORIES_ID = "All";

    // Shared Pref file name
    private static final String PREF_NAME_OTHER = "HELPMEBUY_PREFERENCES";

    /**
     * Each generic method fetches the PREF_NAME_OTHER file by name on every call rather than
     * caching it. Android returns the same SharedPreferences instance for a given name, so
     * repeated lookups all see the same data.
     */
    public void putLongValue(String key, long value) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        // This local editor hides the editor field, so the put and commit here only touch
        // PREF_NAME_OTHER.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLongValue(String key) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        // Returns 0 when the key is missing. Reading a key that was stored under a different type
        // throws ClassCastException.
        return sharedPref.getLong(key, 0);
    }

    /**
     * Does the same as putStringValue: both write a string under the given key in PREF_NAME_OTHER.
     */
    public void putString(String key, String value) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putIntValue(String key, int value) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getIntValue(String key) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        // Missing keys read as 0, so a stored 0 and an absent key look the same to callers.
        return sharedPref.getInt(key, 0);
    }

    public void putStringValue(String key, String value) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getStringValue(String key) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        // Missing keys read as an empty string; use the two-argument overload to choose another
        // default.
        return sharedPref.getString(key, "");
    }

    public String getStringValue(String key, String defaultValue) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        return sharedPref.getString(key, defaultValue);
    }

    /**
     * Despite its name, defaultValue is the value that gets stored. It is unboxed into putBoolean,
     * so passing null throws NullPointerException.
     */
    public void putBooleanValue(String key, Boolean defaultValue) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, defaultValue);
        editor.commit();
    }

    public boolean getBooleanValue(String key) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        // Returns false for a missing key, so an absent key and a stored false look the same.
        return sharedPref.getBoolean(key, false);
    }

    public void putFloatValue(String key, float value) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public float getFloatValue(String key) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREF_NAME_OTHER, Context.MODE_PRIVATE);
        // Returns 0f when the key is missing.
        return sharedPref.getFloat(key, 0);
    }

    /**
     * Clears every key in the PREF_NAME file through the shared editor, including login, profile
     * and filter state. Keys written by the generic methods live in PREF_NAME_OTHER and are left
     * untouched.
     */
    public void remove() {
        editor.clear();
        editor.commit();
    }
}
