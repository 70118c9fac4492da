/*
 * A Robolectric test of searching my helps by want title. It makes twelve helps under one want:
 * eleven keep the want's title, and one is retitled and given a chat message. Searches run from My
 * Help's action bar: a miss shows the no-result pane in place, and a hit starts
 * SearchMyHelpActivity for a result. That activity is built from the recorded intent and checked
 * for its first page, paging, new searches and a pick. The pick's result is handed back to My
 * Help, which opens the picked help's chat. rowTitles and rows draw the adapter's rows so their
 * texts can be read.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.widgets.LoadMoreListView;

/** Searching my helps by want title from My Help's action bar. */
public class SearchMyHelpTest extends MyHelpFixture {

    @Test
    public void searchFromTheActionBarListsPagesSearchesAgainAndOpensThePickedChat() throws Exception {
        String kettle = unique("Kettle");
        String toaster = unique("Toaster");
        wanterWantAndHelper(kettle);
        // Eleven helps match the kettle title, one more than the ten rows the results first show.
        for (int i = 0; i < 11; i++) {
            help(2);
        }
        // A twelfth help gets its own title, so only it matches the toaster search.
        Help toasterHelp = help(2);
        toasterHelp.setWantTitle(toaster);
        toasterHelp.save();
        ChatMessage hello = new ChatMessage();
        hello.setHelpId(toasterHelp.getObjectId());
        hello.setSenderId(wanter.getObjectId());
        // A message in the toaster help, looked for later in the chat the pick opens.
        hello.setMessageType(1);
        hello.setContent("Is the toaster still in stock?");
        hello.save();
        startApp();
        View root = openMyHelp().getView();
        EditText search = (EditText) actionBar().findViewById(R.id.abs__search_src_text);

        // No hit: the no-result pane takes the tabs' place.
        search.setText(unique("Nothing"));
        // Calling onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> shown(root, R.id.lnNoResultMyHelpFragment));
        assertFalse(shown(root, R.id.myHelpTabHost));

        search.setText(kettle);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A hit does not filter in place; it starts the results activity for a result.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName(activity, SearchMyHelpActivity.class), started.intent.getComponent());

        // Robolectric records started activities without running them, so the results activity is
        // built from the recorded intent.
        SearchMyHelpActivity results = Robolectric.buildActivity(SearchMyHelpActivity.class, started.intent)
                .setup().get();
        LoadMoreListView list = (LoadMoreListView) results.findViewById(R.id.lvDiscover);
        // The count reads 10 while eleven helps match.
        assertEquals("10", text(results.getWindow().getDecorView(), R.id.tvNumberResult));
        assertEquals(kettle, text(results.getWindow().getDecorView(), R.id.etSearch));
        assertEquals(10, rowTitles(list, kettle));
        for (int i = 0; i < 10; i++) { // the oldest of them are not on My Help's first page
            Help found = (Help) list.getAdapter().getItem(i);
            assertEquals(wanterProfile.getProfilePicture().getUrl(), found.getAvatar());
            assertEquals(want.getPhotoOne().getUrl(), found.getImageWant());
        }

        // Scrolling to the end loads the eleventh.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible 5 plus 5 visible reaches the total of 10, so the list is at its end after
        // a touch scroll. The eleventh row then arrives.
        list.onScroll(list, 5, 5, 10);
        waitUntil(() -> list.getAdapter().getCount() == 11);
        assertEquals(11, rowTitles(list, kettle));

        // A new search there replaces the rows and their count; one with no match leaves none.
        ((EditText) results.findViewById(R.id.etSearch)).setText(unique("Nothing"));
        // A search from the results page replaces the rows and the count rather than adding to
        // them.
        results.findViewById(R.id.ibSearch).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals("0", text(results.getWindow().getDecorView(), R.id.tvNumberResult));
        ((EditText) results.findViewById(R.id.etSearch)).setText(toaster);
        results.findViewById(R.id.ibSearch).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, rowTitles(list, toaster));
        // No kettle row is left from the earlier search.
        assertEquals(0, rowTitles(list, kettle));
        assertEquals("1", text(results.getWindow().getDecorView(), R.id.tvNumberResult));

        // The pick goes back to My Help, which opens its chat.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The item click finishes the results activity with RESULT_OK.
        assertTrue(results.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
        // Robolectric does not deliver results by itself, so the recorded result is handed to My
        // Help's activity along with the original request intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(results).getResultIntent());
        MyHelpChatFragment chat = waitForPage2(MyHelpChatFragment.class);
        ListView thread = (ListView) chat.getView().findViewById(R.id.lvChat);
        // The adapter appears only once the chat loads, so the adapter and the message text are
        // polled together.
        waitUntil(() -> thread.getAdapter() != null && allText(rows(thread)).contains("Is the toaster still in stock?"));
    }

    /** How many shown rows carry this title. */
    private static int rowTitles(ListView list, String title) {
        int count = 0;
        // Each row is drawn fresh with no convertView, and only exact title matches count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(text(row, R.id.tvProductNameHelpChat))) {
                count++;
            }
        }
        return count;
    }

    /** A list's rows as the adapter draws them, in one parent for reading their texts. */
    static View rows(ListView list) {
        // Rows go into a new LinearLayout so allText can read them all through one view; with an
        // empty adapter the layout has no children.
        android.widget.LinearLayout all = new android.widget.LinearLayout(list.getContext());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.addView(list.getAdapter().getView(i, null, list));
        }
        return all;
    }
}
