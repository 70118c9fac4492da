/*
 * Resolves the launcher through the package manager rather than naming an activity, so the test
 * follows whatever the manifest marks as launcher. It then idles the main looper for about two
 * seconds so the app's backend callbacks can arrive. It checks that the first page and the intro
 * dialog are up, and prints the visible text of both windows.
 */
package io.fruitful.helpmebuy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.fruitful.helpmebuy.BackendTest;
import io.fruitful.helpmebuy.R;

/**
 * Starts the app as Android does: HMBApplication, then the manifest's launcher activity, against
 * the running backend. Also the README's start command, which prints what the first screen shows.
 */
public class AppStartTest extends BackendTest {

    @Test
    public void launcherShowsDiscoverAndTheIntroOnFirstRun() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        SherlockFragmentActivity activity = (SherlockFragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // A fixed wait of twenty 100 ms rounds; each idle runs whatever background work has posted
        // to the main looper so far.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // Looked up by the tag under which the dialog was shown.
        DialogFragment intro = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("First Time Intro");
        assertNotNull(intro);
        assertTrue(intro.getDialog().isShowing());

        System.out.println("== " + launcher.getSimpleName() + ": " + activity.getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView(), "");
        System.out.println("== dialog: First Time Intro");
        print(intro.getDialog().getWindow().getDecorView(), "");
    }

    /**
     * Walks the tree depth-first and prints the text of each visible TextView that has some; an
     * invisible or gone view hides its whole subtree. The indent is passed down unchanged, so
     * every line shares it.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
