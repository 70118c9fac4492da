package io.fruitful.helpmebuy.push;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import io.fruitful.helpmebuy.utils.ChatUtils;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device side of push delivery: reads what the backend's push stand-in recorded for a
 * user's channel and hands it to the app's receiver as the intent Parse would broadcast.
 */
public final class PushDelivery {
    /** The pushes recorded so far for the user's channel, oldest first. */
    public static JSONArray recorded(String userId) throws Exception {
        URL url = new URL("http://localhost:1337/push/recorded?channel=" + ChatUtils.channelChat(userId));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Broadcasts one recorded push to the app, as Parse does with a push that names an action. */
    public static void deliver(JSONObject push) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(push.getJSONObject("data").getString("action"))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.parse.Data", push.getJSONObject("data").toString()));
    }
}
