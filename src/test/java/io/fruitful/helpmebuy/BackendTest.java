package io.fruitful.helpmebuy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Looper;

import com.parse.ParseTestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the tests that run the app's code against the Parse server started by
 * stubs/start-backend.sh. Robolectric creates HMBApplication from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    private static final long TIMEOUT_MS = 20000;

    @Before
    public void grantNetworkState() {
        // Android grants this install-time permission; Parse checks it before saveEventually.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void tearDownParse() throws Exception {
        // The app's AsyncTasks share one serial queue that outlives a test: let this test's tasks
        // finish (they wait for Parse callbacks on the main looper) before Parse is torn down.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // What they post once the test's screens are gone is not this test's concern.
        long end = System.currentTimeMillis() + 40000;
        do {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException leftOver) {
                // a callback of a screen the test no longer shows
            }
            Thread.sleep(10);
        } while (done.getCount() > 0 && System.currentTimeMillis() < end);
        ParseTestHelper.destroy();
    }

    /** Unique text for this run, so rows of earlier runs don't match. */
    protected static String unique(String prefix) {
        return prefix + " " + System.nanoTime();
    }

    /**
     * Runs work on a background thread, as the app's tasks do, while the main looper delivers
     * the Parse callbacks it waits for.
     */
    protected static <T> T inBackground(Callable<T> work) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(work);
            long end = System.currentTimeMillis() + 40000;
            while (!future.isDone() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return future.get();
        } finally {
            executor.shutdownNow();
        }
    }

    /** Idles the main looper until the condition holds; fails after a timeout. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }
}
