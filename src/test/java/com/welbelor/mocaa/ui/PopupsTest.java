package com.welbelor.mocaa.ui;

import static com.welbelor.mocaa.MocaaSDK.PopupType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.welbelor.mocaa.CustomTabsActivity;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.SdkTestBase;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AccountEndpoints;
import stubserver.CoreEndpoints;

/**
 * The web popups opened through MocaaSDK on the app's activity: the HostActivity it starts, the
 * InAppBrowserActivity pages that host starts (their WebViewClient driven as a page would), the
 * banners, the coupon page and the overlay.
 */
public class PopupsTest extends SdkTestBase {
    /**
     * This is not reset between openings, except in the first test's loop, so later checks such as
     * 2 or 4 are cumulative.
     */
    private final AtomicInteger closed = new AtomicInteger();
    /**
     * Each call of the listener adds one, so closed counts how many times the SDK reported a popup
     * closed.
     */
    private final MocaaListener.PopupListener listener = closed::incrementAndGet;

    /** One page the host started: its request and the created browser. */
    private static final class Page {
        /**
         * The request code is kept so returnResult can answer the host under the same code it used
         * to start the page.
         */
        final int requestCode;
        final InAppBrowserActivity browser;

        Page(ShadowActivity.IntentForResult started) {
            requestCode = started.requestCode;
            // Building from the started intent gives the browser the extras the host set. setup()
            // leaves its views and WebView ready.
            browser = Robolectric.buildActivity(InAppBrowserActivity.class, started.intent).setup().get();
        }

        String url() {
            // This is the last URL passed to loadUrl, so it changes once the browser loads a
            // followed link itself, as in the coupon test.
            return shadowOf(browser.mWebView).getLastLoadedUrl();
        }

        boolean shown(int id) {
            return browser.findViewById(id).getVisibility() == View.VISIBLE;
        }

        /** The page asks for a URL, as a link or script would. */
        boolean link(String url) {
            return shadowOf(browser.mWebView).getWebViewClient().shouldOverrideUrlLoading(browser.mWebView, url);
        }
    }

