package layaair.game.IMarket;

import android.view.View;

/**
 * Stand-in for the LayaAir Android runtime's plugin interface (the game engine, not rebuilt here):
 * the calls the shell makes on its engine.
 */
public interface IPlugin {
    void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy);

    void game_plugin_set_option(String key, String value);

    void game_plugin_init(int downloadThreadNum);

    View game_plugin_get_view();

    void game_plugin_onPause();

    void game_plugin_onResume();

    void game_plugin_onDestory();
}
