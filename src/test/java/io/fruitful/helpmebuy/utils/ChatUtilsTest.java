package io.fruitful.helpmebuy.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.fruitful.helpmebuy.BackendTest;

public class ChatUtilsTest extends BackendTest {

    @Test
    public void statusChangeIsSentThroughThePushCloudFunction() throws Exception {
        final List<Object> done = new ArrayList<Object>();
        HashMap<String, Object> params = ChatUtils.chatStatus("helper", "4", "9", "help", "Deal proposed",
                "want", ChatUtils.channelChat("wanter"), "1 Jan 2015 - 10:00 AM",
                (result, e) -> done.add(e == null ? "ok" : e));

        waitUntil(() -> !done.isEmpty());
        assertEquals("ok", done.get(0));
        assertEquals("[CHANNEL_wanter]", params.get("channels").toString());
        @SuppressWarnings("unchecked")
        HashMap<String, Object> data = (HashMap<String, Object>) params.get("data");
        assertEquals("help_status_changed", data.get("type"));
        assertEquals("io.fruitful.helpmebuy.UPDATE_STATUS", data.get("action"));
    }

    @Test
    public void missingSubRecordIsSentEmpty() throws Exception {
        final List<Object> done = new ArrayList<Object>();
        HashMap<String, Object> params = ChatUtils.chatStatus("helper", "4", null, "help", "alert",
                "want", ChatUtils.channelChat("wanter"), "time", (result, e) -> done.add("called"));
        waitUntil(() -> !done.isEmpty());
        assertEquals("", ((HashMap<?, ?>) params.get("data")).get("helpStatusSubRecord"));
    }
}
