/*
 * Starts the app and holds its shared state. In onCreate, Parse needs its subclasses registered
 * and the library initialized before any model is used, then the image loader and the localized
 * strings are set up. After that, the static fields act as one shared store: one screen calls a
 * setter and another reads the value back through the matching getter. Nothing here copies values,
 * so callers share the same objects. logoutAccountUser ends a session, and addToRequestQueue
 * routes JSON GET requests through one lazily created Volley queue.
 */
package io.fruitful.helpmebuy;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.fruitful.helpmebuy.model.BlockedHelper;
import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.Currency;
import io.fruitful.helpmebuy.model.FavoriteWant;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.InappropriateWant;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.model.ShippingMethod;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.model.WantPhoto;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.discover.CategoryFilterActivity;
import io.fruitful.helpmebuy.ui.mywant.placeorder.PlaceOrderFragment;
import io.fruitful.helpmebuy.ui.quickwant.OfferPriceActivity;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.ui.quickwant.ShipToActivity;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.LocalizationUtils;

/**
 * Created first by Android: sets up Parse (with the local datastore), the image loader and the
 * session preferences, and keeps the state the screens hand to each other.
 */
public class HMBApplication extends Application {
    /**
     * Log tag, used when loading the localized strings fails in onCreate.
     */
    private static final String TAG = "HMBApplication";

    /**
     * Assigned in onCreate, so getInstance returns null before that point and getAppContext throws
     * a NullPointerException.
     */
    private static HMBApplication mInstance;
    /**
     * Public, so other classes such as UpdateStatusReceiver read the user id from it directly; it
     * stays null until onCreate runs.
     */
    public static HMBPref mHMBPref;
    /**
     * The ImageLoader singleton, initialized once in onCreate; getImageLoader returns this same
     * instance.
     */
    public static ImageLoader sImageLoader;
    /**
     * Created on the first addToRequestQueue call that finds a network, then reused for every
     * later request.
     */
    private static RequestQueue mRequestQueue;

    // Screens that a picker opened from them reports back to.
    public static MainActivity mainActivity;
    /**
     * These screen references are assigned from outside; this class only stores whatever was last
     * set.
     */
    public static QuickWantActivity quickWantActivity;
    public static ShipToActivity shipToActivity;
    public static OfferPriceActivity mOfferPriceActivity;
    public static CategoryFilterActivity categoryFilterActivity;
    public static PlaceOrderFragment mPlaceOrderFragment;

    // Discover
    private static ArrayList<Want> mWantArrayDiscover;
    /**
     * Search results are kept apart from mWantArrayDiscover, and each list has its own page
     * counter: mCurrentPageSearchDiscover for this one, mCurrentPageDiscover for the other.
     */
    private static ArrayList<Want> mWantArrayListSearch;
    private static Want mWantDetail;
    private static int mCurrentPageDiscover;
    private static int mCurrentPageSearchDiscover;
    private static boolean mSearchDiscover;
    private static String mKeySearhDiscover;

    // My Want / My Help
    private static ArrayList<ArrayList<Want>> mArrayHashMapMyWant;
    /**
     * Both nested lists start as null and go back to null in logoutAccountUser, so callers of
     * their getters must handle null.
     */
    private static ArrayList<ArrayList<Help>> mArrayHashMapMyHelp;
    private static Want mWantMyWantDetail;
    private static Help mHelpMyWant;
    private static Help mHelpMyHelp;
    private static Help mHelp;
    private static ArrayList<Help> mHelpArrayList;
    private static int mCurrentTabWant;
    /**
     * This and the five page counters below start at 0 like any int field, and only their setters
     * change them.
     */
    private static int mCurrentPageChat;
    private static int mCurrentPageConfirm;
    private static int mCurrentPageComplete;
    private static int mCurrentPageHelpChat;
    private static int mCurrentPageHelpConfirm;
    private static int mCurrentPageHelpComplete;

