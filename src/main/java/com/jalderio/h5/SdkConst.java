package com.jalderio.h5;

/**
 * The shell's fixed settings: the update-check server and the engine's options.
 */
public class SdkConst {
    /** Base of the update check (UpdateApkUtils appends krEnp/gameVersion?...). */
    public static final String authUrl = "https://update.acme.example/";
    /** The game the engine loads (option "gameUrl"). */
    public static final String Url = "https://update.acme.example/game/index.js";
    /** Whether the engine loads the game from the app's own files (option "localize"). */
    public static final boolean IsLocal = false;
}
