/*
 * Drives MainActivity's My Help page under Robolectric against Parse objects that each test saves
 * before the app queries them. Each test builds a wanter, a want and a logged-in helper with the
 * fixture, saves helps with chosen statuses, starts the app and opens the page. It then reads what
 * the tabs show back out of their list adapters through helps, ids and rowOf, and switches tabs
 * with tapTab. The expected counts show the split by status: 1 to 3 in Chat, 4 to 8 in Confirm and
 * 9 to 11 in Completed.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.discover.OtherUserProfileFragment;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.widgets.BadgeView;
import io.fruitful.helpmebuy.widgets.FixedTabsView;
import io.fruitful.helpmebuy.widgets.LoadMoreAndRefreshListView;

/** My Help's three tabs, from the My Help page of MainActivity. */
public class MyHelpListTest extends MyHelpFixture {

    @Test
    public void myHelpsShowInTheirTabsWithRowsBadgesPagingRefreshAndNewWant() throws Exception {
        wanterWantAndHelper(unique("Sneakers"));
        // Ten status-2 helps plus the status-1 one make eleven Chat helps, one more than the first
        // page shows, so load more has something to bring.
        for (int i = 0; i < 10; i++) {
            help(2);
        }
        Help unread = help(1);
        unread.setNumberUnreadMessageHelper(3);
        unread.save();
        Help confirmed = help(5);
        Help completed = help(11);
        HMBApplication.setCurrentPageChat(7); // My Want's chat page, which My Help must leave alone
        startApp();

        View root = openMyHelp().getView();
        LoadMoreAndRefreshListView chat = (LoadMoreAndRefreshListView) root.findViewById(R.id.lvChatHelp);
        // The first page holds ten of the eleven Chat helps; the status-5 and status-11 helps
        // belong to the other tabs.
        waitUntil(() -> helps(chat).size() == 10);

        // The newest help first: want title, wanter, avatar and want photo, unread badge and time.
        View row = rowOf(chat, unread);
        assertEquals(want.getTitle(), text(row, R.id.tvProductNameHelpChat));
        assertEquals(wanterProfile.getDisplayName(), text(row, R.id.tvName));
        assertEquals("3", text(row, R.id.notificationNumber));
        assertTrue(shown(row, R.id.notificationNumber));
        assertFalse(text(row, R.id.tvTime).isEmpty());
        // Index 0 is the unread help, the newest saved Chat help. Its avatar and want image are
        // filled from the wanter's profile picture and the want's first photo.
        Help shownHelp = helps(chat).get(0);
        assertEquals(wanterProfile.getProfilePicture().getUrl(), shownHelp.getAvatar());
        assertEquals(want.getPhotoOne().getUrl(), shownHelp.getImageWant());

        // Load more brings the eleventh chat help; the page counter is My Help's own.
        chat.onLoadMore();
        // All eleven Chat helps are now shown, and My Help's page counter went from 1 to 2 while
        // My Want's 7, set before start, stays.
        waitUntil(() -> helps(chat).size() == 11);
        assertEquals(2, HMBApplication.getCurrentPageHelpChat());
        assertEquals(7, HMBApplication.getCurrentPageChat());

        // Pull to refresh shows a help made meanwhile and puts up the tab badges: one chat help
        // has unread messages.
        Help newer = help(2);
        chat.startUpdateImmediate();
        // Refresh reloads only the first page, so of the twelve Chat helps now saved, ten show
        // again and the newest, newer, is among them.
        waitUntil(() -> helps(chat).size() == 10 && ids(helps(chat)).contains(newer.getObjectId()));
        // Tab 0 is Chat; only the unread help has a count, so its badge reads 1, while Confirm and
        // Completed show no badge and yield null.
        waitUntil(() -> "1".equals(badge(root, 0)));
        assertEquals(null, badge(root, 1));
        assertEquals(null, badge(root, 2));

        tapTab(root, R.id.tvConfirmColor);
        LoadMoreAndRefreshListView confirm = (LoadMoreAndRefreshListView) root.findViewById(R.id.lvConfirmHelp);
        assertTrue(confirm.isShown());
        // Before the refresh, the status-5 help is the only one in Confirm.
        assertEquals(ids(confirmed), ids(helps(confirm)));
        // Its pull to refresh reloads its first page, with a help confirmed meanwhile.
        Help confirmedLater = help(5);
        confirm.startUpdateImmediate();
        waitUntil(() -> helps(confirm).size() == 2);
        // Newest first: the help confirmed later comes before the one made at the start.
        assertEquals(ids(confirmedLater, confirmed), ids(helps(confirm)));
        assertEquals(want.getTitle(), text(rowOf(confirm, confirmed), R.id.tvProductNameHelpConfirm));
        tapTab(root, R.id.tvCompletedColor);
        ListView done = (ListView) root.findViewById(R.id.lvCompletedHelp);
        assertTrue(done.isShown());
        assertEquals(ids(completed), ids(helps(done)));

        // New want from the action bar.
        actionBar().findViewById(R.id.ibQuickWant).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName(activity, QuickWantActivity.class), started.intent.getComponent());
        // The new want opens for result with request code 93 and tells QuickWantActivity which
        // request started it through an extra.
        assertEquals(93, started.requestCode);
        assertEquals(1, started.intent.getIntExtra("keyRequestCodeCreateWant", 0));
    }

    @Test
    public void helpsFallIntoTabsByStatusAndTheShownTabComesBack() throws Exception {
        wanterWantAndHelper(unique("Watch"));
        List<Help> byStatus = new ArrayList<Help>();
        // One help per status from 1 to 11, so byStatus index i holds status i + 1.
        for (int status = 1; status <= 11; status++) {
            byStatus.add(help(status));
        }
        startApp();
        View root = openMyHelp().getView();
        ListView chat = (ListView) root.findViewById(R.id.lvChatHelp);
        ListView confirm = (ListView) root.findViewById(R.id.lvConfirmHelp);
        ListView done = (ListView) root.findViewById(R.id.lvCompletedHelp);
        // Three, five and three make all eleven helps, each in exactly one tab.
        waitUntil(() -> helps(chat).size() == 3 && helps(confirm).size() == 5 && helps(done).size() == 3);

        // sorted puts the shown ids in creation order, so the check ignores the list's own order;
        // subList(0, 3) is statuses 1 to 3.
        assertEquals(ids(byStatus.subList(0, 3)), sorted(ids(helps(chat)), byStatus));
        assertEquals(ids(byStatus.subList(3, 8)), sorted(ids(helps(confirm)), byStatus));
        assertEquals(ids(byStatus.subList(8, 11)), sorted(ids(helps(done)), byStatus));

        // The wanter's profile from a confirmed help, and back to the Confirm tab.
        tapTab(root, R.id.tvConfirmColor);
        // The avatar of the first confirmed row opens the wanter's profile on page 2, with the
        // wanter's id in its arguments.
        rowOf(confirm, helps(confirm).get(0)).findViewById(R.id.imvMyHelpConfirm).performClick();
        OtherUserProfileFragment profile = waitForPage2(OtherUserProfileFragment.class);
        assertEquals(wanter.getObjectId(), profile.getArguments().getString("userId"));
        actionBar().findViewById(R.id.ibArrowBack).performClick();
        MyHelpFragment back = waitForPage2(MyHelpFragment.class);
        TabHost tabs = (TabHost) back.getView().findViewById(R.id.myHelpTabHost);
        // Coming back must restore the tab that was shown, not fall back to Chat.
        assertEquals("Confirm", tabs.getCurrentTabTag());
        ListView confirmAgain = (ListView) back.getView().findViewById(R.id.lvConfirmHelp);
        assertTrue(confirmAgain.isShown());
        assertEquals(5, helps(confirmAgain).size());
    }

    @Test
    public void loggedOutMyHelpAsksToLogIn() throws Exception {
        // No helper is logged in by this test, so the page shows its not-logged-in layout.
        startApp();
        View root = openMyHelp().getView();
        // Opening the tab while logged out already starts a login for result, marked with
        // loginFromValue 2.
        ShadowActivity.IntentForResult fromTab = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, fromTab.intent.getIntExtra("loginFromValue", 0));
        assertTrue(shown(root, R.id.layoutNotLogin));
        assertFalse(root.findViewById(R.id.lvChatHelp).isShown());

        root.findViewById(R.id.tvNotLogin2).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName(activity, LoginActivity.class), login.intent.getComponent());
        assertEquals(69, login.requestCode);
        assertEquals(2, login.intent.getIntExtra("loginFromValue", 0));

        actionBar().findViewById(R.id.ibQuickWant).performClick();
        login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName(activity, LoginActivity.class), login.intent.getComponent());

        // A log-in the page asked for answers with its value: the page shows the lists at once.
        HMBApplication.getInstance().getHMBPref().setObjectIdUser(signUp("helper").getObjectId());
        // The answer carries back the loginFromValue the request sent, which is how the page knows
        // the login was its own.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("loginFromValue", login.intent.getIntExtra("loginFromValue", 0)));
        // Running the main looper lets the result handling hide the prompt and show the lists.
        idle();
        assertFalse(shown(root, R.id.layoutNotLogin));
        assertTrue(root.findViewById(R.id.lvChatHelp).isShown());
    }

    @Test
    public void theNextUserAfterALogOutSeesOnlyTheirOwnHelps() throws Exception {
        wanterWantAndHelper(unique("Lamp"));
        Help first = help(2);
        startApp();
        ListView before = (ListView) openMyHelp().getView().findViewById(R.id.lvChatHelp);
        waitUntil(() -> ids(helps(before)).equals(ids(first)));

        // Log out on the Me tab, then another helper logs in from there.
        ((FixedTabsView) activity.findViewById(R.id.fixed_icon_tabs)).getChildAt(3).performClick();
        waitUntil(() -> page(3).getView() != null && actionBar().findViewById(R.id.tvLogout) != null);
        // Page 2's fragment is kept so the wait below can see logout replace it with a new one.
        Fragment loggedIn = page(2);
        actionBar().findViewById(R.id.tvLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> page(2) != loggedIn && shown(page(3).getView(), R.id.btLoginNow));
        // The helper field is reassigned before help(2), so the second help belongs to the new
        // helper on the same want and wanter.
        helper = signUp("helper");
        Help second = help(2);
        page(3).getView().findViewById(R.id.btLoginNow).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        HMBApplication.getInstance().getHMBPref().setObjectIdUser(helper.getObjectId());
        Fragment loggedOut = page(2);
        // A plain RESULT_OK with no loginFromValue is the Me page's own login answer.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());

        waitUntil(() -> page(2) != loggedOut);
        ListView after = (ListView) openMyHelp().getView().findViewById(R.id.lvChatHelp);
        // Only the second help may show; the first belongs to the helper who logged out.
        waitUntil(() -> ids(helps(after)).equals(ids(second)));
    }

    /**
     * Keeps only Help items, which skips the list header; a list with no adapter yet gives an
     * empty list, so waits can poll before loading ends.
     */
    static List<Help> helps(ListView list) {
        List<Help> helps = new ArrayList<Help>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Help) {
                    helps.add((Help) item);
                }
            }
        }
        return helps;
    }

    static List<String> ids(List<Help> helps) {
        List<String> ids = new ArrayList<String>();
        for (Help help : helps) {
            ids.add(help.getObjectId());
        }
        return ids;
    }

    static List<String> ids(Help... helps) {
        List<String> ids = new ArrayList<String>();
        for (Help help : helps) {
            ids.add(help.getObjectId());
        }
        return ids;
    }

    /** The ids in the order of the given list of helps. */
    private static List<String> sorted(List<String> ids, List<Help> order) {
        List<String> out = new ArrayList<String>();
        // Output follows order: ids not in order are dropped, and a help listed twice in order is
        // added twice.
        for (Help help : order) {
            if (ids.contains(help.getObjectId())) {
                out.add(help.getObjectId());
            }
        }
        return out;
    }

    /** The row the list shows for this help (the list's header takes position 0). */
    static View rowOf(ListView list, Help help) {
        // i is the adapter position, header included, so it is passed to getView unchanged.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Help && ((Help) item).getObjectId().equals(help.getObjectId())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Failing here names the missing help instead of giving a null view to the caller.
        throw new AssertionError("no row for help " + help.getObjectId());
    }

    /** Taps the tab whose indicator holds this view, as a finger on the tab does. */
    static void tapTab(View root, int indicatorChildId) {
        View view = root.findViewById(indicatorChildId);
        // Walks up from the indicator's child to the nearest ancestor with a click listener, which
        // is the tab view itself.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The tab switch posts work to the main looper; idling runs it before the caller checks
        // which list is shown.
        idle();
    }

    /** The shown badge text on a tab, or null. */
    private static String badge(View root, int tab) {
        // android.R.id.tabs is the TabHost's widget; tab 0 is Chat, 1 Confirm and 2 Completed.
        TabWidget tabs = (TabWidget) root.findViewById(android.R.id.tabs);
        View tabView = tabs.getChildTabViewAt(tab);
        if (tabView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) tabView;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The first visible BadgeView among the tab's direct children gives the text; a
                // hidden badge counts as none.
                if (group.getChildAt(i) instanceof BadgeView && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    return ((BadgeView) group.getChildAt(i)).getText().toString();
                }
            }
        }
        return null;
    }
}
