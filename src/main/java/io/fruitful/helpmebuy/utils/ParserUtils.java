/*
 * Turns push-notification JSON and Parse query results into app model objects. The two
 * synchronized chat methods file each ChatMessage into a two-level map keyed first by help id and
 * then by the caller-supplied message id. They mutate and return the same outer map unless it was
 * null, and they report a failure by returning null. The four list methods map ParseObjects that
 * carry a "value" field into Category, Country, Currency and ShippingMethod objects, dropping null
 * entries and the "No Preference" choice. Chat times in the JSON are rendered through
 * TimeUtils.getDateString.
 */
package io.fruitful.helpmebuy.utils;

import com.parse.ParseObject;

import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.Currency;
import io.fruitful.helpmebuy.model.ShippingMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Parser string to objects
 */
public final class ParserUtils {

    private static final String TAG = "ParserUtils";
    /**
     * @param listMessage           messages grouped by help id
     * @param dataChatMessageObject json object
     * @param chatMessageId         chat message object id
     * @param currentUserId         id of the current user
     * @return messages grouped by help id, or null on error
     */
    public static synchronized HashMap<String, HashMap<String, ChatMessage>> getChatMessage(HashMap<String, HashMap<String, ChatMessage>> listMessage, JSONObject dataChatMessageObject, String chatMessageId,
                                                                                            String currentUserId) {
        // A null map is replaced by a fresh one, so callers must keep the returned map rather than
        // rely on the one they passed.
        if (listMessage == null) {
            listMessage = new HashMap<>();
        }
        // A null JSON object leaves the map untouched and returns it as is.
        if (dataChatMessageObject != null) {
            try {
                ChatMessage chatMessage = new ChatMessage();
                // Both "type" and "helpId" must be present; otherwise nothing is added, no
                // exception is raised, and the map comes back unchanged.
                if (dataChatMessageObject.has("type") && dataChatMessageObject.has("helpId")) {
                    if (dataChatMessageObject.has("content")) {
                        chatMessage.setContent(dataChatMessageObject.getString("content"));
                    }
                    if (dataChatMessageObject.has("senderId")) {
                        chatMessage.setSenderId(dataChatMessageObject.getString("senderId"));
                    }
                    // A message counts as the user's own (0) only when both ids are non-null and
                    // equal; a missing sender or a missing current user id makes it received (1).
                    if (chatMessage.getSenderId() != null && currentUserId != null && currentUserId.equals(chatMessage.getSenderId())) {
                        chatMessage.setMessageUser(0);// is author message
                    } else {
                        chatMessage.setMessageUser(1);// is receive message
                    }
                    if (dataChatMessageObject.has("senderName")) {
                        chatMessage.setSenderName(dataChatMessageObject.getString("senderName"));
                    }
                    if (dataChatMessageObject.has("dateLongTime")) {
                        // dateLongTime holds epoch milliseconds as text. getDateString renders it
                        // with the d MMM yyyy pattern in the default time zone and falls back to
                        // the raw text when it is not a number.
                        chatMessage.setTimeSend(TimeUtils.getDateString(TimeUtils.d_MMM_yyyy_HH_mm_aa, dataChatMessageObject.getString("dateLongTime")));
                    }
                    if (dataChatMessageObject.has("helpId")) {
                        chatMessage.setHelpId(dataChatMessageObject.getString("helpId"));
                    }

                    if (dataChatMessageObject.has("alert")) {
                        chatMessage.setAlert(dataChatMessageObject.getString("alert"));
                    }
                    if (dataChatMessageObject.has("title")) {
                        chatMessage.setTitle(dataChatMessageObject.getString("title"));
                    }
                    if (dataChatMessageObject.has("chatMessageId")) {
                        chatMessage.setObjectId(dataChatMessageObject.getString("chatMessageId"));
                    }
                    if (dataChatMessageObject.has(" imageLink")) {
                        chatMessage.setMediaPhoto(dataChatMessageObject.getString(" imageLink"));
                    }
                    if (dataChatMessageObject.has("newHelpStatus")) {
                        // Integer.valueOf throws on non-numeric text, and the outer catch then
                        // turns the whole call into a null return.
                        chatMessage.setNewStatus(Integer.valueOf(dataChatMessageObject.getString("newHelpStatus")));
                    }
                    if (dataChatMessageObject.has("helpStatusSubRecord")) {
                        chatMessage.setStatusSubrecord(Integer.valueOf(dataChatMessageObject.getString("helpStatusSubRecord")));
                    }
                    //set type message
                    if ("text_chat".equals(dataChatMessageObject.getString("type"))) {
                        // Type codes: text_chat maps to 1, image_chat to 2 and help_status_changed
                        // to 5; any other type leaves the message type at the ChatMessage default.
                        chatMessage.setMessageType(1);
                    } else if ("image_chat".equals(dataChatMessageObject.getString("type"))) {
                        chatMessage.setMessageType(2);
                    } else if ("help_status_changed".equals(dataChatMessageObject.getString("type"))) {
                        chatMessage.setMessageType(5);
                    }
                    // The inner map is keyed by the chatMessageId argument, not by the id read
                    // from the JSON, so a repeated argument replaces the earlier message for that
                    // help. A help id that maps to null gets a new inner map.
                    if (listMessage.containsKey(chatMessage.getHelpId())) {
                        HashMap<String, ChatMessage> currentListHelpMessage = listMessage.get(chatMessage.getHelpId());
                        if (currentListHelpMessage == null) {
                            currentListHelpMessage = new HashMap<>();
                        }
                        currentListHelpMessage.put(chatMessageId, chatMessage);
                        listMessage.put(chatMessage.getHelpId(), currentListHelpMessage);
                    } else {
                        HashMap<String, ChatMessage> currentListHelpMessage = new HashMap<>();
                        currentListHelpMessage.put(chatMessageId, chatMessage);
                        listMessage.put(chatMessage.getHelpId(), currentListHelpMessage);
                    }
                }
            } catch (Exception e) {
                // Any exception discards the map and returns null, so callers must handle a null
                // result.
                listMessage = null;
            }
        }

        return listMessage;
    }

