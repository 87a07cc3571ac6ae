/*
 * Every SDK Robolectric test gets a fresh ApiServer, a started Activity and helpers that drive the
 * SDK's asynchronous callbacks by pumping the main looper. startServer notes how many requests the
 * server has already logged, so countRequests sees only the current test's traffic, and stopSdk
 * tears the SDK down afterwards. startSdk is built on await, and await on awaitTrue, so every wait
 * runs the same idle-and-sleep loop under one time limit.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.ApiServer;
import stubserver.CoreEndpoints;

/**
 * Base of the SDK's Robolectric tests. Before each test the server stand-in runs (ApiServer.start,
 * CoreEndpoints.reset: the demo client YOUR_CLIENT_ID / YOUR_CLIENT_SECRET of service SVC032, no
 * maintenance) and {@link #activity} is a plain started Activity; after it the SDK is stopped and
 * released.
 * <ul>
 * <li>{@link #config(String, String)}: an initialize bundle like MainActivity's, for a server mode
 * and region (null region = none, i.e. KR).</li>
 * <li>{@link #startSdk()} / {@link #startSdk(Bundle)}: MocaaSDK.initialize on the activity, waits for
 * the listener and returns what it got ({@link Init}).</li>
 * <li>{@link #await(AtomicReference)}: pumps the main looper until the reference is set (10 s
 * limit), for listeners that store their result in it; {@link #awaitTrue(Callable)} likewise for a
 * condition.</li>
 * <li>{@link #idleFor(long)}: pumps the main looper for a while.</li>
 * <li>{@link #countRequests(String)}: how many requests answered during this test ("METHOD host
 * path", e.g. "POST kr-mapi.acme.example /v2/contents/start") contain the text.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The limit applies to each awaitTrue call on its own. idleFor waits through awaitTrue too, so
     * it can pause for at most about this long; a longer request fails the test.
     */
    protected static final long TIMEOUT_MS = 10000;
    protected Activity activity;
    /**
     * This is static so the static countRequests can read it. startServer rewrites it before every
     * test with the server's list size at that moment, and countRequests reads the list from this
     * index on.
     */
    private static int requestsBefore;

    /** What the InitializeListener got. */
    public static final class Init {
        public final MocaaResult result;
        public final boolean flag;
        public final String message;

        Init(MocaaResult result, boolean flag, String message) {
            this.result = result;
            this.flag = flag;
            this.message = message;
        }
    }

    @Before
    public void startServer() {
        ApiServer.start();
        CoreEndpoints.reset();
        // The baseline is taken after start and reset, so nothing logged while setting up the
        // server is counted as this test's traffic.
        requestsBefore = ApiServer.requests().size();
        // setup() runs create, start and resume, so the activity is live before any test hands it
        // to MocaaSDK.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Stops session monitoring and releases the SDK (also run after each test). */
    @After
    public void stopSdk() {
        // Stop comes before destroy, in the order the activity lifecycle would call them. This
        // runs even when a test never initialized the SDK.
        MocaaSDK.onStop(activity);
        MocaaSDK.onDestroy(activity);
    }

    /**
     * All keys are strings except the push wake-up time, which is an int. A null region leaves the
     * MOCAA_REGION key out entirely rather than storing a null value.
     */
    public static Bundle config(String serverMode, String region) {
        Bundle config = new Bundle();
        config.putString("SERVER_MODE", serverMode);
        config.putString("CLIENT_ID", "YOUR_CLIENT_ID");
        config.putString("CLIENT_SECRET", "YOUR_CLIENT_SECRET");
        config.putString("SERVICE_CODE", "SVC032");
        config.putInt("PUSH_WAKE_UP_DURATION_TIME", 3000);
        config.putString("STORE_TYPE", "playstore");
        if (region != null) {
            config.putString("MOCAA_REGION", region);
        }
        return config;
    }

    /** Initializes with the live, KR config. */
    public Init startSdk() {
        return startSdk(config("SERVER_LIVE", null));
    }

    public Init startSdk(Bundle config) {
        // The holder lets the anonymous listener hand its answer back. await polls it until the
        // listener has run.
        final AtomicReference<Init> got = new AtomicReference<>();
        MocaaSDK.initialize(activity, config, new MocaaListener.InitializeListener() {
            @Override
            public void onResult(MocaaResult result, boolean flag, String message) {
                got.set(new Init(result, flag, message));
            }
        });
        // If the listener is not called within TIMEOUT_MS, the test fails here instead of
        // returning null.
        return await(got);
    }

    public static <T> T await(final AtomicReference<T> ref) {
        // The loop ends only once the reference is non-null, so the value returned is non-null
        // unless something clears it in between.
        awaitTrue(() -> ref.get() != null);
        return ref.get();
    }

    public static void awaitTrue(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            // The condition is checked before any pumping, so a condition that is already true
            // returns at once without idling the looper.
            while (!condition.call()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception, so it passes
                    // through the catch below unchanged.
                    fail("no answer within " + TIMEOUT_MS + " ms");
                }
                // The short sleep gives other threads, such as the server's, time to answer
                // between idle rounds.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition, or by an interrupted sleep, are turned into test
            // failures.
            throw new AssertionError(e);
        }
    }

    /** Pumps the main looper for the given time. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // For example, idleFor(500) keeps pumping until half a second has passed and then returns.
        awaitTrue(() -> System.currentTimeMillis() >= end);
    }

    public static int countRequests(String text) {
        int n = 0;
        java.util.List<String> all = ApiServer.requests();
        // Example: if 4 requests were logged before the test and 7 exist now, only entries 4 to 6
        // are checked. Math.min turns a list shorter than the baseline into an empty range instead
        // of an exception.
        for (String r : all.subList(Math.min(requestsBefore, all.size()), all.size())) {
            // This is a plain substring match, so a host-only text counts every request to that
            // host.
            if (r.contains(text)) {
                n++;
            }
        }
        return n;
    }
}
