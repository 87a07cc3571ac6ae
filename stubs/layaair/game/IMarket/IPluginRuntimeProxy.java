package layaair.game.IMarket;

/**
 * Stand-in for the LayaAir runtime's proxy interface: what the engine tells the shell. The engine
 * may call it from its own thread.
 */
public interface IPluginRuntimeProxy {
    /** The game has loaded and is ready to show. */
    void laya_game_loaded();
}
