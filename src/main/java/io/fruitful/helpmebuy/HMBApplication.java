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
    private static final String TAG = "HMBApplication";

    private static HMBApplication sInstance;
    public static HMBPref mHMBPref;
    public static ImageLoader sImageLoader;
    private static RequestQueue sRequestQueue;

    // Screens that a picker opened from them reports back to.
    public static MainActivity mainActivity;
    public static QuickWantActivity quickWantActivity;
    public static ShipToActivity shipToActivity;
    public static OfferPriceActivity mOfferPriceActivity;
    public static CategoryFilterActivity categoryFilterActivity;
    public static PlaceOrderFragment mPlaceOrderFragment;

    // Discover
    private static ArrayList<Want> sWantArrayDiscover;
    private static ArrayList<Want> sWantArrayListSearch;
    private static Want sWantDetail;
    private static int sCurrentPageDiscover;
    private static int sCurrentPageSearchDiscover;
    private static boolean sSearchDiscover;
    private static String sKeySearhDiscover;

    // My Want / My Help
    private static ArrayList<ArrayList<Want>> sArrayHashMapMyWant;
    private static ArrayList<ArrayList<Help>> sArrayHashMapMyHelp;
    private static Want sWantMyWantDetail;
    private static Help sHelpMyWant;
    private static Help sHelpMyHelp;
    private static Help sHelp;
    private static ArrayList<Help> sHelpArrayList;
    private static int sCurrentTabWant;
    private static int sCurrentPageChat;
    private static int sCurrentPageConfirm;
    private static int sCurrentPageComplete;
    private static int sCurrentPageHelpChat;
    private static int sCurrentPageHelpConfirm;
    private static int sCurrentPageHelpComplete;

    // Chat and purchase order
    private static HashMap<String, HashMap<String, ChatMessage>> sHashMapChatMessage =
            new HashMap<String, HashMap<String, ChatMessage>>();
    private static ArrayList<ChatMessage> sChatMessages;
    private static String sNotificationHelpId = "";
    private static ArrayList<ProductItem> sListProductItems = new ArrayList<ProductItem>();
    private static List<Pair<String, ArrayList<Help>>> sListNegotiates;

    // Quick Want draft and its pickers
    private static int sCopyStatus = -1;
    private static int sCopyNumber;
    private static boolean sWantPublished;
    private static String sTitleQuickWant;
    private static String sDescription;
    private static String sExtraInfo;
    private static boolean sYouTellMe = true;
    private static Double sStartFrom = 0.0;
    private static Double sUpto = 0.0;
    private static Currency sCurrency;
    private static Country sCountry;
    private static Category sCategory;
    private static ShippingMethod sShippingMethod;
    private static ArrayList<String> sListURLWantPhoto;
    private static ArrayList<Country> sListCountry;
    private static ArrayList<Country> sListCountrySuggest;
    private static ArrayList<Country> sListCountrySelected;
    private static ArrayList<Currency> sListAllCurrence;
    private static ArrayList<Currency> sListPopularCurrency;
    private static ArrayList<Category> sListCategory;
    private static ArrayList<ShippingMethod> sListShippingMethod;
    private static int sStartSelectCountryFrom;
    private static boolean sCallFromShipTo;
    private static boolean sCallFromMyProfile;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mHMBPref = new HMBPref(this);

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
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        // Quick Want prices in US dollars until another currency is picked, as a reset form does.
        sCurrency = Constants.INIT_CURRENCE;

        sImageLoader = ImageLoader.getInstance();
        sImageLoader.init(ImageLoaderConfiguration.createDefault(this));

        try {
            LocalizationUtils.loadLocalizationStringsZhCN(this);
            LocalizationUtils.loadLocalizationStringsZhTW(this);
            LocalizationUtils.loadLocalizationStringsJa(this);
        } catch (Exception e) {
            Log.e(TAG, "localization strings", e);
        }
    }

    public static HMBApplication getInstance() {return sInstance;}

    public static Context getAppContext() {return sInstance.getApplicationContext();}

    public static ImageLoader getImageLoader() {return sImageLoader;}

    public HMBPref getHMBPref() {return mHMBPref;}

    /**
     * Signs out of Parse, stops the user's push channel and clears the session preferences.
     */
    public static void logoutAccountUser() {
        String objectId = mHMBPref.getObjectIdUser();
        if (objectId != null && !objectId.equals("")) {
            ParsePush.unsubscribeInBackground(ChatUtils.channelChat(objectId));
        }
        ParseUser.logOut();
        mHMBPref.remove();
    }

    /**
     * Sends a JSON GET request; with no network only the error listener's plain form is called.
     */
    public void addToRequestQueue(String url, JSONObject jsonObject, final HMBListener listener,
                                  final HMBErrorListener errorListener) {
        if (!HMBNetworkUtils.isConnected(this)) {
            errorListener.onErrorResponse();
            return;
        }
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(this);
        }
        sRequestQueue.add(new JsonObjectRequest(Request.Method.GET, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onErrorResponse(error);
                    }
                }));
    }

    public interface HMBListener {
        void onResponse(JSONObject response);

        void onResponse(String response);

        void onResponse(JSONArray response);

        void onResponse();

        void onResponseError(JSONObject response);
    }

    public interface HMBErrorListener {
        void onErrorResponse(VolleyError error);

        void onErrorResponse();
    }

    public static ArrayList<Want> getWantArrayDiscover() {return sWantArrayDiscover;}
    public static void setWantArrayDiscover(ArrayList<Want> wants) { sWantArrayDiscover = wants; }

    public static ArrayList<Want> getWantArrayListSearch() {return sWantArrayListSearch;}
    public static void setWantArrayListSearch(ArrayList<Want> wants) { sWantArrayListSearch = wants; }

    public static Want getWantDetail() {return sWantDetail;}
    public static void setWantDetail(Want want) { sWantDetail = want; }

    public static int getCurrentPageDiscover() {return sCurrentPageDiscover;}
    public static void setCurrentPageDiscover(int page) { sCurrentPageDiscover = page; }

    public static int getCurrentPageSearchDiscover() {return sCurrentPageSearchDiscover;}
    public static void setCurrentPageSearchDiscover(int page) { sCurrentPageSearchDiscover = page; }

    public static boolean isSearchDiscover() {return sSearchDiscover;}
    public static void setSearchDiscover(boolean search) { sSearchDiscover = search; }

    public static String getKeySearhDiscover() {return sKeySearhDiscover;}
    public static void setKeySearhDiscover(String key) { sKeySearhDiscover = key; }

    public static ArrayList<ArrayList<Want>> getArrayHashMapMyWant() {return sArrayHashMapMyWant;}
    public static void setArrayHashMapMyWant(ArrayList<ArrayList<Want>> wants) { sArrayHashMapMyWant = wants; }

    public static ArrayList<ArrayList<Help>> getArrayHashMapMyHelp() {return sArrayHashMapMyHelp;}
    public static void setArrayHashMapMyHelp(ArrayList<ArrayList<Help>> helps) { sArrayHashMapMyHelp = helps; }

    public static Want getWantMyWantDetail() {return sWantMyWantDetail;}
    public static void setWantMyWantDetail(Want want) { sWantMyWantDetail = want; }

    public static Help getHelpMyWant() {return sHelpMyWant;}
    public static void setHelpMyWant(Help help) { sHelpMyWant = help; }

    public static Help getHelpMyHelp() {return sHelpMyHelp;}
    public static void setHelpMyHelp(Help help) { sHelpMyHelp = help; }

    public static void setHelp(Help help) { sHelp = help; }

    public static ArrayList<Help> getHelpArrayList() {return sHelpArrayList;}
    public static void setHelpArrayList(ArrayList<Help> helps) { sHelpArrayList = helps; }

    public static int getCurrentTabWant() {return sCurrentTabWant;}
    public static void setCurrentTabWant(int tab) { sCurrentTabWant = tab; }

    public static int getCurrentPageChat() {return sCurrentPageChat;}
    public static void setCurrentPageChat(int page) { sCurrentPageChat = page; }

    public static int getCurrentPageConfirm() {return sCurrentPageConfirm;}
    public static void setCurrentPageConfirm(int page) { sCurrentPageConfirm = page; }

    public static int getCurrentPageComplete() {return sCurrentPageComplete;}
    public static void setCurrentPageComplete(int page) { sCurrentPageComplete = page; }

    public static int getCurrentPageHelpChat() {return sCurrentPageHelpChat;}
    public static void setCurrentPageHelpChat(int page) { sCurrentPageHelpChat = page; }

    public static int getCurrentPageHelpComplete() {return sCurrentPageHelpComplete;}
    public static void setCurrentPageHelpComplete(int page) { sCurrentPageHelpComplete = page; }

    public static int getCurrentPageHelpConfirm() {return sCurrentPageHelpConfirm;}
    public static void setCurrentPageHelpConfirm(int page) { sCurrentPageHelpConfirm = page; }

    public static HashMap<String, HashMap<String, ChatMessage>> getHashMapChatMessage() {return sHashMapChatMessage;}
    public static void setHashMapChatMessage(HashMap<String, HashMap<String, ChatMessage>> cache) { sHashMapChatMessage = cache; }

    public static ArrayList<ChatMessage> getChatMessages() {return sChatMessages;}
    public static void setChatMessages(ArrayList<ChatMessage> messages) { sChatMessages = messages; }

    public static String getNotificationHelpId() {return sNotificationHelpId;}
    public static void setNotificationHelpId(String helpId) { sNotificationHelpId = helpId; }

    public static ArrayList<ProductItem> getListProductItems() {return sListProductItems;}

    public static void setListNegotiates(List<Pair<String, ArrayList<Help>>> negotiates) { sListNegotiates = negotiates; }

    public static int getCopyStatus() {return sCopyStatus;}
    public static void setCopyStatus(int status) { sCopyStatus = status; }

    public static void setCopyNumber(int copyNumber) { sCopyNumber = copyNumber; }

    public static boolean isWantPublished() {return sWantPublished;}
    public static void setWantPublished(boolean published) { sWantPublished = published; }

    public static String getTitleQuickWant() {return sTitleQuickWant;}
    public static void setTitleQuickWant(String title) { sTitleQuickWant = title; }

    public static String getDescription() {return sDescription;}
    public static void setDescription(String description) { sDescription = description; }

    public static String getExtraInfo() {return sExtraInfo;}
    public static void setExtraInfo(String extraInfo) { sExtraInfo = extraInfo; }

    public static boolean isYouTellMe() {return sYouTellMe;}
    public static void setYouTellMe(boolean youTellMe) { sYouTellMe = youTellMe; }

    public static Double getStartFrom() {return sStartFrom;}
    public static void setStartFrom(double startFrom) { sStartFrom = startFrom; }

    public static Double getUpto() {return sUpto;}
    public static void setUpto(double upto) { sUpto = upto; }

    public static Currency getCurrency() {return sCurrency;}
    public static void setCurrency(Currency currency) { sCurrency = currency; }

    public static Country getCountry() {return sCountry;}
    public static void setCountry(Country country) { sCountry = country; }

    public static Category getCategory() {return sCategory;}
    public static void setCategory(Category category) { sCategory = category; }

    public static ShippingMethod getShippingMethod() {return sShippingMethod;}
    public static void setShippingMethod(ShippingMethod shippingMethod) { sShippingMethod = shippingMethod; }

    public static ArrayList<String> getListURLWantPhoto() {return sListURLWantPhoto;}
    public static void setListURLWantPhoto(ArrayList<String> urls) { sListURLWantPhoto = urls; }

    public static ArrayList<Country> getListCountry() {return sListCountry;}
    public static void setListCountry(ArrayList<Country> countries) { sListCountry = countries; }

    public static ArrayList<Country> getListCountrySuggest() {return sListCountrySuggest;}
    public static void setListCountrySuggest(ArrayList<Country> countries) { sListCountrySuggest = countries; }

    public static ArrayList<Country> getListCountrySelected() {return sListCountrySelected;}
    public static void setListCountrySelected(ArrayList<Country> countries) { sListCountrySelected = countries; }

    public static ArrayList<Currency> getListAllCurrence() {return sListAllCurrence;}
    public static void setListAllCurrence(ArrayList<Currency> currencies) { sListAllCurrence = currencies; }

    public static ArrayList<Currency> getListPopularCurrency() {return sListPopularCurrency;}
    public static void setListPopularCurrency(ArrayList<Currency> currencies) { sListPopularCurrency = currencies; }

    public static void setListCategory(ArrayList<Category> categories) { sListCategory = categories; }

    public static void setListShippingMethod(ArrayList<ShippingMethod> methods) { sListShippingMethod = methods; }

    public static int getStartSelectCountryFrom() {return sStartSelectCountryFrom;}
    public static void setStartSelectCountryFrom(int from) { sStartSelectCountryFrom = from; }

    public static boolean isCallFromShipTo() {return sCallFromShipTo;}
    public static void setCallFromShipTo(boolean callFromShipTo) { sCallFromShipTo = callFromShipTo; }

    public static boolean isCallFromMyProfile() {return sCallFromMyProfile;}
    public static void setCallFromMyProfile(boolean callFromMyProfile) { sCallFromMyProfile = callFromMyProfile; }
}
