/*
 * Checks QueryUtils against the backend. queryWant and queryFavoriteWant build want lists and mark
 * which wants the given user has favourited. updateNumberHelpStatus and updateNumberUnread change
 * counters on saved records, so their tests wait until the saved values change. groupStatus and
 * updateNumberStatusWant are checked on plain values, with no saving.
 */
package io.fruitful.helpmebuy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseQuery;

import org.junit.Test;

import java.util.ArrayList;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.model.FavoriteWant;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.mywant.chat.DealFixture;

public class QueryUtilsTest extends BackendTest {

    /**
     * Saves a want from "wanter" that has helpsNumber helps and a limit of maxHelper; when
     * helpsNumber equals maxHelper, the want is at its limit.
     */
    private static Want saveWant(String title, int helpsNumber, int maxHelper) throws Exception {
        Want want = new Want(title);
        want.setWanterId("wanter");
        want.setHelpsNumber(helpsNumber);
        want.setMaxHelper(maxHelper);
        want.save();
        return want;
    }

    private static FavoriteWant saveFavorite(String userId, Want want) throws Exception {
        FavoriteWant favorite = new FavoriteWant();
        favorite.setAdderId(userId);
        favorite.setFavoritedWantId(want.getObjectId());
        favorite.save();
        return favorite;
    }

    @Test
    public void queryWantDropsWantsAtTheirHelperLimitAndMarksFavourites() throws Exception {
        String title = unique("Camera");
        Want open = saveWant(title, 1, 5);
        Want other = saveWant(title, 0, 5);
        // This want is at 3 of 3 helpers, so queryWant drops it: three wants are saved and two
        // come back.
        saveWant(title, 3, 3);
        // Only the first want is favourited by "me", so only it comes back with isFavorite true.
        saveFavorite("me", open);
        final ParseQuery<Want> query = Want.getQuery();
        query.whereEqualTo("title", title);
        // Ascending createdAt order makes the result order the save order, which lets the
        // assertions compare by position.
        query.orderByAscending("createdAt");

        ArrayList<Want> wants = inBackground(() -> QueryUtils.queryWant(query, "me"));

        assertEquals(2, wants.size());
        assertEquals(open.getObjectId(), wants.get(0).getObjectId());
        assertTrue(wants.get(0).isFavorite());
        assertEquals(other.getObjectId(), wants.get(1).getObjectId());
        assertEquals(false, wants.get(1).isFavorite());
    }

    @Test
    public void queryWantGivesNullWhenNothingMatches() throws Exception {
        final ParseQuery<Want> query = Want.getQuery();
        query.whereEqualTo("title", unique("Nothing"));
        // When nothing matches, queryWant gives null rather than an empty list.
        assertNull(inBackground(() -> QueryUtils.queryWant(query, "me")));
    }

    @Test
    public void queryFavoriteWantLoadsTheFavouritedWants() throws Exception {
        String user = unique("user");
        Want want = saveWant(unique("Bag"), 0, 5);
        saveFavorite(user, want);
        final ParseQuery<FavoriteWant> query = FavoriteWant.getQuery();
        query.whereEqualTo("adderId", user);

        // The favourite's want is loaded and comes back marked as a favourite of this user.
        ArrayList<Want> wants = inBackground(() -> QueryUtils.queryFavoriteWant(query, user));

        assertEquals(1, wants.size());
        assertEquals(want.getObjectId(), wants.get(0).getObjectId());
        assertTrue(wants.get(0).isFavorite());
    }

    @Test
    public void helpStatusChangeMovesTheWantsCounters() throws Exception {
        final Want want = saveWant(unique("Shoes"), 1, 5);
        want.setNegotiatingHelpsNumber(1);
        want.save();

        // Moving a help from status 2 to 5 takes the negotiating count from 1 to 0 and the
        // confirmed count from 0 to 1, and it sets the updated date.
        QueryUtils.updateNumberHelpStatus(want.getObjectId(), 2, 5);

        waitUntil(() -> Want.getQuery().get(want.getObjectId()).getConfirmedHelpsNumber() == 1);
        Want saved = Want.getQuery().get(want.getObjectId());
        assertEquals(0, saved.getNegotiatingHelpsNumber());
        assertTrue(saved.getUpdatedDate() != null);
    }

    @Test
    public void newMessageCountsAsUnreadForTheOtherSide() throws Exception {
        final Help help = new Help("helper", "want", "wanter", "Wanter", "Helper", "Title", 1, false,
                false, -1, false, "Description");
        help.save();

        // false counts the new message as unread for the wanter, and true counts it for the
        // helper.
        QueryUtils.updateNumberUnread(help.getObjectId(), false);
        waitUntil(() -> DealFixture.serverHelp(help).optInt("numberOfUnreadMessageOfWanter") == 1);

        QueryUtils.updateNumberUnread(help.getObjectId(), true);
        waitUntil(() -> DealFixture.serverHelp(help).optInt("numberOfUnreadMessageOfHelper") == 1);
        // The second call leaves the wanter's count at 1.
        assertEquals(1, Help.getQuery().get(help.getObjectId()).getNumberUnreadMessageWanter());
    }

    @Test
    public void statusGroupsAndCountersNeverGoBelowZero() {
        // Status 0 falls in group -1, 3 in group 0, 4 and 8 in group 1, and 11 in group 2.
        assertEquals(-1, QueryUtils.groupStatus(0));
        assertEquals(0, QueryUtils.groupStatus(3));
        assertEquals(1, QueryUtils.groupStatus(4));
        assertEquals(1, QueryUtils.groupStatus(8));
        assertEquals(2, QueryUtils.groupStatus(11));

        Want want = new Want("Counters");
        // The negotiating count starts at 0 and stays 0 instead of going to -1, while the
        // completed count rises from 0 to 1.
        QueryUtils.updateNumberStatusWant(want, 0, 2);
        assertEquals(0, want.getNegotiatingHelpsNumber());
        assertEquals(1, want.getCompletedHelpsNumber());
        // From status -1 nothing is taken away, and moving to status 0 raises the negotiating
        // count to 1.
        QueryUtils.updateNumberStatusWant(want, -1, 0);
        assertEquals(1, want.getNegotiatingHelpsNumber());
    }
}
