package com.welbelor.mocaa.client;

import android.text.TextUtils;

import com.welbelor.mocaa.MocaaLog;

/**
 * Login 종류.
 */
public enum LoginProviderType {
    /**
     * Fallback that parse returns for null, empty or unmatched input.
     */
    NULL(         "",                         ""),

    WELBELOR(       "WELBELOR",                 "PTN001"),
    NAVER(        "NAVER",                  "PTN003"),
    GOOGLE(       "GOOGLE",                 "PTN004"),
    FACEBOOK(     "FACEBOOK",               "PTN002"),
    KAKAO(        "KAKAO",                  "PTN006"),
    TWITTER(      "TWITTER",                "PTN005"),
    WELBELOR_CBT(   "WELBELOR_CBT",             "PTN000"),
    WELBELOR_GLOBAL("WELBELOR_GLOBAL",          "PTN008"),
    GUEST("GUEST",          "PTN007"),
    GOOGLE_PLAY_GAME_SERVICES("GOOGLE_PLAY_GAME_SERVICES", "PTN010"),
    LINE("LINE", "PTN011"),
    WELBELOR_JP("WELBELOR_JP", "PTN012"),
    NINTENDO_DEV("NINTENDO_DEV", "PTN013"),
    NINTENDO("NINTENDO", "PTN014");

    private String mLoginTypeKeyName = "";
    private String mLoginTypeCodeName = "";

    /**
     * For every constant but NULL, the key equals the constant name. NULL's key is empty while its
     * name is "NULL".
     */
    LoginProviderType(String key, String codeName) {
        mLoginTypeKeyName = key;
        mLoginTypeCodeName = codeName;
    }

    /**
     * Accepts either the constant name or its code name, checked in the order below, and the first
     * match wins. null matches nothing and returns NULL. WELBELOR_CBT is not among the checks.
     */
    public static LoginProviderType parse(String str) {
        if(WELBELOR.toString().equals(str) || WELBELOR.getLoginTypeCodeName().equals(str)) {
            return WELBELOR;
        }

        if(NAVER.toString().equals(str) || NAVER.getLoginTypeCodeName().equals(str)) {
            return NAVER;
        }

        if(GOOGLE.toString().equals(str) || GOOGLE.getLoginTypeCodeName().equals(str)) {
            return GOOGLE;
        }

        if(FACEBOOK.toString().equals(str) || FACEBOOK.getLoginTypeCodeName().equals(str)) {
            return FACEBOOK;
        }

        if(KAKAO.toString().equals(str) || KAKAO.getLoginTypeCodeName().equals(str)) {
            return KAKAO;
        }

        if(TWITTER.toString().equals(str) || TWITTER.getLoginTypeCodeName().equals(str)) {
            return TWITTER;
        }

        if(WELBELOR_GLOBAL.toString().equals(str) || WELBELOR_GLOBAL.getLoginTypeCodeName().equals(str)) {
            return WELBELOR_GLOBAL;
        }

        if(GUEST.toString().equals(str) || GUEST.getLoginTypeCodeName().equals(str)) {
            return GUEST;
        }

        if(GOOGLE_PLAY_GAME_SERVICES.toString().equals(str) || GOOGLE_PLAY_GAME_SERVICES.getLoginTypeCodeName().equals(str)) {
            return GOOGLE_PLAY_GAME_SERVICES;
        }

        if(LINE.toString().equals(str) || LINE.getLoginTypeCodeName().equals(str)) {
            return LINE;
        }

        if(WELBELOR_JP.toString().equals(str) || WELBELOR_JP.getLoginTypeCodeName().equals(str)) {
            return WELBELOR_JP;
        }

        if(NINTENDO_DEV.toString().equals(str) || NINTENDO_DEV.getLoginTypeCodeName().equals(str)) {
            return NINTENDO_DEV;
        }

        if(NINTENDO.toString().equals(str) || NINTENDO.getLoginTypeCodeName().equals(str)) {
            return NINTENDO;
        }

        // Logs only for non-empty input other than "NULL", so empty strings and the NULL
        // constant's own name map back to NULL silently.
        if(!TextUtils.isEmpty(str) && !str.equals("NULL")) {
            MocaaLog.logError(MocaaLog.LogTag.MocaaAuth.toString(), "LoginProviderType.parse can't convert string : " + str);
        }
        return NULL;
    }

    public String getLoginTypeCodeName() {
        return mLoginTypeCodeName;
    }

    public String getLoginTypeKeyName() {
        return mLoginTypeKeyName;
    }

}