    /**
     * @param listMessage   messages grouped by help id
     * @param chatMessage   chat message to store
     * @param chatMessageId chat message object id
     * @return messages grouped by help id, or null on error
     */
    public static synchronized HashMap<String, HashMap<String, ChatMessage>> updateChatMessage(HashMap<String, HashMap<String, ChatMessage>> listMessage, ChatMessage chatMessage, String chatMessageId) {
        // As in getChatMessage, a null map is replaced and the caller must use the returned
        // reference.
        if (listMessage == null) {
            listMessage = new HashMap<>();
        }
        try {
            // Files the message under its own help id and the supplied id, replacing any message
            // already stored under that pair. A null help id is a legal HashMap key, so all such
            // messages share one group.
            if (listMessage.containsKey(chatMessage.getHelpId())) {
                HashMap<String, ChatMessage> currentListHelpMessage = listMessage.get(chatMessage.getHelpId());
                if (currentListHelpMessage == null) {
                    currentListHelpMessage = new HashMap<>();
                }
                currentListHelpMessage.put(chatMessageId, chatMessage);
                //update list message with each chat message id
                listMessage.put(chatMessage.getHelpId(), currentListHelpMessage);
            } else {
                HashMap<String, ChatMessage> currentListHelpMessage = new HashMap<>();
                currentListHelpMessage.put(chatMessageId, chatMessage);
                listMessage.put(chatMessage.getHelpId(), currentListHelpMessage);
            }

        } catch (Exception e) {
            // A null chatMessage throws on getHelpId and ends here with a null return.
            listMessage = null;
        }

        return listMessage;
    }

    /**
     * list category
     */
    public static ArrayList<Category> getListCategory(List<ParseObject> listDataObject) {
        // A null source list yields null rather than an empty list.
        if (listDataObject == null) {
            return null;
        }
        ArrayList<Category> listCategory = null;
        try {
            listCategory = new ArrayList<Category>();
            for (ParseObject category : listDataObject) {
                if (category != null) {
                    Category categoryObject = new Category();
                    categoryObject.setObjectId(category.getObjectId());
                    // Entries without a "value", or whose value is exactly "No Preference", are
                    // dropped, so the result can be shorter than the input. For values Books, No
                    // Preference and Toys it holds two categories.
                    if (category.has(("value")) == true &&
                            "No Preference".equals(category.getString("value").toString()) == false) {
                        categoryObject.setValue(category.getString("value"));
                        listCategory.add(categoryObject);
                    }

                }
            }
        } catch (Exception e) {
            // Any exception, such as a null value string failing on toString, makes the whole
            // result null rather than a partial list.
            listCategory = null;
        }
        return listCategory;
    }

    /**
     * list country
     */
    public static ArrayList<Country> getListCountry(List<ParseObject> listDataObject) {
        // Same null handling and filtering as getListCategory, applied to Country objects.
        if (listDataObject == null) {
            return null;
        }
        ArrayList<Country> listCountry = null;
        try {
            listCountry = new ArrayList<Country>();
            for (ParseObject country : listDataObject) {
                if (country != null) {
                    Country countryObject = new Country();
                    countryObject.setObjectId(country.getObjectId());
                    if (country.has(("value")) == true &&
                            "No Preference".equals(country.getString("value").toString()) == false) {
                        countryObject.setValue(country.getString("value"));
                        listCountry.add(countryObject);
                    }
                }
            }
        } catch (Exception e) {
            listCountry = null;
        }
        return listCountry;
    }

    /**
     * list currency
     */
    public static ArrayList<Currency> getListCurrency(List<ParseObject> listDataObject) {
        if (listDataObject == null) {
            return null;
        }
        ArrayList<Currency> listCurrency = null;
        // Unlike the category and country versions, no catch surrounds this loop, so an exception
        // while reading an entry propagates to the caller.
        listCurrency = new ArrayList<Currency>();
        for (ParseObject currency : listDataObject) {
            if (currency != null) {
                Currency currencyObject = new Currency();
                currencyObject.setObjectId(currency.getObjectId());
                if (currency.has(("value")) == true &&
                        "No Preference".equals(currency.getString("value").toString()) == false) {
                    currencyObject.setValue(currency.getString("value"));
                    listCurrency.add(currencyObject);
                }
            }
        }

        return listCurrency;
    }

    /**
     * list shipping method
     */
    public static ArrayList<ShippingMethod> getListShippingMethod(List<ParseObject> listDataObject) {
        if (listDataObject == null) {
            return null;
        }
        ArrayList<ShippingMethod> listShippingMethod = null;
        // Filters the same way as getListCurrency, and exceptions likewise propagate.
        listShippingMethod = new ArrayList<ShippingMethod>();
        for (ParseObject shippingMethod : listDataObject) {
            if (shippingMethod != null) {
                ShippingMethod shippingMethodObject = new ShippingMethod();
                shippingMethodObject.setObjectId(shippingMethod.getObjectId());
                if (shippingMethod.has(("value")) == true &&
                        "No Preference".equals(shippingMethod.getString("value").toString()) == false) {
                    shippingMethodObject.setValue(shippingMethod.getString("value"));
                    listShippingMethod.add(shippingMethodObject);
                }
            }
        }

        return listShippingMethod;
    }

}
