package io.fruitful.helpmebuy.utils;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.FavoriteWant;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.ListHelpsObject;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;

import java.util.Vector;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class QueryUtils {
    private static final String TAG = "QueryUtils";
    private static final String preFix = "CHANNEL_";

    /**
     * A want query kept to the wants bought from the country or with no preference, as
     * DiscoverFragment's loaders build it; "any where" (or no country) keeps them all.
     */
    public static ParseQuery<Want> queryWantBuyFrom(String country) {
        Context context = HMBApplication.getAppContext();
        if (country == null || country.equals(context.getString(R.string.any_where))) {
            return ParseQuery.getQuery(Want.class);
        }
        List<ParseQuery<Want>> listQuery = new ArrayList<ParseQuery<Want>>();
        listQuery.add(Want.getQuery().whereContains("buyFrom", context.getString(R.string.no_preference)));
        listQuery.add(Want.getQuery().whereContains("buyFrom", country));
        return ParseQuery.or(listQuery);
    }

    public static ArrayList<Want> queryWant(ParseQuery<Want> query, final String userId) {
        ArrayList<Want> wants = null;
        List<Want> wantList = null;
        try {
            wantList = query.find();
            if(wantList != null && wantList.size() > 0) {
                try {
                    ParseObject.pinAll(wantList);
                    Log.i("queryWant", "#######wantList Pin Successful######");
                }
                catch (ParseException ex) {
                    Log.i("queryWant", "#######wantList Pin failed######");
                }
                wants = new ArrayList<Want>();
                final Vector<Byte> itemNumber = new Vector<Byte>();
                int count = 0;
                for (final Want want : wantList) {
                    if (want != null && want.getObjectId() != null) {
                        if(want.getHelpsNumber() >= want.getMaxHelper()) {
                            continue;
                        }
                        ArrayList<String> wantPhoto = new ArrayList<String>();
                        if (want.has("photo1")) {
                            ParseFile file = want.getParseFile("photo1");
                            if (file != null && file.getUrl() != null) {
                                wantPhoto.add(file.getUrl());
                            }
                        }
                        if (want.has("photo2")) {
                            ParseFile file = want.getParseFile("photo2");
                            if (file != null && file.getUrl() != null) {
                                wantPhoto.add(file.getUrl());
                            }
                        }
                        if (want.has("photo3")) {
                            ParseFile file = want.getParseFile("photo3");
                            if (file != null && file.getUrl() != null) {
                                wantPhoto.add(file.getUrl());
                            }
                        }
                        if (want.has("photo4")) {
                            ParseFile file = want.getParseFile("photo4");
                            if (file != null && file.getUrl() != null) {
                                wantPhoto.add(file.getUrl());
                            }
                        }
                        want.setWantPhoto(wantPhoto);

                        /**
                         * Set whether current want is my favorite or not
                         */
                        if (userId != null && !"".equals(userId)) {
                            final ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
                            favoriteWantParseQuery.whereEqualTo("adderId", userId);
                            favoriteWantParseQuery.whereEqualTo("favoritedWantId", want.getObjectId());
                            count++;
                            favoriteWantParseQuery.getFirstInBackground(new GetCallback<FavoriteWant>() {

                                @Override
                                public void done(FavoriteWant object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    Log.i(TAG, "" + itemNumber.size());
                                    if (object != null) {
                                        want.setIsFavorite(true);
                                        try {
                                            object.pin();
                                            Log.i("queryWant", "#######FavoriteWant Pin Successful######");
                                        }
                                        catch (ParseException ex) {
                                            Log.i("queryWant", "#######FavoriteWant Pin failed######");
                                        }
                                    } else {
                                        want.setIsFavorite(false);
                                    }
                                }
                            });
                        }

                        if (want.getDeliverDate() != null) {
                            want.setDeliverDateString(TimeUtils.getDateFromAutoTimeZone(want.getDeliverDate(), "d MMM yyyy"));
                        }
                        if (want.getUpdatedAt() != null) {
                            want.setUpdatedAtString(TimeUtils.getDateFromAutoTimeZone(want.getUpdatedAt(), "d MMM yyyy"));
                        }

                        if (want.getWanterId() != null) {
                            ParseQuery<ParseUser> parseUserParseQuery = ParseQuery.getQuery(ParseUser.class);
                            parseUserParseQuery.whereEqualTo("objectId", want.getWanterId());
                            count++;
                            parseUserParseQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    Log.i(TAG, "" + itemNumber.size());
                                }
                            });

                            /**
                             * Set profile picture of the wanter
                             */
                            final ParseQuery<UserProfile> userProfileParseQuery = ParseQuery.getQuery(UserProfile.class);
                            userProfileParseQuery.whereEqualTo("userId", want.getWanterId());
                            count++;
                            userProfileParseQuery.getFirstInBackground(new GetCallback<UserProfile>() {

                                @Override
                                public void done(UserProfile userProfile, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    Log.i(TAG, "" + itemNumber.size());
                                    if (userProfile != null && userProfile.has("profilePicture")) {
                                        ParseFile file = userProfile.getParseFile("profilePicture");
                                        if (file != null && file.getUrl() != null) {
                                            want.setUserProfilePicture(file.getUrl());
                                        }
                                    }
                                }
                            });
                        }
                        wants.add(want);
                    }
                }
                long beginTime = TimeUtils.getCurrentTime();
                while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                }
            }
        }
        catch (ParseException ex) {
        }
        return wants;
    }

    public static ArrayList<Want> queryWantFromLocalDatastore(ParseQuery<Want> query, final String userId) {
        ArrayList<Want> wants = null;
        List<Want> wantList = null;
        try {
            query.fromLocalDatastore();
            wantList = query.find();
            if(wantList != null && wantList.size() > 0) {
                wants = new ArrayList<Want>();
                final Vector<Byte> itemNumber = new Vector<Byte>();
                int count = 0;
                for (final Want want : wantList) {
                    if (want != null && want.getObjectId() != null) {
                        if(want.getHelpsNumber() >= want.getMaxHelper()) {
                            continue;
                        }
                        ArrayList<String> wantPhoto = new ArrayList<String>();
                        if (want.has("photo1")) {
                            ParseFile file = want.getParseFile("photo1");
                            if (file != null && file.getUrl() != null) {
                                wantPhoto.add(file.getUrl());
                            }
                        }
                        if (want.has("photo2")) {
                            ParseFile file = want.getParseFile("photo2");
                            if (file != null && file.getUrl() != null) {
                                wantPhoto.add(file.getUrl());
                            }
                        }
                        if (want.has("photo3")) {
                            ParseFile file = want.getParseFile("photo3");
                            if (file != null && file.getUrl() != null) {
                                wantPhoto.add(file.getUrl());
                            }
                        }
                        if (want.has("photo4")) {
                            ParseFile file = want.getParseFile("photo4");
                            if (file != null && file.getUrl() != null) {
                                wantPhoto.add(file.getUrl());
                            }
                        }
                        want.setWantPhoto(wantPhoto);

                        /**
                         * Set whether current want is my favorite or not
                         */
                        if (userId != null && !"".equals(userId)) {
                            final ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
                            favoriteWantParseQuery.whereEqualTo("adderId", userId);
                            favoriteWantParseQuery.whereEqualTo("favoritedWantId", want.getObjectId());
                            count++;
                            favoriteWantParseQuery.fromLocalDatastore();
                            favoriteWantParseQuery.getFirstInBackground(new GetCallback<FavoriteWant>() {

                                @Override
                                public void done(FavoriteWant object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    Log.i(TAG, "" + itemNumber.size());
                                    if (object != null) {
                                        want.setIsFavorite(true);
                                    } else {
                                        want.setIsFavorite(false);
                                    }
                                }
                            });
                        }

                        if (want.getDeliverDate() != null) {
                            want.setDeliverDateString(TimeUtils.getDateFromAutoTimeZone(want.getDeliverDate(), "d MMM yyyy"));
                        }
                        if (want.getUpdatedAt() != null) {
                            want.setUpdatedAtString(TimeUtils.getDateFromAutoTimeZone(want.getUpdatedAt(), "d MMM yyyy"));
                        }

                        if (want.getWanterId() != null) {
                            ParseQuery<ParseUser> parseUserParseQuery = ParseQuery.getQuery(ParseUser.class);
                            parseUserParseQuery.whereEqualTo("objectId", want.getWanterId());
                            parseUserParseQuery.fromLocalDatastore();
                            count++;
                            parseUserParseQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    Log.i(TAG, "" + itemNumber.size());
                                }
                            });

                            /**
                             * Set profile picture of the wanter
                             */
                            final ParseQuery<UserProfile> userProfileParseQuery = ParseQuery.getQuery(UserProfile.class);
                            userProfileParseQuery.whereEqualTo("userId", want.getWanterId());
                            userProfileParseQuery.fromLocalDatastore();
                            count++;
                            userProfileParseQuery.getFirstInBackground(new GetCallback<UserProfile>() {

                                @Override
                                public void done(UserProfile userProfile, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    Log.i(TAG, "" + itemNumber.size());
                                    if (userProfile != null && userProfile.has("profilePicture")) {
                                        ParseFile file = userProfile.getParseFile("profilePicture");
                                        if (file != null && file.getUrl() != null) {
                                            want.setUserProfilePicture(file.getUrl());
                                        }
                                    }
                                }
                            });
                        }
                        wants.add(want);
                    }
                }
                long beginTime = TimeUtils.getCurrentTime();
                while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                }
            }
        }
        catch (ParseException ex) {
        }
        return wants;
    }

    public static ArrayList<Want> queryFavoriteWant(ParseQuery<FavoriteWant> favoriteWantParseQuery, final String userId) {
        ArrayList<Want> wants = null;
        List<FavoriteWant> favoriteWantList = null;
        try {
            favoriteWantList = favoriteWantParseQuery.find();
            if(favoriteWantList != null && favoriteWantList.size() > 0) {
                wants = new ArrayList<Want>();
                final Vector<Byte> itemNumber = new Vector<Byte>();
                int count = 0;
                for (FavoriteWant favoriteWant : favoriteWantList) {
                    if(favoriteWant != null && favoriteWant.getFavoritedWantId() != null) {
                        ParseQuery<Want> query = ParseQuery.getQuery(Want.class);
                        query.whereEqualTo("objectId", favoriteWant.getFavoritedWantId());
                        final Want want = query.getFirst();
                        if (want != null && want.getObjectId() != null) {
                            ArrayList<String> wantPhoto = new ArrayList<String>();
                            if (want.has("photo1")) {
                                ParseFile file = want.getParseFile("photo1");
                                if (file != null && file.getUrl() != null) {
                                    wantPhoto.add(file.getUrl());
                                }
                            }
                            if (want.has("photo2")) {
                                ParseFile file = want.getParseFile("photo2");
                                if (file != null && file.getUrl() != null) {
                                    wantPhoto.add(file.getUrl());
                                }
                            }
                            if (want.has("photo3")) {
                                ParseFile file = want.getParseFile("photo3");
                                if (file != null && file.getUrl() != null) {
                                    wantPhoto.add(file.getUrl());
                                }
                            }
                            if (want.has("photo4")) {
                                ParseFile file = want.getParseFile("photo4");
                                if (file != null && file.getUrl() != null) {
                                    wantPhoto.add(file.getUrl());
                                }
                            }
                            want.setWantPhoto(wantPhoto);
                            want.setIsFavorite(true);
                            if (want.getDeliverDate() != null) {
                                want.setDeliverDateString(TimeUtils.getDateFromAutoTimeZone(want.getDeliverDate(), "d MMM yyyy"));
                            }
                            if (want.getUpdatedAt() != null) {
                                want.setUpdatedAtString(TimeUtils.getDateFromAutoTimeZone(want.getUpdatedAt(), "d MMM yyyy"));
                            }

                            if (want.getWanterId() != null) {
                                ParseQuery<ParseUser> parseUserParseQuery = ParseQuery.getQuery(ParseUser.class);
                                parseUserParseQuery.whereEqualTo("objectId", want.getWanterId());
                                count++;
                                parseUserParseQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                    @Override
                                    public void done(ParseUser object, ParseException e) {
                                        itemNumber.add(new Byte("1"));
                                        Log.i(TAG, "" + itemNumber.size());
                                    }
                                });

                                /**
                                 * Set profile picture of the wanter
                                 */
                                final ParseQuery<UserProfile> userProfileParseQuery = ParseQuery.getQuery(UserProfile.class);
                                userProfileParseQuery.whereEqualTo("userId", want.getWanterId());
                                count++;
                                userProfileParseQuery.getFirstInBackground(new GetCallback<UserProfile>() {

                                    @Override
                                    public void done(UserProfile userProfile, ParseException e) {
                                        itemNumber.add(new Byte("1"));
                                        Log.i(TAG, "" + itemNumber.size());
                                        if (userProfile != null && userProfile.has("profilePicture")) {
                                            ParseFile file = userProfile.getParseFile("profilePicture");
                                            if (file != null && file.getUrl() != null) {
                                                want.setUserProfilePicture(file.getUrl());
                                            }
                                        }
                                    }
                                });
                            }
                            wants.add(want);
                        }
                    }
                }
                long beginTime = TimeUtils.getCurrentTime();
                while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                }
            }
        }
        catch (ParseException ex) {
            wants = null;
        }
        return wants;
    }

    public static ArrayList<Want> queryWantChat(ParseQuery<Want> queryChatWant, String userId, int page, final int size) {
        ArrayList<Want> arrayList = new ArrayList<Want>();
        try {
            if(HMBApplication.getInstance().mHMBPref != null && queryChatWant != null) {
                queryChatWant.whereEqualTo("wanterId", userId);
                queryChatWant.orderByDescending("updatedDate");
                queryChatWant.whereGreaterThanOrEqualTo("negotiatingHelpsNumber", 0);
                queryChatWant.whereNotEqualTo("status", 4);
                queryChatWant.setLimit(50);
                queryChatWant.setSkip(page * 50);
                List<Want> listWantChat = queryChatWant.find();
                if (listWantChat != null) {
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    int count = 0;
                    if (listWantChat != null && listWantChat.size() > 0) {
                        ArrayList<Want> wantArrayList = (ArrayList<Want>) listWantChat;
                        int i = size;
                        for (final Want want : wantArrayList) {
                            want.setOrder(++i);
                            if (want != null && want.getObjectId() != null) {
                                if (want.getUpdatedAt() != null) {
                                    want.setUpdatedAtString(TimeUtils.getDateFromAutoTimeZone(want.getUpdatedAt(), "dd MMM yyyy"));
                                }
                                final ParseQuery<Help> queryHelp = Help.getQuery();
                                queryHelp.whereEqualTo("wanterId", HMBApplication.getInstance().mHMBPref.getObjectIdUser());
                                queryHelp.whereEqualTo("wantId", want.getObjectId());
                                count++;
                                queryHelp.findInBackground(new FindCallback<Help>() {
                                    @Override
                                    public void done(List<Help> object, ParseException e) {
                                        itemNumber.add(new Byte("1"));
                                        if (object != null && object.size() > 0) {
                                            int countMessage = 0;
                                            for (Help help : object) {
                                                countMessage += help.getNumberUnreadMessageWanter();
                                            }
                                            want.setNumberUnreadMessage(countMessage);
                                        }
                                    }
                                });
                                if ((want.getNegotiatingHelpsNumber() == 0 
                                        && want.getConfirmedHelpsNumber() == 0 
                                        && want.getCompletedHelpsNumber() == 0)
                                        || want.getNegotiatingHelpsNumber() > 0) {
                                    arrayList.add(want);
                                }
                            }
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return arrayList;
    }
    
    public static ArrayList<Want> queryWantChat(ParseQuery<Want> queryChatWant, String userId, int page, final int size, final boolean fromLocalDatastore) {
        ArrayList<Want> arrayList = new ArrayList<Want>();
        try {
            if(HMBApplication.getInstance().mHMBPref != null && queryChatWant != null) {
                queryChatWant.whereEqualTo("wanterId", userId);
                queryChatWant.orderByDescending("updatedDate");
                queryChatWant.whereGreaterThanOrEqualTo("negotiatingHelpsNumber", 0);
                queryChatWant.whereNotEqualTo("status", 4);
                queryChatWant.setLimit(50);
                queryChatWant.setSkip(page * 50);
                if(fromLocalDatastore) {
                    queryChatWant.fromLocalDatastore();
                }
                List<Want> listWantChat = queryChatWant.find();
                Log.i("queryWantChat", "#######Num of Items listWantChat:" + listWantChat.size());
                if(!fromLocalDatastore) {
                    try {
                        ParseObject.pinAll(listWantChat);
                        Log.i("LoadWantChatTask", "#######Pin Successful######");
                    }
                    catch (ParseException ex) {
                        Log.i("LoadWantChatTask", "#######Pin failed######");
                    }
                }
                if (listWantChat != null) {
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    int count = 0;
                    if (listWantChat != null && listWantChat.size() > 0) {
                        final ArrayList<Want> wantArrayList = new ArrayList<Want>();
                        wantArrayList.addAll(listWantChat);
                        int i = size;
                        final List<Help> helpArrayList = new ArrayList<Help>();
                        final int loopLimit = wantArrayList.size();
                        for (final Want want : wantArrayList) {
                            want.setOrder(++i);
                            if (want != null && want.getObjectId() != null) {
                                if (want.getUpdatedAt() != null) {
                                    want.setUpdatedAtString(TimeUtils.getDateFromAutoTimeZone(want.getUpdatedAt(), "dd MMM yyyy"));
                                }
                                final ParseQuery<Help> queryHelp = Help.getQuery();
                                queryHelp.whereEqualTo("wanterId", HMBApplication.getInstance().mHMBPref.getObjectIdUser());
                                queryHelp.whereEqualTo("wantId", want.getObjectId());
                                if (fromLocalDatastore == true) {
                                    queryHelp.fromLocalDatastore();
                                    Log.i("queryWantChat", "#######Query Help of Wants from LocalDatastore");
                                }
                                count++;
                                queryHelp.findInBackground(new FindCallback<Help>() {
                                    @Override
                                    public void done(List<Help> object, ParseException e) {
                                        if (object != null) {
                                            helpArrayList.addAll(object);
                                        }
                                        itemNumber.add(new Byte("1"));
                                        if (object != null && object.size() > 0) {
                                            int countMessage = 0;
                                            for (Help help : object) {
                                                countMessage += help.getNumberUnreadMessageWanter();
                                            }
                                            want.setNumberUnreadMessage(countMessage);
                                        }
                                        if (itemNumber.size() == loopLimit) {
                                            if (!fromLocalDatastore) {
                                                try {
                                                    ParseObject.pinAll(helpArrayList);
                                                }
                                                catch (ParseException ex) {
                                                    Log.i("LoadWantChatTask", "#######Pin MY_WANTS_HELP failed######");
                                                }
                                            }
                                        }
                                    }
                                });
                                if ((want.getNegotiatingHelpsNumber() == 0
                                        && want.getConfirmedHelpsNumber() == 0
                                        && want.getCompletedHelpsNumber() == 0)
                                        || want.getNegotiatingHelpsNumber() > 0) {
                                    arrayList.add(want);
                                }
                            }
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e("QueryUtils", "queryWantChat", ex);
        }
        return arrayList;
    }

    public static ArrayList<Want> queryWantConfirm(ParseQuery<Want> queryChatWant, String userId, int page, final int size) {
        ArrayList<Want> wants = new ArrayList<Want>();
        if(queryChatWant != null) {
            try {
                queryChatWant.whereEqualTo("wanterId", userId);
                queryChatWant.orderByDescending("updatedDate");
                queryChatWant.whereGreaterThan("confirmedHelpsNumber", 0);
                queryChatWant.whereNotEqualTo("status", 4);
                queryChatWant.setLimit(10);
                queryChatWant.setSkip(page * 10);
                List<Want> listWantChat = queryChatWant.find();
                if (listWantChat != null) {
                    if (listWantChat != null && listWantChat.size() > 0) {
                        ArrayList<Want> arrayList = (ArrayList<Want>) listWantChat;
                        int i = size;
                        final Vector<Byte> itemNumber = new Vector<Byte>();
                        int count = 0;
                        for (final Want want : arrayList) {
                            want.setOrder(++i);
                            if (want != null && want.getObjectId() != null) {
                                if (want.getUpdatedAt() != null) {
                                    want.setUpdatedAtString(TimeUtils.getDateFromAutoTimeZone(want.getUpdatedAt(), "dd MMM yyyy"));
                                }
                                ParseQuery<Help> queryHelp = Help.getQuery();
                                queryHelp.whereEqualTo("wanterId", HMBApplication.getInstance().mHMBPref.getObjectIdUser());
                                queryHelp.whereEqualTo("wantId", want.getObjectId());
                                count++;
                                queryHelp.findInBackground(new FindCallback<Help>() {
                                    @Override
                                    public void done(List<Help> object, ParseException e) {
                                        itemNumber.add(new Byte("1"));
                                        if (object != null && object.size() > 0) {
                                            int countMessage = 0;
                                            for (Help help : object) {
                                                countMessage += help.getNumberUnreadMessageWanter();
                                            }
                                            want.setNumberUnreadMessage(countMessage);
                                        }
                                    }
                                });
                                wants.add(want);
                            }
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
            catch (Exception ex) {
            }
        }
        return wants;
    }
    
    public static ArrayList<Want> queryWantConfirm(ParseQuery<Want> queryChatWant, String userId, int page, final int size, final boolean fromLocalDatastore) {
        ArrayList<Want> wants = new ArrayList<Want>();
        if(queryChatWant != null) {
            try {
                queryChatWant.whereEqualTo("wanterId", userId);
                queryChatWant.orderByDescending("updatedDate");
                queryChatWant.whereGreaterThan("confirmedHelpsNumber", 0);
                queryChatWant.whereNotEqualTo("status", 4);
                queryChatWant.setLimit(10);
                queryChatWant.setSkip(page * 10);
                if(fromLocalDatastore) {
                    queryChatWant.fromLocalDatastore();
                }
                List<Want> listWantChat = queryChatWant.find();
                if (listWantChat != null) {
                    if (listWantChat != null && listWantChat.size() > 0) {
                        if(!fromLocalDatastore) {
                            try {
                                ParseObject.pinAll(listWantChat);
                                Log.i("LoadWantChatTask", "#######Pin Successful######");
                            }
                            catch (ParseException ex) {
                                Log.i("LoadWantChatTask", "#######Pin failed######");
                            }
                        }
                        final ArrayList<Want> wantArrayList = new ArrayList<Want>();
                        wantArrayList.addAll(listWantChat);
                        int i = size;
                        final Vector<Byte> itemNumber = new Vector<Byte>();
                        int count = 0;
                        final List<Help> helpArrayList = new ArrayList<Help>();
                        final int loopLimit = wantArrayList.size();
                        for (final Want want : wantArrayList) {
                            want.setOrder(++i);
                            if (want != null && want.getObjectId() != null) {
                                if (want.getUpdatedAt() != null) {
                                    want.setUpdatedAtString(TimeUtils.getDateFromAutoTimeZone(want.getUpdatedAt(), "dd MMM yyyy"));
                                }
                                ParseQuery<Help> queryHelp = Help.getQuery();
                                queryHelp.whereEqualTo("wanterId", HMBApplication.getInstance().mHMBPref.getObjectIdUser());
                                queryHelp.whereEqualTo("wantId", want.getObjectId());
                                if (fromLocalDatastore == true) {
                                    queryHelp.fromLocalDatastore();
                                }
                                count++;
                                queryHelp.findInBackground(new FindCallback<Help>() {
                                    @Override
                                    public void done(List<Help> object, ParseException e) {
                                        if (object != null) {
                                            helpArrayList.addAll(object);
                                        }
                                        itemNumber.add(new Byte("1"));
                                        if (object != null && object.size() > 0) {
                                            int countMessage = 0;
                                            for (Help help : object) {
                                                countMessage += help.getNumberUnreadMessageWanter();
                                            }
                                            want.setNumberUnreadMessage(countMessage);
                                        }
                                        if (itemNumber.size() == loopLimit) {
                                            if (!fromLocalDatastore) {
                                                try {
                                                    ParseObject.pinAll(helpArrayList);
                                                }
                                                catch (ParseException ex) {
                                                    Log.i("LoadWantChatTask", "#######Pin MY_WANTS_HELP failed######");
                                                }
                                            }
                                        }
                                    }
                                });
                                wants.add(want);
                            }
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
            catch (Exception ex) {
            }
        }
        return wants;
    }

    public static ArrayList<Want> queryWantCompleted(ParseQuery<Want> queryCompletedWant, String userId, int page, final int size) {
        ArrayList<Want> wants = new ArrayList<Want>();
        if(queryCompletedWant != null) {
            try {
                queryCompletedWant.whereEqualTo("wanterId", userId);
                queryCompletedWant.whereGreaterThan("completedHelpsNumber", 0);

                final ParseQuery<Want> queryWantCancel = ParseQuery.getQuery(Want.class);
                queryWantCancel.whereEqualTo("wanterId", userId);
                queryWantCancel.whereEqualTo("status", 4);

                List<ParseQuery<Want>> queries = new ArrayList<ParseQuery<Want>>();
                queries.add(queryCompletedWant);
                queries.add(queryWantCancel);

                ParseQuery<Want> finalQuery = ParseQuery.or(queries);

                finalQuery.setLimit(10);
                finalQuery.setSkip(page * 10);
                finalQuery.orderByDescending("updatedDate");

                List<Want> listWantChat = finalQuery.find();
                if (listWantChat != null) {
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    int count = 0;
                    if (listWantChat != null && listWantChat.size() > 0) {
                        ArrayList<Want> arrayList = (ArrayList<Want>) listWantChat;
                        int i = size;
                        for (final Want want : arrayList) {
                            want.setOrder(++i);
                            if (want != null && want.getObjectId() != null) {
                                if (want.getUpdatedAt() != null) {
                                    want.setUpdatedAtString(TimeUtils.getDateFromAutoTimeZone(want.getUpdatedAt(), "dd MMM yyyy"));
                                }
                                ParseQuery<Help> queryHelp = Help.getQuery();
                                queryHelp.whereEqualTo("wanterId", HMBApplication.getInstance().mHMBPref.getObjectIdUser());
                                queryHelp.whereEqualTo("wantId", want.getObjectId());
                                count++;
                                queryHelp.findInBackground(new FindCallback<Help>() {
                                    @Override
                                    public void done(List<Help> object, ParseException e) {
                                        itemNumber.add(new Byte("1"));
                                        if (object != null && object.size() > 0) {
                                            int countMessage = 0;
                                            for (Help help : object) {
                                                countMessage += help.getNumberUnreadMessageWanter();
                                            }
                                            want.setNumberUnreadMessage(countMessage);
                                        }
                                    }
                                });
                                if(want != null) {
                                    wants.add(want);
                                }
                            }
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.i("ExceptionCompleted", "ExceptionCompleted");
            }
        }
        return wants;
    }
    
    public static ArrayList<Want> queryWantCompleted(ParseQuery<Want> queryCompletedWant, String userId, int page, final int size, final boolean fromLocalDatastore) {
        ArrayList<Want> wants = new ArrayList<Want>();
        if(queryCompletedWant != null) {
            try {
                queryCompletedWant.whereEqualTo("wanterId", userId);
                queryCompletedWant.whereGreaterThan("completedHelpsNumber", 0);
                if(fromLocalDatastore) {
                    queryCompletedWant.fromLocalDatastore();    
                }

                final ParseQuery<Want> queryWantCancel = ParseQuery.getQuery(Want.class);
                queryWantCancel.whereEqualTo("wanterId", userId);
                queryWantCancel.whereEqualTo("status", 4);
                if(fromLocalDatastore) {
                    queryWantCancel.fromLocalDatastore();
                }

                List<ParseQuery<Want>> queries = new ArrayList<ParseQuery<Want>>();
                queries.add(queryCompletedWant);
                queries.add(queryWantCancel);

                ParseQuery<Want> finalQuery = ParseQuery.or(queries);

                finalQuery.setLimit(10);
                finalQuery.setSkip(page * 10);
                finalQuery.orderByDescending("updatedDate");
                if(fromLocalDatastore) {
                    finalQuery.fromLocalDatastore();
                }

                List<Want> listWantChat = finalQuery.find();
                if (listWantChat != null) {
                    if(!fromLocalDatastore) {
                        try {
                            ParseObject.pinAll(listWantChat);
                            Log.i("LoadWantCompletedTask", "#######Pin Successful######");
                        }
                        catch (ParseException ex) {
                            Log.i("LoadWantCompletedTask", "#######Pin failed######");
                        }
                    }
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    int count = 0;
                    if (listWantChat != null && listWantChat.size() > 0) {
                        final ArrayList<Want> wantArrayList = new ArrayList<Want>();
                        wantArrayList.addAll(listWantChat);
                        int i = size;
                        final List<Help> helpArrayList = new ArrayList<Help>();
                        final int loopLimit = wantArrayList.size();
                        for (final Want want : wantArrayList) {
                            want.setOrder(++i);
                            if (want != null && want.getObjectId() != null) {
                                if (want.getUpdatedAt() != null) {
                                    want.setUpdatedAtString(TimeUtils.getDateFromAutoTimeZone(want.getUpdatedAt(), "dd MMM yyyy"));
                                }
                                ParseQuery<Help> queryHelp = Help.getQuery();
                                queryHelp.whereEqualTo("wanterId", HMBApplication.getInstance().mHMBPref.getObjectIdUser());
                                queryHelp.whereEqualTo("wantId", want.getObjectId());
                                if (fromLocalDatastore == true) {
                                    queryHelp.fromLocalDatastore();
                                    Log.i("queryWantChat", "#######Query Help of Wants from LocalDatastore");
                                }
                                count++;
                                queryHelp.findInBackground(new FindCallback<Help>() {
                                    @Override
                                    public void done(List<Help> object, ParseException e) {
                                        if (object != null) {
                                            helpArrayList.addAll(object);
                                        }
                                        itemNumber.add(new Byte("1"));
                                        if (object != null && object.size() > 0) {
                                            int countMessage = 0;
                                            for (Help help : object) {
                                                countMessage += help.getNumberUnreadMessageWanter();
                                            }
                                            want.setNumberUnreadMessage(countMessage);
                                        }
                                        if (itemNumber.size() == loopLimit) {
                                            if (!fromLocalDatastore) {
                                                try {
                                                    ParseObject.pinAll(helpArrayList);
                                                }
                                                catch (ParseException ex) {
                                                    Log.i("LoadWantCompletedTask", "#######Pin MY_WANTS_HELP failed######");
                                                }
                                            }
                                        }
                                    }
                                });
                                if(want != null) {
                                    wants.add(want);
                                }
                            }
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.i("ExceptionCompleted", "ExceptionCompleted");
            }
        }
        return wants;
    }

    public static ArrayList<Help> queryHelpChat(ParseQuery<Help> queryChatHelp, String userId, int page, final int size) {
        ArrayList<Help> helps = new ArrayList<Help>();
        if(queryChatHelp != null) {
            try {
                queryChatHelp.whereEqualTo("helperId", userId);
                queryChatHelp.orderByDescending("updatedAt");
                queryChatHelp.whereLessThanOrEqualTo("status", 3);
                queryChatHelp.setLimit(10);
                queryChatHelp.setSkip(page * 10);
                List<Help> listHelpChat = queryChatHelp.find();
                if (listHelpChat != null) {
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    int count = 0;
                    if (listHelpChat != null && listHelpChat.size() > 0) {
                        ArrayList<Help> helpArrayList = (ArrayList<Help>) listHelpChat;
                        int i = size;
                        for (final Help item : helpArrayList) {
                            item.setOrder(++i);
                            item.setCountMessageUnread(item.getNumberUnreadMessageHelper());
                            ParseQuery<UserProfile> queryUserProfile = UserProfile.getQuery();
                            queryUserProfile.whereEqualTo("userId", item.getWanterId());
                            count++;
                            queryUserProfile.getFirstInBackground(new GetCallback<UserProfile>() {
                                @Override
                                public void done(UserProfile object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getProfilePicture() != null) {
                                        item.setAvatar(object.getProfilePicture().getUrl());
                                        Log.i("AvatarHelp", object.getProfilePicture().getUrl());
                                    }
                                }
                            });
                            ParseQuery<Want> queryWant = Want.getQuery();
                            queryWant.whereEqualTo("objectId", item.getWantId());
                            count++;
                            queryWant.getFirstInBackground(new GetCallback<Want>() {
                                @Override
                                public void done(Want object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getPhotoOne() != null) {
                                        item.setImageWant(object.getPhotoOne().getUrl());
                                    }
                                }
                            });
                            helps.add(item);
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.i("Exception", ex.getMessage());
            }
        }
        return helps;
    }
    
    public static ArrayList<Help> queryHelpChat(ParseQuery<Help> queryChatHelp, String userId, int page, final int size, final boolean fromLocalDatastore) {
        ArrayList<Help> helps = new ArrayList<Help>();
        if(queryChatHelp != null) {
            try {
                queryChatHelp.whereEqualTo("helperId", userId);
                queryChatHelp.orderByDescending("updatedAt");
                queryChatHelp.whereLessThanOrEqualTo("status", 3);
                queryChatHelp.setLimit(10);
                queryChatHelp.setSkip(page * 10);
                if(fromLocalDatastore == true) {
                    queryChatHelp.fromLocalDatastore();
                    Log.i("queryChatHelp", "#######Query Help (Chat) from LocalDatastore");
                }
                List<Help> listHelpChat = queryChatHelp.find();
                if (listHelpChat != null) {
                    if (!fromLocalDatastore) {
                        try {
                            ParseObject.pinAll(listHelpChat);
                            Log.i("queryChatHelp", "#######Pin Successful######");
                        }
                        catch (ParseException ex) {
                            Log.i("queryChatHelp", "#######Pin failed######");
                        }
                    }
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    int count = 0;
                    if (listHelpChat != null && listHelpChat.size() > 0) {
                        final ArrayList<Help> helpArrayList = new ArrayList<Help>();
                        helpArrayList.addAll(listHelpChat);
                        int i = size;
                        final int loopLimit = listHelpChat.size();
                        final List<UserProfile> userProfileArrayList = new ArrayList<UserProfile>();
                        final List<Want> wantArrayList = new ArrayList<Want>();
                        for (final Help item : helpArrayList) {
                            item.setOrder(++i);
                            item.setCountMessageUnread(item.getNumberUnreadMessageHelper());
                            ParseQuery<UserProfile> queryUserProfile = UserProfile.getQuery();
                            queryUserProfile.whereEqualTo("userId", item.getWanterId());
                            if (fromLocalDatastore == true) {
                                queryUserProfile.fromLocalDatastore();
                            }
                            count++;
                            queryUserProfile.getFirstInBackground(new GetCallback<UserProfile>() {
                                @Override
                                public void done(UserProfile object, ParseException e) {
                                    if (object != null) {
                                        itemNumber.add(new Byte("1"));
                                        if (object.getProfilePicture() != null) {
                                            item.setAvatar(object.getProfilePicture().getUrl());
                                            Log.i("AvatarHelp", object.getProfilePicture().getUrl());
                                        }
                                        if (!fromLocalDatastore) {
                                            userProfileArrayList.add(object);
                                            if (userProfileArrayList.size() == loopLimit) {
                                                try {
                                                    ParseObject.pinAll(userProfileArrayList);
                                                }
                                                catch (ParseException ex) {
                                                    Log.i("queryChatHelp", "#######userProfile Pin failed######");
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            ParseQuery<Want> queryWant = Want.getQuery();
                            queryWant.whereEqualTo("objectId", item.getWantId());
                            if (fromLocalDatastore == true) {
                                queryWant.fromLocalDatastore();
                            }
                            count++;
                            queryWant.getFirstInBackground(new GetCallback<Want>() {
                                @Override
                                public void done(Want object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getPhotoOne() != null) {
                                        item.setImageWant(object.getPhotoOne().getUrl());
                                    }
                                    if(!fromLocalDatastore) {
                                        wantArrayList.add(object);
                                        if (wantArrayList.size() == loopLimit) {
                                            try {
                                                ParseObject.pinAll(wantArrayList);
                                            }
                                            catch (ParseException ex) {
                                                Log.i("queryChatHelp", "#######want Pin failed######");
                                            }
                                        }
                                    }
                                }
                            });
                            helps.add(item);
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.i("Exception", ex.getMessage());
            }
        }
        return helps;
    }

    public static ArrayList<Help> queryHelpConfirm(ParseQuery<Help> queryChatHelp, String userId, int page, final int size) {
        ArrayList<Help> helps = new ArrayList<Help>();
        if(queryChatHelp != null) {
            try {
                queryChatHelp.whereEqualTo("helperId", userId);
                queryChatHelp.orderByDescending("updatedAt");
                queryChatHelp.whereGreaterThan("status", 3);
                queryChatHelp.whereLessThanOrEqualTo("status", 8);
                queryChatHelp.setLimit(10);
                queryChatHelp.setSkip(page * 10);
                List<Help> listHelpChat = queryChatHelp.find();
                if (listHelpChat != null) {
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    int count = 0;
                    if (listHelpChat != null && listHelpChat.size() > 0) {
                        ArrayList<Help> helpArrayList = (ArrayList<Help>) listHelpChat;
                        int i = size;
                        for (final Help item : helpArrayList) {
                            item.setOrder(++i);
                            item.setCountMessageUnread(item.getNumberUnreadMessageHelper());
                            ParseQuery<UserProfile> queryUserProfile = UserProfile.getQuery();
                            queryUserProfile.whereEqualTo("userId", item.getWanterId());
                            count++;
                            queryUserProfile.getFirstInBackground(new GetCallback<UserProfile>() {
                                @Override
                                public void done(UserProfile object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getProfilePicture() != null) {
                                        item.setAvatar(object.getProfilePicture().getUrl());
                                    }
                                }
                            });
                            ParseQuery<Want> queryWant = Want.getQuery();
                            queryWant.whereEqualTo("objectId", item.getWantId());
                            count++;
                            queryWant.getFirstInBackground(new GetCallback<Want>() {
                                @Override
                                public void done(Want object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getPhotoOne() != null) {
                                        item.setImageWant(object.getPhotoOne().getUrl());
                                    }
                                }
                            });
                            helps.add(item);
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.i("Exception", ex.getMessage());
            }
        }
        return helps;
    }
    
    public static ArrayList<Help> queryHelpConfirm(ParseQuery<Help> queryChatHelp, String userId, int page, final int size, final boolean fromLocalDatastore) {
        ArrayList<Help> helps = new ArrayList<Help>();
        if(queryChatHelp != null) {
            try {
                queryChatHelp.whereEqualTo("helperId", userId);
                queryChatHelp.orderByDescending("updatedAt");
                queryChatHelp.whereGreaterThan("status", 3);
                queryChatHelp.whereLessThanOrEqualTo("status", 8);
                queryChatHelp.setLimit(10);
                queryChatHelp.setSkip(page * 10);
                if (fromLocalDatastore == true) {
                    queryChatHelp.fromLocalDatastore();
                    Log.i("queryConfirmHelp", "#######Query Help (Confirm) from LocalDatastore");
                }
                List<Help> listHelpChat = queryChatHelp.find();
                if (listHelpChat != null) {
                    if (!fromLocalDatastore) {
                        try {
                            ParseObject.pinAll(listHelpChat);
                            Log.i("queryConfirmHelp", "#######Pin Successful######");
                        }
                        catch (ParseException ex) {
                            Log.i("queryConfirmHelp", "#######Pin failed######");
                        }
                    }
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    int count = 0;
                    if (listHelpChat != null && listHelpChat.size() > 0) {
                        final ArrayList<Help> helpArrayList = new ArrayList<Help>();
                        helpArrayList.addAll(listHelpChat);
                        int i = size;
                        final int loopLimit = listHelpChat.size();
                        final List<UserProfile> userProfileArrayList = new ArrayList<UserProfile>();
                        final List<Want> wantArrayList = new ArrayList<Want>();
                        for (final Help item : helpArrayList) {
                            item.setOrder(++i);
                            item.setCountMessageUnread(item.getNumberUnreadMessageHelper());
                            ParseQuery<UserProfile> queryUserProfile = UserProfile.getQuery();
                            queryUserProfile.whereEqualTo("userId", item.getWanterId());
                            if (fromLocalDatastore == true) {
                                queryUserProfile.fromLocalDatastore();
                            }
                            count++;
                            queryUserProfile.getFirstInBackground(new GetCallback<UserProfile>() {
                                @Override
                                public void done(UserProfile object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getProfilePicture() != null) {
                                        item.setAvatar(object.getProfilePicture().getUrl());
                                    }
                                    if (!fromLocalDatastore) {
                                        userProfileArrayList.add(object);
                                        if (userProfileArrayList.size() == loopLimit) {
                                            try {
                                                ParseObject.pinAll(userProfileArrayList);
                                            }
                                            catch (ParseException ex) {
                                                Log.i("queryConfirmHelp", "#######userProfile Pin failed######");
                                            }
                                        }
                                    }
                                }
                            });
                            ParseQuery<Want> queryWant = Want.getQuery();
                            queryWant.whereEqualTo("objectId", item.getWantId());
                            if (fromLocalDatastore == true) {
                                queryWant.fromLocalDatastore();
                            }
                            count++;
                            queryWant.getFirstInBackground(new GetCallback<Want>() {
                                @Override
                                public void done(Want object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getPhotoOne() != null) {
                                        item.setImageWant(object.getPhotoOne().getUrl());
                                    }
                                    if (!fromLocalDatastore) {
                                        wantArrayList.add(object);
                                        if (wantArrayList.size() == loopLimit) {
                                            try {
                                                ParseObject.pinAll(wantArrayList);
                                            }
                                            catch (ParseException ex) {
                                                Log.i("queryConfirmHelp", "#######want Pin failed######");
                                            }
                                        }
                                    }
                                }
                            });
                            helps.add(item);
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.i("Exception", ex.getMessage());
            }
        }
        return helps;
    }

    public static ArrayList<Help> queryHelpCompleted(ParseQuery<Help> queryChatHelp, String userId, int page, final int size) {
        ArrayList<Help> helps = new ArrayList<Help>();
        if(queryChatHelp != null) {
            try {
                queryChatHelp.whereEqualTo("helperId", userId);
                queryChatHelp.orderByDescending("updatedAt");
                queryChatHelp.whereGreaterThan("status", 8);
                queryChatHelp.whereLessThanOrEqualTo("status", 11);
                queryChatHelp.setLimit(10);
                queryChatHelp.setSkip(page * 10);
                List<Help> listHelpChat = queryChatHelp.find();
                if (listHelpChat != null) {
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    int count = 0;
                    if (listHelpChat != null && listHelpChat.size() > 0) {
                        ArrayList<Help> helpArrayList = (ArrayList<Help>) listHelpChat;
                        int i = size;
                        for (final Help item : helpArrayList) {
                            item.setOrder(++i);
                            item.setCountMessageUnread(item.getNumberUnreadMessageHelper());
                            ParseQuery<UserProfile> queryUserProfile = UserProfile.getQuery();
                            queryUserProfile.whereEqualTo("userId", item.getWanterId());
                            count++;
                            queryUserProfile.getFirstInBackground(new GetCallback<UserProfile>() {
                                @Override
                                public void done(UserProfile object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getProfilePicture() != null) {
                                        item.setAvatar(object.getProfilePicture().getUrl());
                                    }
                                }
                            });
                            ParseQuery<Want> queryWant = Want.getQuery();
                            queryWant.whereEqualTo("objectId", item.getWantId());
                            count++;
                            queryWant.getFirstInBackground(new GetCallback<Want>() {
                                @Override
                                public void done(Want object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getPhotoOne() != null) {
                                        item.setImageWant(object.getPhotoOne().getUrl());
                                    }
                                }
                            });
                            helps.add(item);
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.i("Exception", ex.getMessage());
            }
        }
        return helps;
    }
    
    public static ArrayList<Help> queryHelpCompleted(ParseQuery<Help> queryChatHelp, String userId, int page, final int size, final boolean fromLocalDatastore) {
        ArrayList<Help> helps = new ArrayList<Help>();
        if(queryChatHelp != null) {
            try {
                queryChatHelp.whereEqualTo("helperId", userId);
                queryChatHelp.orderByDescending("updatedAt");
                queryChatHelp.whereGreaterThan("status", 8);
                queryChatHelp.whereLessThanOrEqualTo("status", 11);
                queryChatHelp.setLimit(10);
                queryChatHelp.setSkip(page * 10);
                if (fromLocalDatastore == true) {
                    queryChatHelp.fromLocalDatastore();
                    Log.i("queryChatHelp", "#######Query Help (Confirm) from LocalDatastore");
                }
                List<Help> listHelpChat = queryChatHelp.find();
                if (listHelpChat != null) {
                    if (!fromLocalDatastore) {
                        try {
                            ParseObject.pinAll(listHelpChat);
                            Log.i("queryChatHelp", "#######Pin Successful######");
                        }
                        catch (ParseException ex) {
                            Log.i("queryChatHelp", "#######Pin failed######");
                        }
                    }
                    final Vector<Byte> itemNumber = new Vector<Byte>();
                    int count = 0;
                    if (listHelpChat != null && listHelpChat.size() > 0) {
                        final ArrayList<Help> helpArrayList = new ArrayList<Help>();
                        helpArrayList.addAll(listHelpChat);
                        int i = size;
                        final int loopLimit = listHelpChat.size();
                        final List<UserProfile> userProfileArrayList = new ArrayList<UserProfile>();
                        final List<Want> wantArrayList = new ArrayList<Want>();
                        for (final Help item : helpArrayList) {
                            item.setOrder(++i);
                            item.setCountMessageUnread(item.getNumberUnreadMessageHelper());
                            ParseQuery<UserProfile> queryUserProfile = UserProfile.getQuery();
                            queryUserProfile.whereEqualTo("userId", item.getWanterId());
                            if (fromLocalDatastore == true) {
                                queryUserProfile.fromLocalDatastore();
                            }
                            count++;
                            queryUserProfile.getFirstInBackground(new GetCallback<UserProfile>() {
                                @Override
                                public void done(UserProfile object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getProfilePicture() != null) {
                                        item.setAvatar(object.getProfilePicture().getUrl());
                                    }
                                    if (!fromLocalDatastore) {
                                        userProfileArrayList.add(object);
                                        if (userProfileArrayList.size() == loopLimit) {
                                            try {
                                                ParseObject.pinAll(userProfileArrayList);
                                            }
                                            catch (ParseException ex) {
                                                Log.i("queryChatHelp", "#######userProfile Pin failed######");
                                            }
                                        }
                                    }
                                }
                            });
                            ParseQuery<Want> queryWant = Want.getQuery();
                            queryWant.whereEqualTo("objectId", item.getWantId());
                            if (fromLocalDatastore == true) {
                                queryWant.fromLocalDatastore();
                            }
                            count++;
                            queryWant.getFirstInBackground(new GetCallback<Want>() {
                                @Override
                                public void done(Want object, ParseException e) {
                                    itemNumber.add(new Byte("1"));
                                    if (object != null && object.getPhotoOne() != null) {
                                        item.setImageWant(object.getPhotoOne().getUrl());
                                    }
                                    if (!fromLocalDatastore) {
                                        wantArrayList.add(object);
                                        if (wantArrayList.size() == loopLimit) {
                                            try {
                                                ParseObject.pinAll(wantArrayList);
                                            }
                                            catch (ParseException ex) {
                                                Log.i("queryChatHelp", "#######want Pin failed######");
                                            }
                                        }
                                    }
                                }
                            });
                            helps.add(item);
                        }
                        long beginTime = TimeUtils.getCurrentTime();
                        while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.i("Exception", ex.getMessage());
            }
        }
        return helps;
    }

    public static ArrayList<Help> queryHelp(ParseQuery<Help> queryHelp, String userId) {
        ArrayList<Help> helps = null;
        try {
            helps = new ArrayList<Help>();
            queryHelp.whereEqualTo("helperId", userId);
            queryHelp.orderByDescending("createdAt");
            queryHelp.setLimit(10);
            List<Help> listHelp = queryHelp.find();
            if (listHelp == null) {
                Log.i("Null", "Null");
                helps = null;
            }
            else {
                final Vector<Byte> itemNumber = new Vector<Byte>();
                int count = 0;
                if (listHelp != null && listHelp.size() > 0) {
                    ArrayList<Help> helpArrayList = (ArrayList<Help>) listHelp;
                    for (final Help item : helpArrayList) {
                        ParseQuery<ChatMessage> queryChatMessage = ChatMessage.getQuery();
                        queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                        queryChatMessage.whereEqualTo("isRead", false);
                        count++;
                        queryChatMessage.countInBackground(new CountCallback() {
                            @Override
                            public void done(int count, ParseException e) {
                                itemNumber.add(new Byte("1"));
                                item.setCountMessageUnread(count);
                            }
                        });
                        ParseQuery<UserProfile> queryUserProfile = UserProfile.getQuery();
                        queryUserProfile.whereEqualTo("userId", item.getWanterId());
                        count++;
                        queryUserProfile.getFirstInBackground(new GetCallback<UserProfile>() {
                            @Override
                            public void done(UserProfile object, ParseException e) {
                                itemNumber.add(new Byte("1"));
                                if (object != null && object.getProfilePicture() != null) {
                                    item.setAvatar(object.getProfilePicture().getUrl());
                                }
                            }
                        });
                        ParseQuery<Want> queryWant = Want.getQuery();
                        queryWant.whereEqualTo("objectId", item.getWantId());
                        count++;
                        queryWant.getFirstInBackground(new GetCallback<Want>() {
                            @Override
                            public void done(Want object, ParseException e) {
                                itemNumber.add(new Byte("1"));
                                if (object != null && object.getPhotoOne() != null) {
                                    item.setImageWant(object.getPhotoOne().getUrl());
                                }
                            }
                        });
                        helps.add(item);
                    }
                    long beginTime = TimeUtils.getCurrentTime();
                    while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.i("Exception", ex.getMessage());
            helps = null;
        }
        return helps;
    }

    public static ListHelpsObject getListNegotiate(ParseQuery<Help> queryHelp, final String wantId, String wanterId, final Context context) {
        ListHelpsObject listHelpsObject = new ListHelpsObject();
        List<Pair<String, ArrayList<Help>>> listNegotiate = null;
        final List<String> listHelpIds = new ArrayList<String>();
        if(queryHelp != null) {
            final ArrayList<ArrayList<Help>> listGroup = new ArrayList<ArrayList<Help>>();
            final ArrayList<Help> listNegotiating = new ArrayList<Help>();
            final ArrayList<Help> listSuspended = new ArrayList<Help>();
            final ArrayList<Help> listRejected = new ArrayList<Help>();
            final ArrayList<Help> listBlocked = new ArrayList<Help>();
            final ArrayList<Help> listOrderPlace = new ArrayList<Help>();
            final ArrayList<Help> listProductShipped = new ArrayList<Help>();
            final ArrayList<Help> listProductReceivedCompleted = new ArrayList<Help>();
            final ArrayList<Help> listDealAccepted = new ArrayList<Help>();
            final ArrayList<Help> listPaymentMade = new ArrayList<Help>();
            final ArrayList<Help> listRefundRequest = new ArrayList<Help>();
            final ArrayList<Help> listRefundAccepted = new ArrayList<Help>();
            final ArrayList<Help> listRefundCompleted = new ArrayList<Help>();
            try {
                queryHelp.whereEqualTo("wanterId", wanterId);
                queryHelp.whereEqualTo("wantId", wantId);
                List<Help> listHelps = queryHelp.find();
                if (listHelps != null && listHelps.size() > 0) {
                    Log.i("Helps", listHelps.size() + "");
                    String url = null;
                    final ParseQuery<ChatMessage> queryChatMessage = ParseQuery.getQuery(ChatMessage.class);
                    queryChatMessage.orderByDescending("createdAt");
                    for (final Help item : listHelps) {
                        if (item != null) {
                            if(item.isBlocked()) {
                                if(getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listBlocked.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.isSuspended()) {
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if (chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listSuspended.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                             }
                            else if (item.getHelpStatus() == 2 || item.getHelpStatus() == 1) {
                                UserProfile userProfile = getUserProfileById(item.getHelperId());
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listNegotiating.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 3) {
                                url = null;
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null) {
                                    url = getUserProfileById(item.getHelperId()).getProfilePicture().getUrl();
                                }
                                if (url != null) {
                                    item.setAvatar(url);
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listOrderPlace.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 4) {
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listDealAccepted.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 5) {
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listPaymentMade.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 6) {
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listProductShipped.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 11) {
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listProductReceivedCompleted.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 7) {
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listRefundRequest.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 8) {
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listRefundAccepted.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 10) {
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listRefundCompleted.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 9) {
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listRejected.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                        }
                    }
                }
                listGroup.add(listNegotiating);
                listGroup.add(listOrderPlace);
                listGroup.add(listDealAccepted);
                listGroup.add(listPaymentMade);
                listGroup.add(listProductShipped);
                listGroup.add(listProductReceivedCompleted);
                listGroup.add(listRefundRequest);
                listGroup.add(listRefundAccepted);
                listGroup.add(listRefundCompleted);
                listGroup.add(listSuspended);
                listGroup.add(listRejected);
                listGroup.add(listBlocked);

                listNegotiate = getAllData(listGroup, context);
            }
            catch (Exception ex) {
            }

            listHelpsObject.setListHelps(listNegotiate);
            listHelpsObject.setListHelpIds(listHelpIds);
        }

        return listHelpsObject;
    }

    public static ListHelpsObject getListNegotiate(ParseQuery<Help> queryHelp, final String wantId, String wanterId, final Context context, boolean fromLocalDatastore) {
        ListHelpsObject listHelpsObject = new ListHelpsObject();
        List<Pair<String, ArrayList<Help>>> listNegotiate = null;
        final List<String> listHelpIds = new ArrayList<String>();
        if(queryHelp != null) {
            final ArrayList<ArrayList<Help>> listGroup = new ArrayList<ArrayList<Help>>();
            ArrayList<Help> listNegotiating = new ArrayList<Help>();
            ArrayList<Help> listSuspended = new ArrayList<Help>();
            ArrayList<Help> listRejected = new ArrayList<Help>();
            ArrayList<Help> listBlocked = new ArrayList<Help>();
            ArrayList<Help> listOrderPlace = new ArrayList<Help>();
            ArrayList<Help> listProductShipped = new ArrayList<Help>();
            ArrayList<Help> listProductReceivedCompleted = new ArrayList<Help>();
            ArrayList<Help> listDealAccepted = new ArrayList<Help>();
            ArrayList<Help> listPaymentMade = new ArrayList<Help>();
            ArrayList<Help> listRefundRequest = new ArrayList<Help>();
            ArrayList<Help> listRefundAccepted = new ArrayList<Help>();
            ArrayList<Help> listRefundCompleted = new ArrayList<Help>();
            try {
                queryHelp.whereEqualTo("wanterId", wanterId);
                queryHelp.whereEqualTo("wantId", wantId);
                if(fromLocalDatastore) {
                    queryHelp.fromLocalDatastore();    
                }
                List<Help> listHelps = queryHelp.find();
                if (listHelps != null && listHelps.size() > 0) {
                    if(!fromLocalDatastore) {
                        try {
                            ParseObject.pinAll(listHelps);
                            Log.i("getListNegotiate", "#######Pin Successful######");
                        }
                        catch (ParseException ex) {
                            Log.i("getListNegotiate", "#######Pin failed######");
                        }
                    }
                    Log.i("Helps", listHelps.size() + "");
                    final ParseQuery<ChatMessage> queryChatMessage = ParseQuery.getQuery(ChatMessage.class);
                    queryChatMessage.orderByDescending("createdAt");
                    if(fromLocalDatastore) {
                        queryChatMessage.fromLocalDatastore();
                    }
                    for (final Help item : listHelps) {
                        if (item != null) {
                            if(item.isBlocked()) {
                                if(getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listBlocked.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.isSuspended()) {
                                if (getUserProfileById(item.getHelperId()) != null && getUserProfileById(item.getHelperId()).getProfilePicture() != null && getUserProfileById(item.getHelperId()).getProfilePicture().getUrl() != null) {
                                    item.setAvatar(getUserProfileById(item.getHelperId()).getProfilePicture().getUrl());
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if (chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listSuspended.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                             }
                            else if (item.getHelpStatus() == 2 || item.getHelpStatus() == 1) {
                                UserProfile userProfile = null;
                                if(fromLocalDatastore != true) {
                                    userProfile = getUserProfileById(item.getHelperId());
                                }
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        String url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listNegotiating.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 3) {
                                UserProfile userProfile = null;
                                if(fromLocalDatastore != true) {
                                    userProfile = getUserProfileById(item.getHelperId());
                                }
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        String url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listOrderPlace.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 4) {
                                UserProfile userProfile = null;
                                if(fromLocalDatastore != true) {
                                    userProfile = getUserProfileById(item.getHelperId());
                                }
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        String url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listDealAccepted.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 5) {
                                UserProfile userProfile = null;
                                if(fromLocalDatastore != true) {
                                    userProfile = getUserProfileById(item.getHelperId());
                                }
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        String url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listPaymentMade.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 6) {
                                UserProfile userProfile = null;
                                if(fromLocalDatastore != true) {
                                    userProfile = getUserProfileById(item.getHelperId());
                                }
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        String url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listProductShipped.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 11) {
                                UserProfile userProfile = null;
                                if(fromLocalDatastore != true) {
                                    userProfile = getUserProfileById(item.getHelperId());
                                }
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        String url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listProductReceivedCompleted.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 7) {
                                UserProfile userProfile = null;
                                if(fromLocalDatastore != true) {
                                    userProfile = getUserProfileById(item.getHelperId());
                                }
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        String url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listRefundRequest.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 8) {
                                UserProfile userProfile = null;
                                if(fromLocalDatastore != true) {
                                    userProfile = getUserProfileById(item.getHelperId());
                                }
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        String url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listRefundAccepted.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 10) {
                                UserProfile userProfile = null;
                                if(fromLocalDatastore != true) {
                                    userProfile = getUserProfileById(item.getHelperId());
                                }
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        String url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listRefundCompleted.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                            else if (item.getHelpStatus() == 9) {
                                UserProfile userProfile = null;
                                if(fromLocalDatastore != true) {
                                    userProfile = getUserProfileById(item.getHelperId());
                                }
                                if (userProfile != null) {
                                    ParseFile file = userProfile.getProfilePicture();
                                    if (file != null) {
                                        String url = file.getUrl();
                                        if (url != null) {
                                            item.setAvatar(url);
                                        }
                                    }
                                }
                                queryChatMessage.whereEqualTo("helpId", item.getObjectId());
                                queryChatMessage.whereExists("content");
                                ChatMessage chatMessage = queryChatMessage.getFirst();
                                if(chatMessage != null) {
                                    item.setLastMessage(chatMessage.getContent());
                                    item.setTimeLastMessage(chatMessage.getCreatedAt());
                                    item.setSenderName(chatMessage.getSenderName());
                                }
                                listRejected.add(item);
                                listHelpIds.add(preFix + item.getObjectId());
                            }
                        }
                    }
                }
                listGroup.add(listNegotiating);
                listGroup.add(listOrderPlace);
                listGroup.add(listDealAccepted);
                listGroup.add(listPaymentMade);
                listGroup.add(listProductShipped);
                listGroup.add(listProductReceivedCompleted);
                listGroup.add(listRefundRequest);
                listGroup.add(listRefundAccepted);
                listGroup.add(listRefundCompleted);
                listGroup.add(listSuspended);
                listGroup.add(listRejected);
                listGroup.add(listBlocked);
                listNegotiate = getAllData(listGroup, context);
            }
            catch (Exception ex) {
            }

            listHelpsObject.setListHelps(listNegotiate);
            listHelpsObject.setListHelpIds(listHelpIds);
        }
        return listHelpsObject;
    }

    public static Pair<String, ArrayList<Help>> getOneSection(int index, ArrayList<ArrayList<Help>> listgroupData, Context context) {
        String[] titles = { context.getString(R.string.negotiating_uppercase),
                            context.getString(R.string.order_placed_uppercase),
                            context.getString(R.string.deal_accepted_uppercase),
                            context.getString(R.string.payment_made_uppercase),
                            context.getString(R.string.product_shipped_uppercase),
                            context.getString(R.string.product_received_deal_completed_uppercase),
                            context.getString(R.string.refund_requested_uppercase),
                            context.getString(R.string.refund_accepted_uppercase),
                            context.getString(R.string.refund_completed_uppercase),
                            context.getString(R.string.suspended_uppercase),
                            context.getString(R.string.reject_upercase),
                            context.getString(R.string.blocked_uppercase)};
        return new Pair<String, ArrayList<Help>>(titles[index], listgroupData.get(index));
    }

    public static List<Pair<String, ArrayList<Help>>> getAllData(ArrayList<ArrayList<Help>> listgroupData, Context context) {
        List<Pair<String, ArrayList<Help>>> res = new ArrayList<Pair<String, ArrayList<Help>>>();
        for(int i = 0; i < listgroupData.size(); i++) {
            res.add(getOneSection(i, listgroupData, context));
        }
        return res;
    }

    public static class ValueComparator implements Comparator<String> {
        Map<String, Want> base;
        public ValueComparator(Map<String, Want> base) {
            this.base = base;
        }

        public int compare(String a, String b) {
            return a != null && b != null && base.get(a) != null && base.get(b) != null ? (base.get(a).getOrder() - base.get(b).getOrder()) : 1;
        }
    }

    public static class ValueComparatorHelp implements Comparator<String> {
        TreeMap<String, Help> base;
        public ValueComparatorHelp(TreeMap<String, Help> base) {
            this.base = base;
        }

        public int compare(String a, String b) {
            return a != null && b != null && base.get(a) != null && base.get(b) != null ? (base.get(a).getOrder() - base.get(b).getOrder()) : 1;
        }
    }

    public static UserProfile getUserProfileById(String id) {
        UserProfile userProfile = null;
        ParseQuery<UserProfile> query = ParseQuery.getQuery(UserProfile.class);
        query.whereEqualTo("userId", id);
        try {
            userProfile = query.getFirst();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return userProfile;
    }

    public static boolean isUserLoggedIn() {
        boolean isLoggedIn = false;
        if(HMBApplication.getInstance().getHMBPref() != null) {
            String currentUserId = HMBApplication.getInstance().getHMBPref().getObjectIdUser();
            if(currentUserId != null && !currentUserId.equals("")) {
                isLoggedIn = true;
            }
        }
        return isLoggedIn;
    }

    /**
     * Gets a Want <b>synchronously</b> and fills in the URLs of its photos.
     *
     * @param   wantId String
     *          A string represents for the ID of the want
     *
     * @return  A want from Parse server, or null if it could not be loaded
     */
    public static Want queryWantDetail(String wantId) {
        Want want = null;
        ParseQuery<Want> query = ParseQuery.getQuery(Want.class);
        query.whereEqualTo("objectId", wantId);
        try {
            want = query.getFirst();
            if(want != null) {
                ArrayList<String> wantPhoto = new ArrayList<String>();
                if (want.has("photo1")) {
                    ParseFile file = want.getParseFile("photo1");
                    if (file != null && file.getUrl() != null) {
                        wantPhoto.add(file.getUrl());
                    }
                }
                if (want.has("photo2")) {
                    ParseFile file = want.getParseFile("photo2");
                    if (file != null && file.getUrl() != null) {
                        wantPhoto.add(file.getUrl());
                    }
                }
                if (want.has("photo3")) {
                    ParseFile file = want.getParseFile("photo3");
                    if (file != null && file.getUrl() != null) {
                        wantPhoto.add(file.getUrl());
                    }
                }
                if (want.has("photo4")) {
                    ParseFile file = want.getParseFile("photo4");
                    if (file != null && file.getUrl() != null) {
                        wantPhoto.add(file.getUrl());
                    }
                }
                want.setWantPhoto(wantPhoto);
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return want;
    }

    public static int[] queryNumberBatches(String currentUserId) {
        final int[] number = new int[4];
        number[0] = 0;
        number[1] = 0;
        number[2] = 0;
        number[3] = 0;
        if(currentUserId != null && !"".equals(currentUserId)) {
            ArrayList<String> selectKeys = new ArrayList<String>();
            selectKeys.add("numberOfUnreadMessageOfHelper");
            selectKeys.add("numberOfUnreadMessageOfWanter");
            final ParseQuery<Help> queryWanter = Help.getQuery();
            queryWanter.selectKeys(selectKeys);
            queryWanter.whereEqualTo("wanterId", currentUserId);
            final Vector<Byte> itemNumber = new Vector<Byte>();
            int count = 0;
            final ParseQuery<Help> queryHelper = Help.getQuery();
            queryHelper.selectKeys(selectKeys);
            queryHelper.whereEqualTo("helperId", currentUserId);
            count++;
            queryWanter.findInBackground(new FindCallback<Help>() {
                @Override
                public void done(List<Help> object, ParseException e) {
                    if(object != null && object.size() > 0) {
                        int countWant = 0;
                        for (Help help : object) {
                            if(help != null && help.getNumberUnreadMessageWanter() > 0) {
                                countWant++;
                            }
                        }
                        number[1] = countWant;
                    }
                    itemNumber.add(new Byte("1"));
                }
            });
            count++;
            queryHelper.findInBackground(new FindCallback<Help>() {
                @Override
                public void done(List<Help> object, ParseException e) {
                    if (object != null && object.size() > 0) {
                        int countHelp = 0;
                        for (Help help : object) {
                            if (help != null && help.getNumberUnreadMessageHelper() > 0) {
                                countHelp++;
                            }
                        }
                        number[2] = countHelp;
                    }
                    itemNumber.add(new Byte("1"));
                }
            });
            long beginTime = TimeUtils.getCurrentTime();
            while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
            }
        }
        return number;
    }
    
    public static int[] queryNumberBatches(String currentUserId, final String helpId, final boolean isWanter) {
        final int[] number = new int[4];
        number[0] = 0;
        number[1] = 0;
        number[2] = 0;
        number[3] = 0;
        if(currentUserId != null && !"".equals(currentUserId)) {
            ArrayList<String> selectKeys = new ArrayList<String>();
            selectKeys.add("numberOfUnreadMessageOfHelper");
            selectKeys.add("numberOfUnreadMessageOfWanter");
            final ParseQuery<Help> queryWanter = Help.getQuery();
            queryWanter.selectKeys(selectKeys);
            queryWanter.whereEqualTo("wanterId", currentUserId);
            final Vector<Byte> itemNumber = new Vector<Byte>();
            int count = 0;
            final ParseQuery<Help> queryHelper = Help.getQuery();
            queryHelper.selectKeys(selectKeys);
            queryHelper.whereEqualTo("helperId", currentUserId);
            count++;
            queryWanter.findInBackground(new FindCallback<Help>() {
                @Override
                public void done(List<Help> object, ParseException e){
                    if(object != null && object.size() > 0) {
                        int countWant = 0;
                        for(Help help : object) {
                            if(help != null && (helpId == null || !isWanter || !help.getObjectId().equals(helpId)) && help.getNumberUnreadMessageWanter() > 0) {
                                countWant++;
                            } 
                        }
                        number[1] = countWant;
                    }
                    itemNumber.add(new Byte("1"));
                }
            });
            count++;
            queryHelper.findInBackground(new FindCallback<Help>() {
                @Override
                public void done(List<Help> object, ParseException e) {
                    if (object != null && object.size() > 0) {
                        int countHelp = 0;
                        for (Help help : object) {
                            if (help != null && (helpId == null || isWanter || !help.getObjectId().equals(helpId)) && help.getNumberUnreadMessageHelper() > 0) {
                                countHelp++;
                            }
                        }
                        number[2] = countHelp;
                    }
                    itemNumber.add(new Byte("1"));
                }
            });
            long beginTime = TimeUtils.getCurrentTime();
            while (itemNumber.size() < count && TimeUtils.getDistanceTime(beginTime, TimeUtils.getCurrentTime()) < 30000L) {
            }
        }
        return number;
    }
    
    public static void updateNumberUnread(String helpId, final boolean isWanter) {
        if(helpId != null) {
            ParseQuery<Help> queryHelp = Help.getQuery();
            if(queryHelp != null) {
                queryHelp.whereEqualTo("objectId", helpId);
                queryHelp.getFirstInBackground(new GetCallback<Help>() {
                    @Override
                    public void done(final Help object, ParseException e) {
                        if(e == null && object != null) {
                            if(!isWanter) {
                                object.setNumberUnreadMessageWanter(object.getNumberUnreadMessageWanter() + 1);
                                object.saveEventually();
                            }
                            else {
                                object.setNumberUnreadMessageHelper(object.getNumberUnreadMessageHelper() + 1);
                                object.saveEventually();
                            }
                        }
                    }
                });
            }
        }
    }
    
    public static void updatedDateWant(String wantId) {
        if(wantId != null) {
            ParseQuery<Want> queryWant = Want.getQuery();
            if (queryWant != null) {
                queryWant.whereEqualTo("objectId", wantId);
                queryWant.getFirstInBackground(new GetCallback<Want>() {
                    @Override
                    public void done(final Want object, ParseException e) {
                        if (e == null && object != null) {
                            object.setUpdatedDate(new Date());
                            object.saveEventually();
                        }
                    }
                });
            }
        }
    }
    
    public static void updateNumberHelpStatus(String wantId, int status, int newStatus) {
        if(wantId != null) {
            final int groupStatus = groupStatus(status);
            final int groupNewStatus = groupStatus(newStatus);
            ParseQuery<Want> queryWant = Want.getQuery();
            if (queryWant != null) {
                queryWant.whereEqualTo("objectId", wantId);
                queryWant.getFirstInBackground(new GetCallback<Want>() {
                    @Override
                    public void done(Want object, ParseException e) {
                        if (e == null && object != null) {
                            if(groupStatus != groupNewStatus) {
                                object = updateNumberStatusWant(object, groupStatus, groupNewStatus);
                            }
                            object.setUpdatedDate(new Date());
                            object.saveEventually();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Moves a help between the want's counters. Groups: -1 new, 0 negotiating, 1 confirmed, 2 completed.
     */
    public static Want updateNumberStatusWant(Want want, int status, int newStatus) {
        switch (status) {
            case -1:
                want.setNegotiatingHelpsNumber(want.getNegotiatingHelpsNumber() + 1);
                break;
            case 0:
                if(want.getNegotiatingHelpsNumber() > 0) {
                    want.setNegotiatingHelpsNumber(want.getNegotiatingHelpsNumber() - 1);    
                }
                if(newStatus == 1) {
                    want.setConfirmedHelpsNumber(want.getConfirmedHelpsNumber() + 1);    
                }
                else if(newStatus == 2) {
                    want.setCompletedHelpsNumber(want.getCompletedHelpsNumber() + 1);
                }
                break;
            case 1:
                if(want.getConfirmedHelpsNumber() > 0) {
                    want.setConfirmedHelpsNumber(want.getConfirmedHelpsNumber() - 1);
                }
                if(newStatus == 0) {
                    want.setNegotiatingHelpsNumber(want.getNegotiatingHelpsNumber() + 1);
                }
                else if(newStatus == 2) {
                    want.setCompletedHelpsNumber(want.getCompletedHelpsNumber() + 1);
                }
                break;
            case 2:
                if(want.getCompletedHelpsNumber() > 0) {
                    want.setCompletedHelpsNumber(want.getCompletedHelpsNumber() - 1);
                }
                if(newStatus == 0) {
                    want.setNegotiatingHelpsNumber(want.getNegotiatingHelpsNumber() + 1);
                }
                else if(newStatus == 1) {
                    want.setConfirmedHelpsNumber(want.getConfirmedHelpsNumber() + 1);
                }
                break;
            default:
                break;
        }
        return want;
    }
    
    /**
     * Maps a help status to its group: 1-3 negotiating (0), 4-8 confirmed (1), 9 and above completed (2), anything else -1.
     */
    public static int groupStatus(int status) {
        int groupStatus = -1;
        if(status >= 1 && status < 4) {
            groupStatus = 0;
        }
        else if (status >= 4 && status < 9) {
            groupStatus = 1;
        }
        else if (status >= 9) {
            groupStatus = 2;
        }
        return groupStatus;
    }
}
