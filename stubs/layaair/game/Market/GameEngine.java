package layaair.game.Market;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;

/**
 * Stand-in for the LayaAir game engine (a native game runtime, not rebuilt). Its view is a plain
 * view; after game_plugin_init it tells the runtime proxy it was handed that the game has loaded;
 * the scripts handed to the game (ConchJNI.RunJS, from SdkMgr.Call) are printed and kept.
 */
public class GameEngine implements IPlugin {
    /** Scripts the game received, oldest first, for runs and tests to read. */
    public static final List<String> scripts = new ArrayList<>();
    /** The engine that was initialised last, or null. */
    public static GameEngine current;

    public final Map<String, String> options = new LinkedHashMap<>();
    public String state = "created";
    private final Context mContext;
    private IPluginRuntimeProxy mProxy;
    private View mView;

    public GameEngine(Context context) {
        mContext = context;
    }

    static void log(String text) {
        System.out.println("[GameEngine] " + text);
    }

    public static void runScript(String script) {
        synchronized (scripts) {
            scripts.add(script);
        }
        log((current == null ? "(no engine yet) " : "") + "script: " + script);
    }

    @Override
    public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
        mProxy = proxy;
    }

    @Override
    public void game_plugin_set_option(String key, String value) {
        options.put(key, value);
    }

    /** Starts the game from the options set so far; it reports loaded on the main looper. */
    @Override
    public void game_plugin_init(int downloadThreadNum) {
        current = this;
        state = "running";
        log("init with " + downloadThreadNum + " download threads, options " + options);
        // Loaded is reported on the next main-loop turn without loading anything, while LayaAir
        // downloads and runs the game at gameUrl first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                log("game loaded: " + options.get("gameUrl"));
                if (mProxy != null) {
                    mProxy.laya_game_loaded();
                }
            }
        });
    }

    @Override
    public View game_plugin_get_view() {
        if (mView == null) {
            // A blank black view, while LayaAir's view renders the game.
            mView = new FrameLayout(mContext);
            mView.setBackgroundColor(Color.BLACK);
        }
        return mView;
    }

    @Override
    public void game_plugin_onPause() {
        state = "paused";
        log("paused");
    }

    @Override
    public void game_plugin_onResume() {
        state = "running";
        log("resumed");
    }

    @Override
    public void game_plugin_onDestory() {
        state = "destroyed";
        log("destroyed");
        if (current == this) {
            current = null;
        }
    }
}
