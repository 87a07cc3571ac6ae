package com.welbelor.mocaa;

import static com.welbelor.mocaa.client.LoginProviderType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.nhn.android.naverlogin.OAuthLogin;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AccountEndpoints;
import stubserver.ApiServer;
import stubserver.CoreEndpoints;

/**
 * Sign-in, login, logout and partner accounts through MocaaSDK, with the server stand-in and the
 * sign-in stand-ins answering. Pages the SDK puts up are answered as a user would (see answerPages).
 */
public class AccountsTest extends SdkTestBase {
    private static final String AGREE = "wmp://Agreement?agree=true&night=false";
    private String u;
    private String agreementAnswer = AGREE;
    /**
     * Incremented once for each poll that finds the agreement dialog showing.
     */
    private int agreementDialogs;
    private String agreementUrl;

    @Before
    public void signInServices() throws Exception {
        u = Long.toString(System.nanoTime(), 36);
        AccountEndpoints.setPlatformAccount("member" + u);
        AccountEndpoints.setNintendoAccount("nin" + u);
        // Signing out first keeps a Google session from an earlier test from answering this one.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        GoogleSignIn.setAccount("g" + u, "g" + u + "@mail.example", "G " + u);
        OAuthLogin.setAccount("nav" + u);
        LoginManager.setAccount("fb" + u, "fbb" + u);
        LineLoginApi.setAccount("line" + u);
        TwitterAuthClient.setAccount("tw" + u);
        // no Chrome on this device: the custom tab opens in the default browser, unbound
        shadowOf(activity.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    @Test
    public void loginWithEachProvider() throws Exception {
        Set<Integer> accounts = new HashSet<>();
        // each provider's sign-in settings as the server serves them: by region, and Nintendo's by mode
        Object[][] byConfig = {
                {config("SERVER_LIVE", "GLOBAL"), new LoginProviderType[] {WELBELOR_GLOBAL, WELBELOR_JP}},
                {config("SERVER_DEV", null), new LoginProviderType[] {NINTENDO_DEV}},
                {config("SERVER_LIVE", null), new LoginProviderType[] {GUEST, WELBELOR, GOOGLE, GOOGLE_PLAY_GAME_SERVICES,
                        NAVER, FACEBOOK, LINE, TWITTER, NINTENDO}}};
        for (Object[] c : byConfig) {
            // Restarting for each row makes that row's config take effect before its providers log
            // in.
            stopSdk();
            startSdk((Bundle) c[0]);
            for (LoginProviderType type : (LoginProviderType[]) c[1]) {
                MocaaApiResult r = login(type);
                assertEquals(type + " " + r.toResultDescription(), 1, r.getServerReturnCode());
                // HashSet.add returns false on a repeat, so every login here must have created a
                // distinct game account.
                assertTrue(accounts.add(r.getResponse().getInt("game_account_no")));
                String userId = r.getResponse().getJSONObject("thirdparty_user_info").getString("user_id");
                assertEquals(MocaaSDK.getSdk().getPrimaryAuth().getUserId(), userId);
                assertFalse(userId.isEmpty());
            }
        }
        // The rows log in 2, 1 and 9 providers, 12 new accounts in all, each with one dialog.
        assertEquals("each new account asks for the agreement", 12, agreementDialogs);
        assertEquals("the dialog adds the agreement page's query", "SVC032", Uri.parse(agreementUrl).getQueryParameter("service_code"));

        // With no Google account and no session, the sign-in has no one to return, and the test
        // expects 100202.
        GoogleSignIn.setAccount(null, null, null);
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        assertEquals(100202, login(GOOGLE).getResultCode());
        // With no member account the sign-in URL gives no 302, so redirectOf returns null and the
        // tab resumes without a redirect.
        AccountEndpoints.setPlatformAccount(null);
        assertEquals("a closed sign-in tab", 100202, login(WELBELOR).getResultCode());
    }

    @Test
    public void agreementIsAskedForNewAccountOrDeviceAndDecliningStopsTheLogin() throws Exception {
        startSdk();
        agreementAnswer = "wmp://Close#";
        // Counting /user/login requests before and after shows that declining ends the call before
        // any login request is sent.
        int logins = countRequests("/user/login");
        assertEquals(100209, login(NAVER).getResultCode());
        assertEquals(logins, countRequests("/user/login"));
        assertNull(MocaaSDK.getSdk().getPrimaryAuth());

        agreementAnswer = AGREE;
        assertEquals(1, login(NAVER).getServerReturnCode());
        assertEquals(1, login(NAVER).getServerReturnCode());
        // The declined login and the first accepted login each asked; the third, the same account
        // on the same device, did not.
        assertEquals("a known account on a known device is not asked again", 2, agreementDialogs);
    }

    @Test
    public void loginLastSingleAuth() throws Exception {
        // Turning is_multilogin off for the service before startSdk selects the single-auth path.
        CoreEndpoints.service("SVC032").put("is_multilogin", false);
        startSdk();
        assertEquals(100204, loginLast().getResultCode());
        int account = login(NINTENDO).getResponse().getInt("game_account_no");
        // Counting the Authorize pages now lets the later check prove that loginLast opened none.
        int pages = countRequests("nintendo/Authorize");

        MocaaApiResult again = loginLast();
        assertEquals(1, again.getServerReturnCode());
        assertEquals(account, again.getResponse().getInt("game_account_no"));
        assertEquals("stored Nintendo tokens skip the browser", pages, countRequests("nintendo/Authorize"));
        assertEquals(1, countRequests("nintendo/me"));

        MocaaSDK.logout();
        // After logout nothing is left to resume, so the code matches the no-login case above.
        assertEquals(100204, loginLast().getResultCode());
    }

    @Test
    public void loginLastMultiAuthRestoresThePartners() throws Exception {
        startSdk();
        assertEquals(100204, loginLast().getResultCode());
        int account = login(LINE).getResponse().getInt("game_account_no");
        assertEquals(1, addPartner(NAVER).getServerReturnCode());

        MocaaApiResult again = loginLast();
        assertEquals(account, again.getResponse().getInt("game_account_no"));
        // Two entries: the LINE primary and the NAVER partner added above.
        assertEquals(2, again.getResponse().getJSONArray("add_partner_user_info").length());

        LineLoginApi.setAccount(null);
        OAuthLogin.setAccount(null);
        assertEquals("every provider fails after an earlier success", 100207, loginLast().getResultCode());
    }

    @Test
    public void failedSignInsAndLoginsStillAnswer() throws Exception {
        startSdk();
        AtomicReference<MocaaApiResult> got = new AtomicReference<>();
        MocaaSDK.login(activity, NINTENDO, (r, id, email) -> got.set(r));
        // Waits for the sign-in page to start, then answers it by hand instead of through drive.
        awaitTrue(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        MocaaSDK.onActivityResult(activity, page.requestCode, Activity.RESULT_OK, new Intent()); // no code
        assertEquals(100201, await(got).getResultCode());

        // a LOGIN that fails with no response, first with no partners stored, then with two
        ApiServer.failNext("/user/login", 500);
        assertEquals(100102, login(LINE).getResultCode());
        login(LINE);
        addPartner(NAVER);
        ApiServer.failNext("/user/login", 500);
        assertEquals(100102, login(LINE).getResultCode());
    }

    @Test
    public void restoreDropsAPartnerThatComesBackAsAnotherUser() throws Exception {
        startSdk();
        login(LINE);
        addPartner(NAVER);
        addPartner(FACEBOOK);
        // Naver now signs in as an unrelated user, and Facebook's ids move from fb and fbb to fbb
        // and fbc with the same suffix, so the two sets share only fbb.
        OAuthLogin.setAccount("other" + u);
        LoginManager.setAccount("fbb" + u, "fbc" + u);

        JSONArray partners = loginLast().getResponse().getJSONArray("add_partner_user_info");
        Set<String> kept = new HashSet<>();
        for (int i = 0; i < partners.length(); i++) {
            kept.add(partners.getJSONObject(i).getString("type"));
        }
        assertEquals("facebook has one id in common", new HashSet<>(Arrays.asList("line", "facebook")), kept);
        // The dropped Naver partner is also removed from the stored multi-login list, which leaves
        // two entries.
        assertEquals(2, MocaaSDK.getSdk().getConfig().getMultiLogin(activity).size());
    }

    @Test
    public void logoutLocallyFromTheAccountAndFromOneProvider() throws Exception {
        startSdk();
        int account = login(LINE).getResponse().getInt("game_account_no");
        addPartner(NAVER);

        // Logging out only the NAVER partner keeps the LINE primary and leaves one stored entry.
        MocaaApiResult r = call(l -> MocaaSDK.logoutProvider(activity, account, NAVER, l));
        assertTrue(r.getResponse().getBoolean("is_remain_auth"));
        assertEquals(LINE, MocaaSDK.getSdk().getPrimaryAuth().getAuthType());
        assertEquals(1, MocaaSDK.getSdk().getConfig().getMultiLogin(activity).size());

        // Logging out the whole account clears both the primary auth and the stored list.
        assertEquals(1, call(l -> MocaaSDK.logoutAccount(activity, account, l)).getServerReturnCode());
        assertNull(MocaaSDK.getSdk().getPrimaryAuth());
        assertTrue(MocaaSDK.getSdk().getConfig().getMultiLogin(activity).isEmpty());

        login(GUEST);
        // The local logout also resets the game account number to 0.
        MocaaSDK.logout();
        assertNull(MocaaSDK.getSdk().getPrimaryAuth());
        assertEquals(0, MocaaSDK.getSdk().getGameAccountNo());
    }

    @Test
    public void meAndDisconnect() throws Exception {
        startSdk();
        int account = login(TWITTER).getResponse().getInt("game_account_no");
        MocaaApiResult me = call(l -> MocaaSDK.getMe(activity, account, l));
        assertEquals(account, me.getResponse().getInt("game_account_no"));
        // The first partner entry is the primary provider itself, here twitter.
        assertEquals("twitter", me.getResponse().getJSONArray("add_partner_user_info").getJSONObject(0).getString("type"));

        assertEquals(1, call(l -> MocaaSDK.disconnect(activity, account, l)).getServerReturnCode());
        assertEquals(90201, call(l -> MocaaSDK.getMe(activity, account, l)).getServerReturnCode());
    }

    @Test
    public void anExpiredClientTokenIsRenewedAndTheRequestRepeated() throws Exception {
        startSdk();
        int account = login(GUEST).getResponse().getInt("game_account_no");
        int tokens = countRequests("/oauth/token");
        // After the tokens expire, getMe still succeeds, at the cost of exactly one more
        // /oauth/token request.
        ApiServer.expireTokens();
        assertEquals(1, call(l -> MocaaSDK.getMe(activity, account, l)).getServerReturnCode());
        assertEquals(tokens + 1, countRequests("/oauth/token"));
    }

    @Test
    public void partnersAddOverwriteLoadChangeAndCancel() throws Exception {
        startSdk();
        // Both partner calls fail before anyone has logged in.
        assertEquals(100201, addPartner(NAVER).getResultCode());
        assertEquals(100205, cancelPartner().getResultCode());
        int twitterAccount = login(TWITTER).getResponse().getInt("game_account_no");
        int facebookAccount = login(FACEBOOK).getResponse().getInt("game_account_no");
        // Three accounts exist; LINE, logged in last, stays the primary for the rest of the test.
        int account = login(LINE).getResponse().getInt("game_account_no");
        assertEquals(1, addPartner(NAVER).getServerReturnCode());
        assertEquals(100208, addPartner(NAVER).getResultCode());

        // TWITTER already belongs to twitterAccount, so the server answers 90130 and names that
        // account.
        MocaaApiResult taken = addPartner(TWITTER);
        assertEquals(90130, taken.getServerReturnCode());
        assertEquals(twitterAccount, taken.getResponse().getInt("game_account_no"));
        assertEquals(1, cancelPartner().getResultCode());
        // The cancel cleared the pending conflict, so overwrite has nothing to act on.
        assertEquals(100205, call(l -> MocaaSDK.overwritePartner(activity, l)).getResultCode());
        assertEquals(90130, addPartner(TWITTER).getServerReturnCode());
        // Overwriting makes TWITTER the primary and leaves three stored logins: LINE, NAVER and
        // TWITTER.
        assertEquals(1, call(l -> MocaaSDK.overwritePartner(activity, l)).getServerReturnCode());
        assertEquals(TWITTER, MocaaSDK.getSdk().getPrimaryAuth().getAuthType());
        assertEquals(3, MocaaSDK.getSdk().getConfig().getMultiLogin(activity).size());

        assertEquals(90130, addPartner(FACEBOOK).getServerReturnCode());
        List<Integer> kept = new ArrayList<>();
        // Loading the current account opens no page, so plain awaitTrue without answerPages is
        // enough, and the list shows that the listener fired exactly once.
        MocaaSDK.loadPartner(activity, account, r -> kept.add(r.getResultCode()));
        awaitTrue(() -> !kept.isEmpty());
        assertEquals("keeping the current account answers once", Arrays.asList(1), kept);
        assertEquals(account, MocaaSDK.getSdk().getGameAccountNo());

        assertEquals(90130, addPartner(FACEBOOK).getServerReturnCode());
        AtomicReference<MocaaResult> loaded = new AtomicReference<>();
        // Loading facebookAccount switches the session, and its primary auth becomes FACEBOOK.
        MocaaSDK.loadPartner(activity, facebookAccount, loaded::set);
        assertEquals(1, drive(loaded).getResultCode());
        assertEquals(facebookAccount, MocaaSDK.getSdk().getGameAccountNo());
        assertEquals(FACEBOOK, MocaaSDK.getSdk().getPrimaryAuth().getAuthType());

        AtomicReference<MocaaApiResult> changed = new AtomicReference<>();
        MocaaSDK.changePartner(activity, FACEBOOK, (r, id, email) -> changed.set(r));
        assertEquals("same provider as the primary", 100201, drive(changed).getResultCode());
        changed.set(null);
        // A fresh Naver account lets changePartner NAVER succeed; the game account stays
        // facebookAccount while the primary and last-login types become NAVER.
        OAuthLogin.setAccount("nav2" + u);
        MocaaSDK.changePartner(activity, NAVER, (r, id, email) -> changed.set(r));
        assertEquals(facebookAccount, drive(changed).getResponse().getInt("game_account_no"));
        assertEquals(NAVER, MocaaSDK.getSdk().getPrimaryAuth().getAuthType());
        assertEquals(NAVER, MocaaSDK.getSdk().getConfig().getLastLoginAuthType());
        assertTrue(account != facebookAccount);
    }

    /**
     * Starts a login and answers pages until its listener fires.
     */
    private MocaaApiResult login(LoginProviderType type) {
        AtomicReference<MocaaApiResult> got = new AtomicReference<>();
        MocaaSDK.login(activity, type, (r, id, email) -> got.set(r));
        return drive(got);
    }

    private MocaaApiResult loginLast() {
        AtomicReference<MocaaApiResult> got = new AtomicReference<>();
        MocaaSDK.loginLast(activity, (r, id, email) -> got.set(r));
        return drive(got);
    }

    private MocaaApiResult addPartner(LoginProviderType type) {
        return call(l -> MocaaSDK.addPartner(activity, type, l));
    }

    private MocaaResult cancelPartner() {
        AtomicReference<MocaaResult> got = new AtomicReference<>();
        MocaaSDK.cancelPartner(activity, got::set);
        return drive(got);
    }

    /**
     * Lets a lambda start any call whose listener is an ApiListener, so that call can supply
     * got::set.
     */
    private interface Call {
        void run(com.welbelor.mocaa.result.MocaaListener.ApiListener listener);
    }

    private MocaaApiResult call(Call call) {
        AtomicReference<MocaaApiResult> got = new AtomicReference<>();
        call.run(got::set);
        return drive(got);
    }

    /**
     * Polls through awaitTrue, and answerPages runs on every poll, so pages the call opens keep
     * getting answered until the listener fires.
     */
    private <T> T drive(AtomicReference<T> got) {
        awaitTrue(() -> {
            answerPages();
            return got.get() != null;
        });
        return got.get();
    }

    /**
     * Answers the agreement dialog, Google's sign-in page, and the member site's and Nintendo's
     * sign-in pages (whose redirect is fetched from the server stand-in and handed to the page's
     * activity, as the browser would); each page's result goes back through MocaaSDK.onActivityResult.
     */
    private void answerPages() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that holds R.id.webview is taken as the agreement dialog.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.webview) != null) {
            agreementDialogs++;
            WebView page = dialog.findViewById(R.id.webview);
            agreementUrl = shadowOf(page).getLastLoadedUrl();
            // Calling the client's shouldOverrideUrlLoading with the answer link acts as if the
            // page had navigated to it.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, agreementAnswer);
        }
        // getNextStartedActivityForResult removes the entry, so each started page is answered
        // once; when none is pending there is nothing to do.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        Intent intent = started.intent;
        // An intent with no component matches neither branch, so page stays null and the request
        // is answered RESULT_OK with its own intent.
        String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        Activity page = null;
        if (target.equals(CustomTabsActivity.class.getName())) {
            ActivityController<CustomTabsActivity> tab = Robolectric.buildActivity(CustomTabsActivity.class, intent).setup();
            // The tab activity starts a view of the sign-in URL, and redirectOf fetches that URL
            // to get its redirect.
            String location = redirectOf(shadowOf(tab.get()).getNextStartedActivity().getDataString());
            // Pausing, delivering the redirect as a new VIEW intent and then resuming mirrors the
            // browser returning to the app; with no redirect only the pause and resume happen, as
            // when the tab is closed.
            tab.pause();
            if (location != null) {
                tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
            }
            tab.resume();
            page = tab.get();
            // The result is read from the activity's shadow after this teardown.
            tab.pause().stop().destroy();
        } else if (target.equals(InAppBrowserActivity.class.getName())) {
            ActivityController<InAppBrowserActivity> browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup();
            WebView view = browser.get().findViewById(R.id.webContentView);
            // The web view's last loaded URL is the sign-in page, and its redirect is offered as
            // the next navigation.
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirectOf(shadowOf(view).getLastLoadedUrl()));
            page = browser.get();
        }
        MocaaSDK.onActivityResult(activity, started.requestCode, page == null ? Activity.RESULT_OK : shadowOf(page).getResultCode(),
                page == null ? intent : shadowOf(page).getResultIntent());
    }

    /** Where the sign-in page sends the browser, or null when it stays (nobody signed in). */
    private static String redirectOf(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 and its Location header stay readable; any other
        // status gives null.
        conn.setInstanceFollowRedirects(false);
        return conn.getResponseCode() == 302 ? conn.getHeaderField("Location") : null;
    }
}
