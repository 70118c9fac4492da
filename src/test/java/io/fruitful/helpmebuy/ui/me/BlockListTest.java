/*
 * Checks that the Block list page lists only the helpers the logged-in wanter blocked, and that
 * unblocking one updates the server, the app state and the helper. Rows are saved in two rounds.
 * The first round, a helper profile and another wanter's block of the same helper, is saved before
 * the test user exists. The second round, the user's own block and a blocked Help, is saved after.
 * The test then drives the UI from the Me tab to the block list and presses unblock. Last, it
 * reads back the Help, its status chat message, the remaining blocks and the recorded push.
 */
package io.fruitful.helpmebuy.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.BlockedHelper;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.account.AccountTestBase;
import io.fruitful.helpmebuy.ui.me.blocklist.BlockListFragment;

public class BlockListTest extends AccountTestBase {

    /**
     * Builds an unsaved block row pairing a wanter with the helper they blocked; callers save it
     * themselves.
     */
    private static BlockedHelper block(String wanterId, String helperId) {
        BlockedHelper block = new BlockedHelper();
        block.setWanterId(wanterId);
        block.setHelperId(helperId);
        return block;
    }

    @Test
    public void blockListShowsMyBlockedHelpersAndUnblocksOne() throws Exception {
        String helper = unique("helper"), otherWanter = unique("other wanter");
        String helperName = unique("Blocked helper");
        UserProfile helperProfile = new UserProfile();
        helperProfile.setUserId(helper);
        helperProfile.setDisplayName(helperName);
        // Another wanter blocked the same helper first.
        BlockedHelper othersBlock = block(otherWanter, helper);
        // Saved before the test user is created, so this block belongs to a different wanter; the
        // list must still show one row, which means it filters on the wanter and not only on the
        // helper.
        inBackground(() -> {
            helperProfile.save();
            othersBlock.save();
            return null;
        });
        String me = newLoggedInUser(unique("Blocker")).getObjectId();
        BlockedHelper myBlock = block(me, helper);
        // The Help ties the blocked helper to this user's want; it starts blocked, so the later
        // read-back can prove that unblocking cleared the flag.
        Help help = new Help(helper, unique("want"), me, "Blocker", helperName, "Blocked want", 2, false, false, -1, false, "");
        help.setBlocked(true);
        inBackground(() -> {
            ParseObject.saveAll(Arrays.asList(myBlock, help));
            return null;
        });
        // The chat with this helper is the one open on the My Want page.
        HMBApplication.getInstance().setHelpMyWant(help);

        MainActivity main = startMain();
        click(openMeTab(main).getView(), R.id.lnBlockList);
        View root = waitForPage(main, BlockListFragment.class).getView();
        ListView list = (ListView) root.findViewById(R.id.blockListView_layoutBlock);
        // The adapter is set and the list made visible only after the blocks load, so reading the
        // count earlier could see an empty or missing adapter.
        waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        // One row: the user's own block, with the other wanter's block of the same helper left
        // out.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(helperName, ((TextView) row.findViewById(R.id.tvName_layoutBlockListItem)).getText().toString());

        row.findViewById(R.id.btnUnBlockHelper).performClick();
        // The row goes away only after the unblock finishes, so the assertions below wait on this
        // first.
        waitUntil(() -> list.getAdapter().getCount() == 0);
        // The status message reaches the open chat once it is saved, counted and pushed.
        waitUntil(() -> HMBApplication.getInstance().getHashMapChatMessage() != null
                && HMBApplication.getInstance().getHashMapChatMessage().containsKey(help.getObjectId()));
        // Fetched fresh from the server, so the blocked flag and unread counter reflect what the
        // unblock saved, not the local object.
        Help updated = inBackground(() -> Help.getQuery().get(help.getObjectId()));
        assertFalse(updated.isBlocked());
        // The helper gains one unread message, the status message the unblock posts into the chat.
        assertEquals(1, updated.getNumberUnreadMessageHelper());
        // Only status messages of the expected type for this Help are fetched; there must be
        // exactly one, sent by this user with the expected subrecord.
        List<ChatMessage> status = inBackground(() -> ChatMessage.getQuery()
                .whereEqualTo("helpId", help.getObjectId()).whereEqualTo("messageType", 5).find());
        assertEquals(1, status.size());
        assertEquals(8, status.get(0).getStatusSubrecord());
        assertEquals(me, status.get(0).getSenderId());
        // The in-memory Help for the open My Want chat is updated too, not only the server row.
        assertFalse(HMBApplication.getInstance().getHelpMyWant().isBlocked());

        // The query filters on the helper alone, so it sees every wanter's block of this helper;
        // exactly the other wanter's block must survive.
        List<BlockedHelper> left = inBackground(() -> BlockedHelper.getQuery().whereEqualTo("helperId", helper).find());
        assertEquals(1, left.size());
        assertEquals(otherWanter, left.get(0).getWanterId());
        assertEquals(help.getObjectId(), HMBApplication.getInstance().getHelpMyWant().getObjectId());
        // The helper is told through their own push channel, named after their user id; exactly
        // one push, carrying the Help id and subrecord 8 as a string.
        JSONArray pushes = recorded("push", "channel", "CHANNEL_" + helper);
        assertEquals(1, pushes.length());
        JSONObject data = pushes.getJSONObject(0).getJSONObject("data");
        assertEquals("help_status_changed", data.getString("type"));
        assertEquals(help.getObjectId(), data.getString("helpId"));
        assertEquals("8", data.getString("helpStatusSubRecord"));
    }
}