    // Chat and purchase order
    private static HashMap<String, HashMap<String, ChatMessage>> mHashMapChatMessage =
            new HashMap<String, HashMap<String, ChatMessage>>();
    /**
     * Stays null until setChatMessages is called.
     */
    private static ArrayList<ChatMessage> mChatMessages;
    /**
     * Starts as an empty string rather than null. UpdateStatusReceiver skips the notification for
     * a push whose helpId equals this value and passes it to the badge-count queries.
     */
    private static String mNotificationHelpId = "";
    /**
     * Created eagerly and has no setter, so callers fill and change the list returned by
     * getListProductItems in place.
     */
    private static ArrayList<ProductItem> mListProductItems = new ArrayList<ProductItem>();
    /**
     * Has a setter only; nothing here reads it back.
     */
    private static List<Pair<String, ArrayList<Help>>> mListNegotiates;

    // Quick Want draft and its pickers
    private static int mCopyStatus = -1;
    private static int mCopyNumber;
    private static boolean mWantPublished;
    private static String mTitleQuickWant;
    private static String mDescription;
    private static String mExtraInfo;
    /**
     * A fresh form starts with this flag set to true.
     */
    private static boolean mYouTellMe = true;
    /**
     * Boxed but never null, because it starts at 0.0 and setStartFrom takes a primitive double;
     * mUpto follows the same rule.
     */
    private static Double mStartFrom = 0.0;
    private static Double mUpto = 0.0;
    /**
     * Null until onCreate assigns Constants.INIT_CURRENCE, then holds whatever setCurrency last
     * stored.
     */
    private static Currency mCurrency;
    private static Country mCountry;
    private static Category mCategory;
    private static ShippingMethod mShippingMethod;
    /**
     * This list and the picker lists below stay null until their setters run.
     */
    private static ArrayList<String> mListURLWantPhoto;
    private static ArrayList<Country> mListCountry;
    private static ArrayList<Country> mListCountrySuggest;
    private static ArrayList<Country> mListCountrySelected;
    private static ArrayList<Currency> mListAllCurrence;
    private static ArrayList<Currency> mListPopularCurrency;
    private static ArrayList<Category> mListCategory;
    private static ArrayList<ShippingMethod> mListShippingMethod;
    private static int mStartSelectCountryFrom;
    private static boolean mCallFromShipTo;
    private static boolean mCallFromMyProfile;

    /**
     * Android calls this once per process, before any activity or receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance and getAppContext work for anything the later steps call.
        mInstance = this;
        // Built before anything else that might read it, including logoutAccountUser and
        // UpdateStatusReceiver.
        mHMBPref = new HMBPref(this);

        // Every ParseObject subclass must be registered before Parse.initialize. Without this,
        // queries would return plain ParseObject instances, and casting them to Want, Help and the
        // other models would fail.
        ParseObject.registerSubclass(Want.class);
        ParseObject.registerSubclass(Help.class);
        ParseObject.registerSubclass(ChatMessage.class);
        ParseObject.registerSubclass(FavoriteWant.class);
        ParseObject.registerSubclass(InappropriateWant.class);
        ParseObject.registerSubclass(BlockedHelper.class);
        ParseObject.registerSubclass(Feedback.class);
        ParseObject.registerSubclass(PurchaseOrder.class);
        ParseObject.registerSubclass(ProductItem.class);
        ParseObject.registerSubclass(UserPreference.class);
        ParseObject.registerSubclass(UserProfile.class);
        ParseObject.registerSubclass(WantPhoto.class);
        ParseObject.registerSubclass(Country.class);
        ParseObject.registerSubclass(Category.class);
        ParseObject.registerSubclass(Currency.class);
        ParseObject.registerSubclass(ShippingMethod.class);
        // The application id, client key and server URL come from string resources.
        // enableLocalDataStore turns on the device-side Parse datastore.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        // Quick Want prices in US dollars until another currency is picked, as a reset form does.
        mCurrency = Constants.INIT_CURRENCE;

        // The loader has to be initialized before it displays any image; createDefault supplies
        // the library's standard configuration.
        sImageLoader = ImageLoader.getInstance();
        sImageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // The three loads share one try block, so an exception in an earlier load skips the later
        // ones. For example, if the zh-CN load throws, neither zh-TW nor ja is loaded. The failure
        // is only logged and startup continues.
        try {
            LocalizationUtils.loadLocalizationStringsZhCN(this);
            LocalizationUtils.loadLocalizationStringsZhTW(this);
            LocalizationUtils.loadLocalizationStringsJa(this);
        } catch (Exception e) {
            Log.e(TAG, "localization strings", e);
        }
    }

    public static HMBApplication getInstance() {return mInstance;}

    /**
     * Needs onCreate to have run; before that, mInstance is null and this call throws.
     */
    public static Context getAppContext() {return mInstance.getApplicationContext();}

