/*
 * Receives the engine's game-loaded call and forwards it to the splash dialog that MainActivity
 * holds in a static field, posting the work to the activity's UI thread.
 */
package demo;

import android.app.Activity;

import layaair.game.IMarket.IPluginRuntimeProxy;

/**
 * What the engine tells the shell: once the game has loaded, the splash may close (on the UI
 * thread, since the engine may call from its own).
 */
class RuntimeProxy implements IPluginRuntimeProxy {
    private final Activity mActivity;

    RuntimeProxy(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void laya_game_loaded() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The static splash field may be null, in which case nothing happens.
                if (MainActivity.mSplashDialog != null) {
                    MainActivity.mSplashDialog.loadingfinish();
                }
            }
        });
    }
}