    /**
     * Takes every activity started so far (Robolectric keeps one list for all activities, newest
     * first) and returns those of the class or action, oldest first.
     */
    private static List<ShadowActivity.IntentForResult> started(Activity any, String classOrAction) {
        List<ShadowActivity.IntentForResult> found = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // Each call removes an entry from the queue, so intents that do not match are dropped as
        // well, and a later call sees only newer starts.
        while ((next = shadowOf(any).getNextStartedActivityForResult()) != null) {
            Intent i = next.intent;
            // Matching either the action or the component class lets the same helper find explicit
            // page intents and implicit ACTION_VIEW or ACTION_CHOOSER intents.
            if (classOrAction.equals(i.getAction()) || (i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()))) {
                // Inserting at the front reverses the newest-first queue. For a queue C, B, A
                // where A and C match, the result is A, C.
                found.add(0, next);
            }
        }
        return found;
    }

    /** The HostActivity MocaaSDK started from the app's activity, created. */
    private HostActivity host() {
        return hostController().get();
    }

    private ActivityController<HostActivity> hostController() {
        List<ShadowActivity.IntentForResult> hosts = new ArrayList<>();
        // addAll returns true once something was collected, so this waits until the SDK has
        // started a host. The drain takes everything started so far.
        awaitTrue(() -> hosts.addAll(started(activity, HostActivity.class.getName())));
        // Exactly one host per opening; two hosts found in one drain fail here.
        assertEquals(1, hosts.size());
        return Robolectric.buildActivity(HostActivity.class, hosts.get(0).intent).setup();
    }

    /** The pages the host started, in order. */
    private static List<Page> pages(HostActivity host) {
        List<Page> pages = new ArrayList<>();
        // The pages keep their start order, which the banner test relies on for priority.
        for (ShadowActivity.IntentForResult s : started(host, InAppBrowserActivity.class.getName())) {
            pages.add(new Page(s));
        }
        return pages;
    }

    private static Page page(HostActivity host) {
        List<Page> pages = pages(host);
        assertEquals(1, pages.size());
        return pages.get(0);
    }

    /** The finished page's result goes back to the host, as the system hands it. */
    private static void returnResult(HostActivity host, Page page) {
        // The page must already have finished; its result code and intent are whatever it set
        // before finishing.
        assertTrue(page.browser.isFinishing());
        // Robolectric does not pass results between activities built separately, so this does what
        // the system would.
        host.onActivityResult(page.requestCode, shadowOf(page.browser).getResultCode(), shadowOf(page.browser).getResultIntent());
    }

    private static void clickClose(HostActivity host, Page page, int button) {
        // The click runs the button's handler, which is expected to finish the page before its
        // result is returned.
        page.browser.findViewById(button).performClick();
        returnResult(host, page);
    }

    @Test
    public void eachPopupTypeOpensItsPageWithItsFramesAndClosesThroughTheListener() {
        startSdk();
        // type, page, top frame, bottom frame, scroll-top button
        Object[][] cases = {
                {NOTICE, "notice", true, false, true}, {EVENT, "event", false, true, false},
                {CS, "cs", true, false, true}, {FAQ, "faq", true, false, true},
                {POSTBOX, "post", true, false, true}, {COMMUNITY, "community", true, false, false}};
        for (Object[] c : cases) {
            // Each case must close exactly once, so the count starts from zero every round.
            closed.set(0);
            MocaaSDK.openPopupType((MocaaSDK.PopupType) c[0], activity, null, listener);
            HostActivity host = host();
            Page page = page(host);
            assertTrue(page.url(), page.url().contains("/web/svc032/" + c[1] + "?lang="));
            // The page is loaded with an Authorization header carrying a bearer token.
            assertTrue(shadowOf(page.browser.mWebView).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer "));
            assertEquals(c[0] + " top", c[2], page.shown(R.id.layoutTop));
            assertEquals(c[0] + " bottom", c[3], page.shown(R.id.layoutBottom));
            assertEquals(c[0] + " scroll top", c[4], page.shown(R.id.btnScrollTop));
            assertEquals(0, closed.get());
            // Only one frame is shown per type, so the close button is taken from the visible
            // frame: top if shown, otherwise bottom.
            clickClose(host, page, (Boolean) c[2] ? R.id.btnCloseWindow : R.id.btnCloseWindowBottom);
            assertEquals(1, closed.get());
            assertTrue(host.isFinishing());
        }
    }

    @Test
    public void withoutPageUrlsPopupsCloseAtOnceAndCouponsAnswer100106() throws Exception {
        // A new process (no SDK yet) whose start-up stops, at a config section the SDK cannot read,
        // before the page URLs are taken.
        Field sdk = MocaaSDK.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        sdk.set(null, null);
        // Replacing this section with an empty object makes initialization end with result 100104,
        // as asserted next.
        CoreEndpoints.service("SVC032").put("welbelor_global_auth", new JSONObject());
        assertEquals(100104, startSdk().result.getResultCode());
        for (MocaaSDK.PopupType type : new MocaaSDK.PopupType[] {NOTICE, EVENT, CS, FAQ, POSTBOX, COMMUNITY, OVERLAY_COMMUNITY}) {
            MocaaSDK.openPopupType(type, activity, null, listener);
        }
        // All seven types report closed right away, one listener call each, without waiting on the
        // looper.
        assertEquals(7, closed.get());
        AtomicReference<MocaaCouponResult> coupon = new AtomicReference<>();
        MocaaSDK.openCoupon(activity, 1, null, coupon(coupon));
        assertEquals(100106, coupon.get().getResultCode());
        // Neither the popups nor the coupon started a host.
        assertTrue(started(activity, HostActivity.class.getName()).isEmpty());
    }

    @Test
    public void csWithSsoNeedsAWelbelorSignInAndSetsTheSsoCookieFirst() throws Exception {
        Bundle config = config("SERVER_LIVE", null);
        // With this flag, CS depends on a sign-in and on the SSO cookie.
        config.putBoolean("USE_WELBELOR_SSO", true);
        startSdk(config);
        MocaaSDK.openPopupType(CS, activity, null, listener);
        assertEquals("no sign-in: closed at once", 1, closed.get());
        assertTrue(started(activity, HostActivity.class.getName()).isEmpty());

        // A nanoTime suffix gives every run a new account name.
        AccountEndpoints.setPlatformAccount("member" + System.nanoTime());
        MocaaApiResult signedIn = signInWelbelor();
        assertEquals(signedIn.toResultDescription(), 1, signedIn.getResultCode());
        String ssoUrl = "https://member.sso.example/login/MobileOauth";
        assertNull(CookieManager.getInstance().getCookie(ssoUrl));
        MocaaSDK.openPopupType(CS, activity, null, listener);
        HostActivity host = host();
        // The cookie is already set by the time the host can be built, so it is written before the
        // page opens.
        assertTrue(CookieManager.getInstance().getCookie(ssoUrl).startsWith("MOCAA_SSO="));
        // Exactly one request went to the SSO login path during this test.
        assertEquals(1, countRequests("member.sso.example /login/MobileOauth"));
        Page page = page(host);
        assertTrue(page.url().contains("/web/svc032/cs?lang="));
        assertTrue(page.shown(R.id.layoutTop));
        // Unlike CS without SSO in the first test, the scroll-top button stays hidden here.
        assertFalse(page.shown(R.id.btnScrollTop));
        clickClose(host, page, R.id.btnCloseWindow);
        // The total is 2: the immediate close before sign-in plus this one.
        assertEquals(2, closed.get());
    }

    @Test
    public void bannersOpenStackedByPriorityLogViewLinkCloseAndCloseTheListenerAfterTheLast() {
        startSdk();
        MocaaSDK.openPopupType(BANNER, activity, null, listener);
        HostActivity host = host();
        List<Page> pages = pages(host);
        // The three banners open at once, stacked, in the order checked below.
        assertEquals(3, pages.size());
        String[] order = {"sale", "update", "event"};
        for (int i = 0; i < 3; i++) {
            Page p = pages.get(i);
            assertTrue(p.url().endsWith("/banner/" + order[i] + ".html"));
            Bundle extras = p.browser.getIntent().getExtras();
            assertEquals("SVC032_" + order[i], extras.getString(InAppBrowserActivity.kBANNER_CODE));
            // Every banner except event uses the image frame.
            assertEquals("BNT001 banners use the image frame", !order[i].equals("event"), extras.getBoolean(InAppBrowserActivity.kKEY_USE_IMAGE_HTML_FRAME));
            // Only the first banner shows the never-again box; all of them show the today box.
            assertEquals("only sale has the never-again box", i == 0, p.shown(R.id.chkDontOpenNaver));
            assertTrue(p.shown(R.id.chkDontOpenToday));
            assertFalse(p.shown(R.id.layoutTop));
        }
        Page top = pages.get(0);
        WebView web = top.browser.mWebView;
        shadowOf(web).getWebViewClient().onPageFinished(web, top.url());
        // A second onPageFinished must not log a second view; see the count of 1 below.
        shadowOf(web).getWebViewClient().onPageFinished(web, top.url());
        assertTrue(top.link("market://details?id=com.example.game"));
        // The store link is handed to an ACTION_VIEW intent started from the banner's own
        // activity, carrying the same data.
        assertEquals("market://details?id=com.example.game", started(top.browser, Intent.ACTION_VIEW).get(0).intent.getDataString());
        clickClose(host, pages.get(0), R.id.btnCloseWindowBottom);
        clickClose(host, pages.get(1), R.id.btnCloseWindowBottom);
        // The listener is told only when the last banner closes.
        assertEquals(0, closed.get());
        clickClose(host, pages.get(2), R.id.btnCloseWindowBottom);
        assertEquals(1, closed.get());
        assertTrue(host.isFinishing());
        // Logs arrive asynchronously, so this waits for all five: one view, one link and three
        // closes.
        awaitTrue(() -> countLogs("BANNER") == 5);
        assertEquals("view logged once", 1, countLogs("BANNER view", "SVC032_sale"));
        assertEquals(1, countLogs("BANNER link", "SVC032_sale"));
        assertEquals(3, countLogs("BANNER close"));
        assertEquals(1, countLogs("BANNER close", "SVC032_event"));
    }

    @Test
    public void aRecreatedHostOpensNothingAgainAndStillAnswersItsListeners() {
        startSdk();
        MocaaSDK.openPopupType(BANNER, activity, null, listener);
        ActivityController<HostActivity> banners = hostController();
        List<Page> pages = pages(banners.get());
        // recreate() destroys the host and builds a new one from its saved state. Pages started by
        // the old host are then closed against the new one.
        HostActivity host = banners.recreate().get();
        // The recreated host starts no pages of its own.
        assertTrue("nothing opened twice", pages(host).isEmpty());
        clickClose(host, pages.get(0), R.id.btnCloseWindowBottom);
        clickClose(host, pages.get(1), R.id.btnCloseWindowBottom);
        assertEquals(0, closed.get());
        clickClose(host, pages.get(2), R.id.btnCloseWindowBottom);
        assertEquals(1, closed.get());

        AtomicReference<MocaaCouponResult> got = new AtomicReference<>();
        MocaaSDK.openCoupon(activity, 1, null, coupon(got));
        ActivityController<HostActivity> coupon = hostController();
        Page page = page(coupon.get());
        host = coupon.recreate().get();
        assertTrue(page.link("wmp://Close#"));
        returnResult(host, page);
        // The coupon listener's onClosed stores -1, so the recreated host still passes the close
        // on.
        assertEquals(-1, got.get().getResultCode());

        // No coupon listener at all.
        MocaaSDK.openCoupon(activity, 1, null, null);
        host = host();
        page = page(host);
        // With no coupon listener, both the Coupon and the Close commands are still handled and
        // the host finishes.
        assertTrue(page.link("wmp://Coupon#{}"));
        assertTrue(page.link("wmp://Close#"));
        returnResult(host, page);
        assertTrue(host.isFinishing());
    }

    @Test
    public void storeLinksWithNoAppToOpenThemLeaveTheBannerOpen() {
        // With checkActivities on, Robolectric refuses intents no installed activity can handle,
        // so the store link has nothing to open it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent banner = new Intent().putExtra(InAppBrowserActivity.kKEY_URL, "https://a.example/banner.html").putExtra(InAppBrowserActivity.kIS_BANNER, true);
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, banner).setup().get();
        WebView web = browser.mWebView;
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.game"));
        // The same link in a window the page opens.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = web.new WebViewTransport();
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, open));
        WebView window = (WebView) web.getChildAt(0);
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "market://details?id=com.example.game"));
        // The unopenable store link must not close the banner, whether it comes from the main page
        // or from the child window.
        assertFalse(browser.isFinishing());
    }

    /** How many platform logs contain every text. */
    private static int countLogs(String... texts) {
        int n = 0;
        for (String log : CoreEndpoints.logs()) {
            boolean all = true;
            for (String text : texts) {
                // A log counts only if it contains every text, and with no texts every log counts.
                // For example, ("BANNER close", "SVC032_event") matches only the event banner's
                // close.
                all &= log.contains(text);
            }
            n += all ? 1 : 0;
        }
        return n;
    }

    @Test
    public void overlayCommunityLaysThePageOverTheActivityWithASliderAndClose() {
        startSdk();
        HashMap<String, String> props = new HashMap<>();
        props.put("uid", "7");
        MocaaSDK.openPopupType(OVERLAY_COMMUNITY, activity, props, listener);
        // No HostActivity is started; the overlay is added to the activity's own window.
        assertTrue("no activity: an overlay", started(activity, HostActivity.class.getName()).isEmpty());
        View overlay = activity.getWindow().getDecorView().findViewById(R.id.fragmentLayout);
        OverlayWebView web = overlay.findViewById(R.id.web);
        assertTrue(overlay.isShown());
        String url = shadowOf(web).getLastLoadedUrl();
        // Props are appended to the page URL as query parameters, so uid=7 becomes &uid=7.
        assertTrue(url, url.contains("/web/svc032/community?lang=") && url.contains("&uid=7"));

        SeekBar seek = overlay.findViewById(R.id.seek);
        assertEquals(255, seek.getMax());
        seek.setProgress(10);
        // Progress below 51 is pulled back up to 51. The WebView alpha is progress divided by the
        // 255 maximum, so 51/255 gives 0.2.
        assertEquals("never below 51", 51, seek.getProgress());
        assertEquals(0.2f, web.getAlpha(), 0.001f);
        assertFalse("see-through overlay lets touches through", overlay.isClickable());
        seek.setProgress(255);
        // The overlay only takes touches at full opacity; any lower value lets them through to the
        // activity.
        assertTrue(overlay.isClickable());

        overlay.findViewById(R.id.close).performClick();
        assertFalse(overlay.isShown());
        assertEquals(1, closed.get());
        // dismissOverlay returns whether an overlay was actually shown and closed.
        assertFalse("nothing left to dismiss", MocaaSDK.dismissOverlay());

        MocaaSDK.openPopupType(OVERLAY_COMMUNITY, activity, null, listener);
        // Reopening shows the same overlay view found earlier, not a new one.
        assertTrue(overlay.isShown());
        assertTrue(MocaaSDK.dismissOverlay());
        assertEquals(2, closed.get());
    }

    @Test
    public void overlayShortcutsKeepTheirCaseAndAreAskedForBesideOthersEvenWithoutAnIcon() throws Exception {
        startSdk();
        MocaaSDK.openPopupType(OVERLAY_COMMUNITY, activity, null, listener);
        OverlayWebView web = activity.getWindow().getDecorView().findViewById(R.id.web);
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        String[] names = {"My Game", "Other Game"};
        for (int i = 0; i < names.length; i++) {
            String json = "{\"app_name\":\"" + names[i] + "\",\"icon_full_path\":\"https://kr-mapi.acme.example/Icons/None.png\","
                    + "\"link_url\":\"https://kr-mapi.acme.example/Play?Id=AB\"}";
            // The command carries URL-encoded JSON after the '#'. Pinning happens asynchronously,
            // hence the wait for each new count.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wmp://CreateShortCut#" + URLEncoder.encode(json, "utf-8")));
            int n = i + 1;
            awaitTrue(() -> shortcuts.getPinnedShortcuts().size() == n);
        }
        // The shortcut ID is the app name with "_shortcut" appended, keeping the name's case and
        // its space.
        ShortcutInfo first = shortcuts.getPinnedShortcuts().stream().filter(s -> s.getId().equals("My Game_shortcut")).findFirst().get();
        assertEquals("My Game", first.getShortLabel().toString());
        assertEquals("https://kr-mapi.acme.example/Play?Id=AB", first.getIntent().getDataString());
    }

    @Test
    public void aRefusedUploadPermissionAnswersTheFileChooserWithNothing() {
        startSdk();
        List<Uri[]> answers = new ArrayList<>();
        MocaaSDK.openPopupType(EVENT, activity, null, listener);
        InAppBrowserActivity browser = page(host()).browser;
        shadowOf(browser.mWebView).getWebChromeClient().onShowFileChooser(browser.mWebView, answers::add, null);
        int d = PackageManager.PERMISSION_DENIED;
        // The array of permission names is never read here; only the three denied results matter,
        // and they answer the chooser once.
        browser.onRequestPermissionsResult(InAppBrowserActivity.REQUEST_PERMISSION_STORAGE, new String[3], new int[] {d, d, d});
        assertEquals(1, answers.size());

        MocaaSDK.openPopupType(OVERLAY_COMMUNITY, activity, null, listener);
        OverlayWebView overlay = activity.getWindow().getDecorView().findViewById(R.id.web);
        shadowOf(overlay).getWebChromeClient().onShowFileChooser(overlay, answers::add, null);
        // The overlay's permission request ends canceled through MocaaSDK.onActivityResult and
        // OverlayManager's request code.
        MocaaSDK.onActivityResult(activity, OverlayManager.REQUEST_PERMISSION_STORAGE, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        // Both refused uploads answer the chooser callback with null.
        assertNull(answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void overlayFileChooserAsksPermissionsFirstThenOpensTheChooser() {
        startSdk();
        MocaaSDK.openPopupType(OVERLAY_COMMUNITY, activity, null, listener);
        OverlayWebView web = activity.getWindow().getDecorView().findViewById(R.id.web);
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        // The overlay asks for permissions by starting PermissionsActivity from the app's activity
        // before opening any chooser.
        ShadowActivity.IntentForResult ask = started(activity, PermissionsActivity.class.getName()).get(0);

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        int g = PackageManager.PERMISSION_GRANTED;
        // Only when all three are granted does the activity end with RESULT_OK.
        permissions.onRequestPermissionsResult(1, asked, new int[] {g, g, g});
        assertEquals(Activity.RESULT_OK, shadowOf(permissions).getResultCode());
        // The result must be passed back under the same request code the overlay used, or the
        // chooser does not start.
        MocaaSDK.onActivityResult(activity, ask.requestCode, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult chooser = started(activity, Intent.ACTION_CHOOSER).get(0);
        MocaaSDK.onActivityResult(activity, chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));
        // The picked URI reaches the callback as the only element of the array.
        assertEquals("content://images/1", chosen.get()[0].toString());
    }

    @Test
    public void refusedPermissionsAnswerCanceled() {
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        permissions.onRequestPermissionsResult(1, new String[] {"a", "b", "c"},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permissions).getResultCode());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void doNotOpenTodayAndNeverAgainSuppressThePage() {
        startSdk();
        // With these flags the event page shows the today box but not the never-again box.
        MocaaSDK.openPopupTypeWithFlags(EVENT, activity, false, true, null, listener);
        HostActivity host = host();
        Page page = page(host);
        assertFalse(page.shown(R.id.chkDontOpenNaver));
        ((CheckBox) page.browser.findViewById(R.id.chkDontOpenToday)).setChecked(true);
        clickClose(host, page, R.id.btnCloseWindowBottom);
        assertEquals(1, closed.get());

        MocaaSDK.openPopupTypeWithFlags(EVENT, activity, false, true, null, listener);
        host = host();
        // The suppressed page still gets a host, which reports closed and finishes without
        // starting a page.
        assertEquals("suppressed: closed with no page", 2, closed.get());
        assertTrue(pages(host).isEmpty());
        assertTrue(host.isFinishing());

        // The notice page's own close link asks never to open it again.
        MocaaSDK.openPopupType(NOTICE, activity, null, listener);
        host = host();
        page = page(host);
        // never=true in the Close link records the page URL in the never list.
        assertTrue(page.link("wmp://Close#never=true"));
        returnResult(host, page);
        assertTrue(MocaaDoNotOpenNeverList.getInstance(activity).containsURL(page.url()));
        MocaaSDK.openPopupType(NOTICE, activity, null, listener);
        assertTrue(pages(host()).isEmpty());
        // The four closes are: the event close, the suppressed event, the notice close and the
        // suppressed notice.
        assertEquals(4, closed.get());
    }

    @Test
    public void aTodayEntryStopsCountingTheNextDay() {
        MocaaDoNotOpenTodayList today = MocaaDoNotOpenTodayList.getInstance(activity);
        today.addURL("https://a.example/page");
        assertTrue(today.containsURL("https://a.example/page"));
        // This overwrites the stored value for the URL with an earlier day. After that the entry
        // no longer counts, and today entries never reach the never list.
        activity.getSharedPreferences("MocaaDoNotOpenTodayList", 0).edit().putString("https://a.example/page", "20000101").commit();
        assertFalse(today.containsURL("https://a.example/page"));
        assertFalse(MocaaDoNotOpenNeverList.getInstance(activity).containsURL("https://a.example/page"));
    }

    private static MocaaListener.CouponListener coupon(AtomicReference<MocaaCouponResult> got) {
        return new MocaaListener.CouponListener() {
            @Override
            public void onResult(MocaaCouponResult result) {
                // Each answer replaces the previous one, so tests read only the latest.
                got.set(result);
            }

            @Override
            public void onClosed() {
                // onClosed stores error result -1, which tells a plain close apart from a coupon
                // answer.
                got.set(MocaaCouponResult.resultFromErrorCode(-1));
            }
        };
    }

    @Test
    public void couponPageGetsTheNonceAndItsAnswerReachesTheCouponListener() throws Exception {
        startSdk();
        AtomicReference<MocaaCouponResult> got = new AtomicReference<>();
        HashMap<String, String> props = new HashMap<>();
        props.put("server", "s1");
        MocaaSDK.openCoupon(activity, 42, props, coupon(got));
        HostActivity host = host();
        Page page = page(host);
        // The nonce argument and the props both end up in the page URL.
        assertTrue(page.url(), page.url().contains("/web/svc032/coupon?lang=") && page.url().contains("nonce=42") && page.url().contains("server=s1"));
        assertTrue(page.shown(R.id.layoutTop));

        // On the coupon page an ordinary link is reported handled and loaded by the browser
        // itself, unlike the notice page, which returns false.
        assertTrue(page.link("https://kr-mapi.acme.example/web/svc032/coupon/enter"));
        assertEquals("other links load in the page", "https://kr-mapi.acme.example/web/svc032/coupon/enter", page.url());
        // The JSON after '#' is URL-encoded and delivered as a successful result; the page stays
        // open afterwards.
        assertTrue(page.link("wmp://Coupon#" + URLEncoder.encode("{\"Coupon\":\"AB12\",\"items\":[3]}", "utf-8")));
        assertTrue(got.get().isSuccess());
        assertEquals("the code keeps its case", "AB12", got.get().getResponse().getString("Coupon"));
        assertFalse(page.browser.isFinishing());

        assertTrue(page.link("wmp://Coupon#not json"));
        // A body that is not JSON gives result 100103.
        assertEquals(100103, got.get().getResultCode());

        assertTrue(page.link("wmp://Close#"));
        returnResult(host, page);
        assertEquals(-1, got.get().getResultCode());
        assertTrue(host.isFinishing());
    }

    @Test
    public void aDeepLinkInAPageReachesTheDeepLinkListener() {
        startSdk();
        AtomicReference<String> link = new AtomicReference<>();
        MocaaSDK.setDeepLinkListener(activity, (account, deepLink) -> link.set(account + " " + deepLink));
        MocaaSDK.openPopupType(EVENT, activity, null, listener);
        Page page = page(host());
        // The part after '#' is URL-decoded before it reaches the listener, which gets the
        // account, then a space, then the link.
        assertTrue(page.link("wmp://deeplink#shop%2Fitem%3D5"));
        // Delivery is asynchronous, so this waits for the listener; the page finishes after
        // passing the link on.
        assertTrue(await(link).endsWith(" shop/item=5"));
        assertTrue(page.browser.isFinishing());
    }

    @Test
    public void viewPageLinksCloseAndTimeOutAndClearViewHidesTheFrames() {
        startSdk();
        MocaaSDK.openPopupTypeWithFlags(NOTICE, activity, true, true, null, listener);
        HostActivity host = host();
        Page page = page(host);
        assertFalse("ordinary links load in the WebView", page.link("https://kr-mapi.acme.example/web/svc032/notice/2"));
        assertTrue(page.link("wmp://Close#today=true"));
        returnResult(host, page);
        // today=true records the URL only in the today list.
        assertTrue(MocaaDoNotOpenTodayList.getInstance(activity).containsURL(page.url()));
        assertFalse(MocaaDoNotOpenNeverList.getInstance(activity).containsURL(page.url()));

        MocaaSDK.openPopupType(FAQ, activity, null, listener);
        host = host();
        page = page(host);
        // SessionTimeout closes the page and counts as a listener close.
        assertTrue(page.link("wmp://SessionTimeout#"));
        returnResult(host, page);
        assertEquals(2, closed.get());

        HashMap<String, String> props = new HashMap<>();
        // clearview hides both frames and the today box.
        props.put("clearview", "true");
        MocaaSDK.openPopupTypeWithFlags(COMMUNITY, activity, true, true, props, listener);
        page = page(host());
        assertFalse(page.shown(R.id.layoutTop));
        assertFalse(page.shown(R.id.layoutBottom));
        assertFalse(page.shown(R.id.chkDontOpenToday));
        assertTrue(page.link("wmp://Close#today=true"));
        // No result is returned here; the close link has recorded the URL before the page's result
        // reaches any host.
        assertTrue("the page's close link still records", MocaaDoNotOpenTodayList.getInstance(activity).containsURL(page.url()));
    }

    /** Signs in with the member site (WELBELOR): its sign-in tab and the agreement dialog are answered. */
    private MocaaApiResult signInWelbelor() throws Exception {
        // Robolectric hands a custom tabs connection a null binder, so the tab binds nothing.
        shadowOf(activity.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        AtomicReference<MocaaApiResult> got = new AtomicReference<>();
        MocaaSDK.login(activity, LoginProviderType.WELBELOR, (r, id, email) -> got.set(r));
        // Every round either answers the agreement dialog, if it is showing, or completes any
        // sign-in tab started since the last round, until the login listener has answered.
        awaitTrue(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.webview) != null) {
                WebView page = dialog.findViewById(R.id.webview);
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "wmp://Agreement?agree=true&night=false");
            }
            for (ShadowActivity.IntentForResult started : started(activity, CustomTabsActivity.class.getName())) {
                ActivityController<CustomTabsActivity> tab = Robolectric.buildActivity(CustomTabsActivity.class, started.intent).setup();
                // The tab's launched URL is requested without following redirects, so the Location
                // header holds the address the sign-in would redirect to.
                HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(tab.get()).getNextStartedActivity().getDataString()).openConnection();
                conn.setInstanceFollowRedirects(false);
                String location = conn.getHeaderField("Location");
                // The redirect is delivered as the tab's new intent, as a browser returning to the
                // app would. The tab is then run through to destroy so its result is set.
                tab.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location))).resume().pause().stop().destroy();
                // The tab's result goes back to the SDK under the request code it was started
                // with.
                MocaaSDK.onActivityResult(activity, started.requestCode, shadowOf(tab.get()).getResultCode(), shadowOf(tab.get()).getResultIntent());
            }
            return got.get() != null;
        });
        return got.get();
    }
}
