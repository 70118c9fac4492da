package io.fruitful.helpmebuy.ui.mywant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabWidget;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.mywant.chat.DealFixture;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.widgets.BadgeView;
import io.fruitful.helpmebuy.widgets.LoadMoreAndRefreshListView;

/**
 * My wants in the Chat / Confirm / Completed tabs of the My Want page, their badges, pull to
 * refresh, load more, the refresh after a want is published, and the empty and logged-out states.
 */
public class MyWantListTest extends MyWantScreens {

    @Test
    public void myWantsInThreeTabsWithBadgesRefreshLoadMoreAndPublish() throws Exception {
        logIn("Wanda");
        String key = unique("Tab");
        Want chat = want(key + " chat", 1, 0, 0, 0);
        Want fresh = want(key + " fresh", 0, 0, 0, 0);
        Want confirm = want(key + " confirm", 0, 1, 0, 0);
        Want cancelled = want(key + " cancelled", 0, 0, 0, 4);
        List<ParseObject> wants = new ArrayList<ParseObject>(Arrays.asList(chat, fresh, confirm, cancelled));
        for (int i = 0; i < 11; i++) {
            wants.add(want(key + " completed " + i, 0, 0, 1, 0));
        }
        ParseObject.saveAll(wants);
        ParseObject.saveAll(Arrays.asList(help(chat, 1, 2), help(confirm, 5, 1)));

        MainActivity activity = startApp();
        final View root = page1(activity).getView();
        final LoadMoreAndRefreshListView lvChat = (LoadMoreAndRefreshListView) root.findViewById(R.id.lvChat);
        final ListView lvConfirm = (ListView) root.findViewById(R.id.lvConfirm);
        final LoadMoreAndRefreshListView lvCompleted =
                (LoadMoreAndRefreshListView) root.findViewById(R.id.lvCompleted);
        // The page next to Discover loads as the app starts; then the My Want tab is tapped.
        waitUntil(() -> titles(lvChat).size() == 2 && titles(lvConfirm).size() == 1
                && titles(lvCompleted).size() == 10 && badges(root).size() == 2);
        tapMyWantTab(activity);

        assertEquals(Arrays.asList(key + " chat", key + " fresh"), sorted(titles(lvChat)));
        assertEquals(Arrays.asList(key + " confirm"), titles(lvConfirm));
        assertEquals(Arrays.asList("0:1", "1:1"), badges(root));
        assertEquals("USD100 to USD200", text(row(lvChat, key + " chat"), R.id.tvPrice));
        assertEquals("2", text(row(lvChat, key + " chat"), R.id.notificationNumber));

        // Completed tab, scrolled to its end: the next page of 10 comes.
        tapTab(root, 2);
        lvCompleted.onScrollStateChanged(lvCompleted, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        lvCompleted.onScroll(lvCompleted, 6, 8, 14);
        waitUntil(() -> titles(lvCompleted).size() == 12);
        assertTrue(titles(lvCompleted).contains(key + " cancelled"));

        // Pull to refresh: a new want and a new unread chat show; each tab keeps a single badge.
        Want later = want(key + " later", 1, 0, 0, 0);
        later.save();
        help(later, 1, 1).save();
        tapTab(root, 0);
        lvChat.startUpdateImmediate();
        waitUntil(() -> titles(lvChat).contains(key + " later") && badges(root).contains("0:2"));
        assertEquals(Arrays.asList("0:2", "1:1"), badges(root));

        // A want published from Quick Want: its broadcast reloads the Chat tab.
        Want published = want(key + " published", 0, 0, 0, 0);
        published.save();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("IntentCreateWant").putExtra("IntentCreateWant", "createWant"));
        waitUntil(() -> titles(lvChat).contains(key + " published"));
        assertEquals(4, titles(lvChat).size());

        // A row's copy control starts Quick Want on a copy; the listed want keeps its ship-to.
        row(lvChat, key + " chat").findViewById(R.id.tvCopyMyWant).performClick();
        ShadowActivity.IntentForResult copy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QuickWantActivity.class.getName(), copy.intent.getComponent().getClassName());
        assertEquals(93, copy.requestCode);
        assertEquals(chat.getObjectId(), copy.intent.getStringExtra("copyWantId"));
        assertEquals(key + " chat", HMBApplication.getTitleQuickWant());
        assertEquals("Hong Kong", HMBApplication.getCountry().getValue());
        assertEquals("Japan", text(row(lvChat, key + " chat"), R.id.tvShiptoChat));
    }

    @Test
    public void loggedOutShowsTheLogInLinkAndTheListsAfterTheLogIn() throws Exception {
        HMBApplication.getInstance().getHMBPref().setObjectIdUser("");
        HMBApplication.getInstance().getHMBPref().setDisplayedFirstTimeIntro(true);
        MainActivity activity = startApp();
        tapMyWantTab(activity);
        final View root = page1(activity).getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutNotLogin).getVisibility());

        root.findViewById(R.id.tvNotLogin2).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(69, login.requestCode);

        // LoginActivity logs in, broadcasts the log-in and answers.
        logIn("Newcomer");
        Want unread = want(unique("Unread"), 1, 0, 0, 0);
        unread.save();
        help(unread, 1, 2).save();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("IntentLogin").putExtra("IntentLogin", "broadcastLogin"));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("loginFromValue", login.intent.getIntExtra("loginFromValue", 0)));
        idle();
        assertEquals(View.GONE, root.findViewById(R.id.layoutNotLogin).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.lvChat).getVisibility());
        waitUntil(() -> badges(root).equals(Arrays.asList("0:1")));
    }

    @Test
    public void aNewUserSeesTheEmptyChatTabUntilAPullOnAnyTabBringsTheirNewWants() throws Exception {
        logIn("Empty");
        Want posted = want("First want", 0, 0, 0, 0);
        posted.setWanterId("someone else");
        posted.save();
        MainActivity activity = startApp();
        tapMyWantTab(activity);
        final View root = page1(activity).getView();
        final LoadMoreAndRefreshListView lvChat = (LoadMoreAndRefreshListView) root.findViewById(R.id.lvChat);
        waitUntil(() -> root.findViewById(R.id.layoutEmptyMyWantChat).getVisibility() == View.VISIBLE);
        assertEquals(0, titles(lvChat).size());

        // The want becomes theirs on the server (past the SDK, whose object store fails a save that
        // the page's own reload has already met).
        DealFixture.rest("PUT", "/parse/classes/Want/" + posted.getObjectId(), "{\"wanterId\":\"" + userId + "\"}");
        lvChat.startUpdateImmediate();
        waitUntil(() -> titles(lvChat).equals(Arrays.asList("First want")));
        assertEquals(View.GONE, root.findViewById(R.id.layoutEmptyMyWantChat).getVisibility());

        // A pull on the Completed tab, whose empty pane shows, reloads every tab from its first
        // page: the next want reaches Chat, and Completed keeps its empty pane.
        // (Loads still queued from the page's start and the first pull end first.)
        loadsDone();
        Want next = want("Second want", 0, 0, 0, 0);
        next.setWanterId("someone else");
        next.save();
        DealFixture.rest("PUT", "/parse/classes/Want/" + next.getObjectId(), "{\"wanterId\":\"" + userId + "\"}");
        tapTab(root, 2);
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutEmptyMyWantCompleted).getVisibility());
        ((LoadMoreAndRefreshListView) root.findViewById(R.id.lvCompleted)).startUpdateImmediate();
        waitUntil(() -> titles(lvChat).size() == 2);
        loadsDone();
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutEmptyMyWantCompleted).getVisibility());
    }

    /** Waits for the page's queued loads, and for any load that their results start. */
    private static void loadsDone() throws Exception {
        for (int round = 0; round < 2; round++) {
            CountDownLatch loaded = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
            waitUntil(() -> loaded.getCount() == 0);
            idle();
        }
    }

    /** Taps a tab of the My Want page (the indicator, inside the frame a badge puts around it). */
    static void tapTab(View root, int index) {
        View tab = ((TabWidget) root.findViewById(android.R.id.tabs)).getChildTabViewAt(index);
        if (tab.getClass().getSimpleName().equals("BadgeContainer")) {
            tab = ((ViewGroup) tab).getChildAt(0);
        }
        tab.performClick();
        idle();
    }

    /** "tab:count" of each badge shown on the tabs. */
    static List<String> badges(View root) {
        TabWidget tabs = (TabWidget) root.findViewById(android.R.id.tabs);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            collect(tabs.getChildTabViewAt(i), i, shown);
        }
        return shown;
    }

    private static void collect(View view, int tab, List<String> shown) {
        if (view instanceof BadgeView) {
            if (view.getVisibility() == View.VISIBLE) {
                shown.add(tab + ":" + ((BadgeView) view).getText());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), tab, shown);
            }
        }
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<String>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