    public static ImageLoader getImageLoader() {return sImageLoader;}

    /**
     * An instance method, but it returns the static field shared by the whole process.
     */
    public HMBPref getHMBPref() {return mHMBPref;}

    /**
     * Signs out of Parse, stops the user's push channel and clears the session preferences and the
     * user's My Want and My Help lists.
     */
    public static void logoutAccountUser() {
        // The user id is read before mHMBPref.remove() clears the preferences, which is why this
        // step comes first. The unsubscribe runs only when an id is stored.
        String objectId = mHMBPref.getObjectIdUser();
        if (objectId != null && !objectId.equals("")) {
            // Runs in the background without waiting, so the logout continues at once.
            ParsePush.unsubscribeInBackground(ChatUtils.channelChat(objectId));
        }
        ParseUser.logOut();
        mHMBPref.remove();
        // Only the two My Want and My Help lists are reset here. Their getters return null until
        // new lists are set.
        mArrayHashMapMyWant = null;
        mArrayHashMapMyHelp = null;
    }

    /**
     * Sends a JSON GET request; with no network only the error listener's plain form is called.
     */
    public void addToRequestQueue(String url, JSONObject jsonObject, final HMBListener listener,
                                  final HMBErrorListener errorListener) {
        // With no connection, the no-argument onErrorResponse is called on the caller's thread,
        // nothing is queued, and listener is never called.
        if (!HMBNetworkUtils.isConnected(this)) {
            errorListener.onErrorResponse();
            return;
        }
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        // Every request goes out as a GET; jsonObject is passed as JsonObjectRequest's
        // request-body argument.
        mRequestQueue.add(new JsonObjectRequest(Request.Method.GET, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Of HMBListener's overloads, only the JSONObject form is called from this
                        // method.
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and server failures reach the caller through the VolleyError
                        // form, not the no-argument form used when offline.
                        errorListener.onErrorResponse(error);
                    }
                }));
    }

    /**
     * Implementers must supply all five callbacks, even though addToRequestQueue calls only
     * onResponse(JSONObject).
     */
    public interface HMBListener {
        void onResponse(JSONObject response);

        void onResponse(String response);

        void onResponse(JSONArray response);

        void onResponse();

        void onResponseError(JSONObject response);
    }

    /**
     * The two forms separate "no connection" (no arguments) from a failed request (a VolleyError).
     */
    public interface HMBErrorListener {
        void onErrorResponse(VolleyError error);

        void onErrorResponse();
    }

    public static ArrayList<Want> getWantArrayDiscover() {return mWantArrayDiscover;}
    public static void setWantArrayDiscover(ArrayList<Want> wants) { mWantArrayDiscover = wants; }

    public static ArrayList<Want> getWantArrayListSearch() {return mWantArrayListSearch;}
    public static void setWantArrayListSearch(ArrayList<Want> wants) { mWantArrayListSearch = wants; }

    public static Want getWantDetail() {return mWantDetail;}
    public static void setWantDetail(Want want) { mWantDetail = want; }

    public static int getCurrentPageDiscover() {return mCurrentPageDiscover;}
    public static void setCurrentPageDiscover(int page) { mCurrentPageDiscover = page; }

    public static int getCurrentPageSearchDiscover() {return mCurrentPageSearchDiscover;}
    public static void setCurrentPageSearchDiscover(int page) { mCurrentPageSearchDiscover = page; }

    public static boolean isSearchDiscover() {return mSearchDiscover;}
    public static void setSearchDiscover(boolean search) { mSearchDiscover = search; }

    public static String getKeySearhDiscover() {return mKeySearhDiscover;}
    public static void setKeySearhDiscover(String key) { mKeySearhDiscover = key; }

    /**
     * Stores the caller's list itself, so any later change the caller makes to it shows up here.
     */
    public static ArrayList<ArrayList<Want>> getArrayHashMapMyWant() {return mArrayHashMapMyWant;}
    public static void setArrayHashMapMyWant(ArrayList<ArrayList<Want>> wants) { mArrayHashMapMyWant = wants; }

    public static ArrayList<ArrayList<Help>> getArrayHashMapMyHelp() {return mArrayHashMapMyHelp;}
    public static void setArrayHashMapMyHelp(ArrayList<ArrayList<Help>> helps) { mArrayHashMapMyHelp = helps; }

    public static Want getWantMyWantDetail() {return mWantMyWantDetail;}
    public static void setWantMyWantDetail(Want want) { mWantMyWantDetail = want; }

    public static Help getHelpMyWant() {return mHelpMyWant;}
    public static void setHelpMyWant(Help help) { mHelpMyWant = help; }

    public static Help getHelpMyHelp() {return mHelpMyHelp;}
    public static void setHelpMyHelp(Help help) { mHelpMyHelp = help; }

    public static void setHelp(Help help) { mHelp = help; }

    public static ArrayList<Help> getHelpArrayList() {return mHelpArrayList;}
    public static void setHelpArrayList(ArrayList<Help> helps) { mHelpArrayList = helps; }

    public static int getCurrentTabWant() {return mCurrentTabWant;}
    public static void setCurrentTabWant(int tab) { mCurrentTabWant = tab; }

    public static int getCurrentPageChat() {return mCurrentPageChat;}
    public static void setCurrentPageChat(int page) { mCurrentPageChat = page; }

    public static int getCurrentPageConfirm() {return mCurrentPageConfirm;}
    public static void setCurrentPageConfirm(int page) { mCurrentPageConfirm = page; }

    public static int getCurrentPageComplete() {return mCurrentPageComplete;}
    public static void setCurrentPageComplete(int page) { mCurrentPageComplete = page; }

    public static int getCurrentPageHelpChat() {return mCurrentPageHelpChat;}
    public static void setCurrentPageHelpChat(int page) { mCurrentPageHelpChat = page; }

    public static int getCurrentPageHelpComplete() {return mCurrentPageHelpComplete;}
    public static void setCurrentPageHelpComplete(int page) { mCurrentPageHelpComplete = page; }

    public static int getCurrentPageHelpConfirm() {return mCurrentPageHelpConfirm;}
    public static void setCurrentPageHelpConfirm(int page) { mCurrentPageHelpConfirm = page; }

    /**
     * UpdateStatusReceiver replaces this whole map, for every push, with what
     * ParserUtils.getChatMessage returns.
     */
    public static HashMap<String, HashMap<String, ChatMessage>> getHashMapChatMessage() {return mHashMapChatMessage;}
    public static void setHashMapChatMessage(HashMap<String, HashMap<String, ChatMessage>> cache) { mHashMapChatMessage = cache; }

    public static ArrayList<ChatMessage> getChatMessages() {return mChatMessages;}
    public static void setChatMessages(ArrayList<ChatMessage> messages) { mChatMessages = messages; }

    public static String getNotificationHelpId() {return mNotificationHelpId;}
    public static void setNotificationHelpId(String helpId) { mNotificationHelpId = helpId; }

    /**
     * Returns the shared list itself, not a copy.
     */
    public static ArrayList<ProductItem> getListProductItems() {return mListProductItems;}

    public static void setListNegotiates(List<Pair<String, ArrayList<Help>>> negotiates) { mListNegotiates = negotiates; }

    public static int getCopyStatus() {return mCopyStatus;}
    public static void setCopyStatus(int status) { mCopyStatus = status; }

    /**
     * Has a setter only; nothing here reads mCopyNumber.
     */
    public static void setCopyNumber(int copyNumber) { mCopyNumber = copyNumber; }

    public static boolean isWantPublished() {return mWantPublished;}
    public static void setWantPublished(boolean published) { mWantPublished = published; }

    public static String getTitleQuickWant() {return mTitleQuickWant;}
    public static void setTitleQuickWant(String title) { mTitleQuickWant = title; }

    public static String getDescription() {return mDescription;}
    public static void setDescription(String description) { mDescription = description; }

    public static String getExtraInfo() {return mExtraInfo;}
    public static void setExtraInfo(String extraInfo) { mExtraInfo = extraInfo; }

    public static boolean isYouTellMe() {return mYouTellMe;}
    public static void setYouTellMe(boolean youTellMe) { mYouTellMe = youTellMe; }

    /**
     * Never returns null; see the mStartFrom field.
     */
    public static Double getStartFrom() {return mStartFrom;}
    public static void setStartFrom(double startFrom) { mStartFrom = startFrom; }

    public static Double getUpto() {return mUpto;}
    public static void setUpto(double upto) { mUpto = upto; }

    /**
     * Returns null only if called before onCreate has run.
     */
    public static Currency getCurrency() {return mCurrency;}
    public static void setCurrency(Currency currency) { mCurrency = currency; }

    public static Country getCountry() {return mCountry;}
    public static void setCountry(Country country) { mCountry = country; }

    public static Category getCategory() {return mCategory;}
    public static void setCategory(Category category) { mCategory = category; }

    public static ShippingMethod getShippingMethod() {return mShippingMethod;}
    public static void setShippingMethod(ShippingMethod shippingMethod) { mShippingMethod = shippingMethod; }

    public static ArrayList<String> getListURLWantPhoto() {return mListURLWantPhoto;}
    public static void setListURLWantPhoto(ArrayList<String> urls) { mListURLWantPhoto = urls; }

    public static ArrayList<Country> getListCountry() {return mListCountry;}
    public static void setListCountry(ArrayList<Country> countries) { mListCountry = countries; }

    public static ArrayList<Country> getListCountrySuggest() {return mListCountrySuggest;}
    public static void setListCountrySuggest(ArrayList<Country> countries) { mListCountrySuggest = countries; }

    public static ArrayList<Country> getListCountrySelected() {return mListCountrySelected;}
    public static void setListCountrySelected(ArrayList<Country> countries) { mListCountrySelected = countries; }

    public static ArrayList<Currency> getListAllCurrence() {return mListAllCurrence;}
    public static void setListAllCurrence(ArrayList<Currency> currencies) { mListAllCurrence = currencies; }

    public static ArrayList<Currency> getListPopularCurrency() {return mListPopularCurrency;}
    public static void setListPopularCurrency(ArrayList<Currency> currencies) { mListPopularCurrency = currencies; }

    /**
     * This setter and setListShippingMethod have no matching getter here.
     */
    public static void setListCategory(ArrayList<Category> categories) { mListCategory = categories; }

    public static void setListShippingMethod(ArrayList<ShippingMethod> methods) { mListShippingMethod = methods; }

    public static int getStartSelectCountryFrom() {return mStartSelectCountryFrom;}
    public static void setStartSelectCountryFrom(int from) { mStartSelectCountryFrom = from; }

    public static boolean isCallFromShipTo() {return mCallFromShipTo;}
    public static void setCallFromShipTo(boolean callFromShipTo) { mCallFromShipTo = callFromShipTo; }

    public static boolean isCallFromMyProfile() {return mCallFromMyProfile;}
    public static void setCallFromMyProfile(boolean callFromMyProfile) { mCallFromMyProfile = callFromMyProfile; }
}
