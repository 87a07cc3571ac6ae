/*
 * Covers SDK start-up and the calls around it: initialization with its maintenance flag and
 * config, refusal of an unknown client, maintenance checks, policy URLs, the periodic session
 * send, token renewal, required and optional config sections, and host selection. startSdk returns
 * an Init holding the result, the maintenance flag and its message. Server state set through
 * CoreEndpoints before startSdk is what initialization sees. Request counts on named paths show
 * which server calls the SDK made and how often.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.ApiServer;
import stubserver.CoreEndpoints;

/** Initialize, maintenance, policy URLs, session monitoring, token renewal, config and hosts. */
public class MocaaSDKCoreTest extends SdkTestBase {

    @Test
    public void initializeReportsTheOpenMaintenanceAndLoadsTheConfig() {
        // Set before startSdk so the initialization response already reports an open maintenance
        // with this message.
        CoreEndpoints.setMaintenance("SVC032", "Back at 10:00");
        Init init = startSdk();
        assertTrue(init.result.isSuccess());
        assertTrue(init.flag);
        assertEquals("Back at 10:00", init.message);
        assertTrue(MocaaSDK.isInitialized());
        assertTrue(MocaaSDK.getSdk().getConfig().getAllowMultiAuth());
        assertNotNull(MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.NAVER));
        // The device log follows initialization rather than being part of it, so the test polls
        // for it instead of counting at once.
        awaitTrue(() -> countRequests("/v2/log/device") == 1);
    }

    @Test
    public void unknownClientFailsBeforeAnySetup() {
        android.os.Bundle config = config("SERVER_LIVE", null);
        // An unknown CLIENT_ID fails initialization before /contents/start is ever requested, and
        // the maintenance flag stays false.
        config.putString("CLIENT_ID", "nobody");
        Init init = startSdk(config);
        assertEquals(CoreEndpoints.UNKNOWN_CLIENT, init.result.getResultCode());
        assertFalse(init.flag);
        assertEquals(0, countRequests("/contents/start"));
    }

    @Test
    public void checkMaintenanceAsksForDetailsOnlyWhileOneIsOpen() {
        startSdk();
        AtomicReference<MocaaApiResult> open = new AtomicReference<>();
        CoreEndpoints.setMaintenance("SVC032", "Patch day");
        int before = countRequests("/contents/maintenance");
        MocaaSDK.checkMaintenance(activity, open::set);
        JSONObject details = await(open).getResponse();
        assertTrue(details.optBoolean("is_open"));
        assertEquals("Patch day", details.optString("message"));
        // While a maintenance is open, checkMaintenance makes two requests, one finding it open
        // and one fetching its details; with none open it makes only one, as the count below
        // shows.
        assertEquals(before + 2, countRequests("/contents/maintenance"));

        AtomicReference<MocaaApiResult> closed = new AtomicReference<>();
        CoreEndpoints.setMaintenance("SVC032", null);
        MocaaSDK.checkMaintenance(activity, closed::set);
        assertFalse(await(closed).getResponse().optBoolean("is_open"));
        assertEquals(before + 3, countRequests("/contents/maintenance"));
    }

    @Test
    public void policyUrlFallsBackToTheServiceLanguage() {
        startSdk();
        // A language the service supports gives a URL ending in that lang parameter.
        assertTrue(MocaaSDK.getPolicyUrl("ko").optString("servicePolicy").endsWith("policy/service?lang=ko"));
        // Robolectric's locale is en-US, so the notice asked for (and got) "en" as the default.
        JSONObject fallback = MocaaSDK.getPolicyUrl("fr");
        assertTrue(fallback.optString("privacyPolicy").endsWith("policy/privacy?lang=en"));
    }

    @Test
    public void sessionIsSentOnceTheLastRequestIs15SecondsOld() {
        startSdk();
        SdkConfig config = MocaaSDK.getSdk().getConfig();
        // Waits for start-up traffic so the session check starts from a known count.
        awaitTrue(() -> countRequests("/log/device") == 1);
        idleFor(300);
        // Right after start the last request is recent, so no session is sent.
        assertEquals(0, countRequests("/session/on"));
        // Backdating the last-sent time by 15000 ms makes the periodic check treat the session as
        // due; it sends /session/on once and stores a time later than old.
        long old = System.currentTimeMillis() - 15000;
        config.setLastSentSessionTime(old);
        awaitTrue(() -> countRequests("/session/on") == 1);
        awaitTrue(() -> config.getLastSentSessionTime() > old);
    }

    @Test
    public void expiredTokenIsRenewedAndTheRequestRepeated() {
        startSdk();
        int tokens = countRequests("/oauth/token");
        // With tokens expired the first checkMaintenance request is refused; the SDK fetches one
        // new token and repeats the request, so the caller still sees success with return code 1.
        ApiServer.expireTokens();
        AtomicReference<MocaaApiResult> got = new AtomicReference<>();
        MocaaSDK.checkMaintenance(activity, got::set);
        assertTrue(await(got).isSuccess());
        assertEquals(1, got.get().getServerReturnCode());
        assertEquals(tokens + 1, countRequests("/oauth/token"));
    }

    @Test
    public void logLevelIsARequiredConfigSection() throws Exception {
        // Without log_level, initialization fails with 100104.
        CoreEndpoints.service("SVC032").remove("log_level");
        assertEquals(100104, startSdk().result.getResultCode());
    }

    @Test
    public void optionalSectionsMayBeMissingButNotTheirKeys() throws Exception {
        // A whole optional section may be absent: start-up succeeds and that provider simply has
        // no auth info.
        CoreEndpoints.service("SVC032").remove("line_auth");
        assertTrue(startSdk().result.isSuccess());
        assertNull(MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.LINE));
        // Stops the SDK so the next startSdk initializes again against the changed config.
        stopSdk();

        // Removing one key inside an optional section fails initialization with 100104;
        // GOOGLE_CLIENT_ID is still set in the bundle, while the NAVER and TWITTER auth info stay
        // unset.
        CoreEndpoints.service("SVC032").getJSONObject("naver_auth").remove("client_name");
        assertEquals(100104, startSdk().result.getResultCode());
        SdkConfig config = MocaaSDK.getSdk().getConfig();
        assertTrue(config.getBundle().getString("GOOGLE_CLIENT_ID").length() > 0);
        assertNull(config.get3rdPartyAuthInfo(LoginProviderType.NAVER));
        assertNull(config.get3rdPartyAuthInfo(LoginProviderType.TWITTER));
    }

    @Test
    public void serverModeAndRegionPickTheHost() {
        // SERVER_MODE and MOCAA_REGION together pick the host, here the alpha-global one for
        // start-up, and the region also decides which provider auth entries are loaded.
        assertTrue(startSdk(config("SERVER_ALPHA", "GLOBAL")).result.isSuccess());
        assertEquals(1, countRequests("POST alpha-global-mapi.acme.example /v2/contents/start"));
        SdkConfig config = MocaaSDK.getSdk().getConfig();
        assertNotNull(config.get3rdPartyAuthInfo(LoginProviderType.WELBELOR_GLOBAL));
        assertNotNull(config.get3rdPartyAuthInfo(LoginProviderType.NINTENDO_DEV));
        assertNull(config.get3rdPartyAuthInfo(LoginProviderType.WELBELOR));

        // getFullRestApiAddress reads mode and region from the config bundle on every call, so
        // editing the bundle changes the host with no restart: SERVER_DEV with KR gives the dev-kr
        // host, and SERVER_LIVE drops the mode prefix.
        config.getBundle().putString("SERVER_MODE", "SERVER_DEV");
        config.getBundle().putString("MOCAA_REGION", "KR");
        assertEquals("https://dev-kr-mapi.acme.example/v2/contents/start", ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.NOTICE));
        config.getBundle().putString("SERVER_MODE", "SERVER_LIVE");
        assertEquals("https://kr-mapi.acme.example/v2/contents/start", ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.NOTICE));
    }
}
