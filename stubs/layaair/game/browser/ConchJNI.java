package layaair.game.browser;

import layaair.game.Market.GameEngine;

/**
 * Stand-in for the LayaAir runtime's JNI bridge into the game's script: RunJS hands a script to
 * the running game. Here the engine stand-in receives it (it prints and keeps it).
 */
public class ConchJNI {
    public static void RunJS(String script) {
        // LayaAir evaluates the script in the game, while this only records it.
        GameEngine.runScript(script);
    }
}
