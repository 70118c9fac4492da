/*
 * Checks that ChatUtils.chatStatus, given null as its fourth argument, returns params whose "data"
 * map holds an empty string under "helpStatusSubRecord".
 */
package io.fruitful.helpmebuy.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.fruitful.helpmebuy.BackendTest;

public class ChatUtilsTest extends BackendTest {

    @Test
    public void missingSubRecordIsSentEmpty() throws Exception {
        // The callback adds to this list, and the assertion waits until it is non-empty before
        // reading the params.
        final List<Object> done = new ArrayList<Object>();
        HashMap<String, Object> params = ChatUtils.chatStatus("helper", "4", null, "help", "alert",
                "want", ChatUtils.channelChat("wanter"), "time", (result, e) -> done.add("called"));
        waitUntil(() -> !done.isEmpty());
        assertEquals("", ((HashMap<?, ?>) params.get("data")).get("helpStatusSubRecord"));
    }
}
