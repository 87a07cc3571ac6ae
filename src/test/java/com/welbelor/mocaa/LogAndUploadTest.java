/*
 * Checks that game logs, platform logs and binary uploads reach the server through MocaaSDK,
 * observing the server side through CoreEndpoints.logs() and request counts. Each test starts the
 * SDK first, except that the log-level test changes the service config before startSdk so
 * initialization reads the new level.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbelor.mocaa.result.MocaaApiResult;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.CoreEndpoints;

/** Game and platform logs, binary upload. */
public class LogAndUploadTest extends SdkTestBase {

    @Test
    public void sendGameLog() {
        startSdk();
        AtomicReference<MocaaApiResult> sent = new AtomicReference<>();
        MocaaSDK.sendGameLog(activity, "stage 3 cleared", "GAME", "STAGE", sent::set);
        assertEquals(1, await(sent).getServerReturnCode());
        // The server records a game log as "game <category> <action> <message>", so the two type
        // arguments appear before the text.
        assertTrue(CoreEndpoints.logs().contains("game GAME STAGE stage 3 cleared"));
    }

    @Test
    public void gameLogIsDroppedAtLogLevel10() throws Exception {
        // Must come before startSdk: the log level is part of the service config loaded during
        // initialization.
        CoreEndpoints.service("SVC032").put("log_level", 10);
        startSdk();
        AtomicReference<MocaaApiResult> sent = new AtomicReference<>();
        MocaaSDK.sendGameLog(activity, "stage 3 cleared", "GAME", "STAGE", sent::set);
        // At log level 10 the game log is dropped without calling the listener, so the test waits
        // a fixed time and then checks that neither a result nor a /log/game request appeared.
        idleFor(300);
        assertNull(sent.get());
        assertEquals(0, countRequests("/log/game"));
    }

    @Test
    public void sendPlatformLogAsJsonAndAsText() throws Exception {
        startSdk();
        AtomicReference<MocaaApiResult> json = new AtomicReference<>();
        // A JSONObject body is logged as its JSON text, while a String body is logged as is.
        MocaaSDK.sendPlatformLog(activity, new JSONObject().put("coins", 5), "SHOP", "BUY", json::set);
        assertEquals(1, await(json).getServerReturnCode());
        AtomicReference<MocaaApiResult> text = new AtomicReference<>();
        MocaaSDK.sendPlatformLog(activity, "opened shop", "SHOP", "OPEN", text::set);
        assertEquals(1, await(text).getServerReturnCode());
        assertTrue(CoreEndpoints.logs().contains("platform SHOP BUY {\"coins\":5}"));
        assertTrue(CoreEndpoints.logs().contains("platform SHOP OPEN opened shop"));
    }

    @Test
    public void uploadBinary() throws Exception {
        startSdk();
        AtomicReference<MocaaApiResult> up = new AtomicReference<>();
        MocaaSDK.uploadBinary(activity, "replay.bin", "AAECAwQFBgc=", up::set);
        // The response object is the server's whole reply, so return_code sits beside the file
        // details rather than apart from them.
        JSONObject reply = await(up).getResponse();
        assertEquals(1, reply.getInt("return_code"));
        assertEquals(12, reply.getInt("size"));
        assertTrue(reply.getInt("file_id") > 0);
        assertEquals("replay.bin", reply.getString("file_name"));
    }
}
