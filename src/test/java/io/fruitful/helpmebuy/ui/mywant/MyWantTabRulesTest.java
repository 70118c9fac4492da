/*
 * Saves eight wants of one logged-in wanter, each titled after its counters and status. It then
 * runs the three tab queries through inBackground and compares the sorted titles each query
 * returns with the wants that belong in that tab.
 */
package io.fruitful.helpmebuy.ui.mywant;

import static org.junit.Assert.assertEquals;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.utils.QueryUtils;

/**
 * The rule the My Want tabs rest on: a want's help counters and status decide the tabs it is in.
 */
public class MyWantTabRulesTest extends MyWantScreens {

    @Test
    public void countersAndStatusDecideTheTabs() throws Exception {
        logIn("Rulo");
        // The wants go in one batch because creation order does not matter here: titles() sorts
        // each result before the comparison.
        ParseObject.saveAll(Arrays.asList(
                want("new", 0, 0, 0, 0),
                want("negotiating", 2, 0, 0, 0),
                want("confirmed", 0, 1, 0, 0),
                want("negotiating and confirmed", 1, 1, 0, 0),
                want("completed", 0, 0, 1, 0),
                want("confirmed and completed", 0, 1, 1, 0),
                want("cancelled new", 0, 0, 0, 4),
                want("cancelled confirmed", 0, 1, 0, 4)));

        assertEquals(Arrays.asList("negotiating", "negotiating and confirmed", "new"),
                inBackground(() -> titles(QueryUtils.queryWantChat(Want.getQuery(), userId, 0, 0, false))));
        // One want can sit in two tabs: "negotiating and confirmed" is expected both in the chat
        // tab above and in this confirm tab.
        assertEquals(Arrays.asList("confirmed", "confirmed and completed", "negotiating and confirmed"),
                inBackground(() -> titles(QueryUtils.queryWantConfirm(Want.getQuery(), userId, 0, 0, false))));
        // Status 4 puts a want in this tab whatever its counters. "cancelled confirmed" has a
        // confirmed help yet is absent from the confirm tab, and "cancelled new" is absent from
        // the chat tab.
        assertEquals(Arrays.asList("cancelled confirmed", "cancelled new", "completed", "confirmed and completed"),
                inBackground(() -> titles(QueryUtils.queryWantCompleted(Want.getQuery(), userId, 0, 0, false))));
    }

    /**
     * Sorting makes the assertion independent of the order in which the query returns rows.
     */
    private static List<String> titles(List<Want> wants) {
        List<String> titles = new ArrayList<String>();
        for (Want want : wants) {
            titles.add(want.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }
}
