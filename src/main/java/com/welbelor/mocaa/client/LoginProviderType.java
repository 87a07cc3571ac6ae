/*
 * Pairs each login provider with a key name and a short code name, and maps either string back to
 * a constant through parse. NULL is the fallback for unknown, empty or null input. Code outside
 * this enum reads the strings through the getters.
 */
package com.welbelor.mocaa.client;

import android.text.TextUtils;

import com.welbelor.mocaa.MocaaLog;

/**
 * Login 종류.
 */
public enum LoginProviderType {
    /**
     * NULL's strings are empty and parse never compares against them, so NULL is reached only by
     * falling through every check.
     */
    NULL(         "",                         ""),

    WELBELOR(       "WELBELOR",                 "PTN001"),
    NAVER(        "NAVER",                  "PTN003"),
    GOOGLE(       "GOOGLE",                 "PTN004"),
    FACEBOOK(     "FACEBOOK",               "PTN002"),
    KAKAO(        "KAKAO",                  "PTN006"),
    TWITTER(      "TWITTER",                "PTN005"),
    /**
     * parse("PTN000") or parse("WELBELOR_CBT") therefore returns NULL and logs an error.
     */
    WELBELOR_CBT(   "WELBELOR_CBT",             "PTN000"),
    WELBELOR_GLOBAL("WELBELOR_GLOBAL",          "PTN008"),
    GUEST("GUEST",          "PTN007"),
    GOOGLE_PLAY_GAME_SERVICES("GOOGLE_PLAY_GAME_SERVICES", "PTN010"),
    LINE("LINE", "PTN011"),
    WELBELOR_JP("WELBELOR_JP", "PTN012"),
    NINTENDO_DEV("NINTENDO_DEV", "PTN013"),
    NINTENDO("NINTENDO", "PTN014");

    /**
     * Every constant's key name equals its constant name, so getLoginTypeKeyName matches the
     * toString() value that parse compares.
     */
    private String mLoginTypeKeyName = "";
    private String mLoginTypeCodeName = "";

    LoginProviderType(String key, String codeName) {
        mLoginTypeKeyName = key;
        mLoginTypeCodeName = codeName;
    }

    /**
     * Accepts either the constant name or its code name, checked in the order below, and the first
     * match wins. null matches nothing and returns NULL. WELBELOR_CBT is not among the checks.
     */
    public static LoginProviderType parse(String value) {
        // Matching uses String.equals, so it is case-sensitive: "PTN004" and "GOOGLE" both give
        // GOOGLE, while "google" gives NULL with a logged error.
        if(WELBELOR.toString().equals(value) || WELBELOR.getLoginTypeCodeName().equals(value)) {
            return WELBELOR;
        }

        if(NAVER.toString().equals(value) || NAVER.getLoginTypeCodeName().equals(value)) {
            return NAVER;
        }

        if(GOOGLE.toString().equals(value) || GOOGLE.getLoginTypeCodeName().equals(value)) {
            return GOOGLE;
        }

        if(FACEBOOK.toString().equals(value) || FACEBOOK.getLoginTypeCodeName().equals(value)) {
            return FACEBOOK;
        }

        if(KAKAO.toString().equals(value) || KAKAO.getLoginTypeCodeName().equals(value)) {
            return KAKAO;
        }

        if(TWITTER.toString().equals(value) || TWITTER.getLoginTypeCodeName().equals(value)) {
            return TWITTER;
        }

        if(WELBELOR_GLOBAL.toString().equals(value) || WELBELOR_GLOBAL.getLoginTypeCodeName().equals(value)) {
            return WELBELOR_GLOBAL;
        }

        if(GUEST.toString().equals(value) || GUEST.getLoginTypeCodeName().equals(value)) {
            return GUEST;
        }

        if(GOOGLE_PLAY_GAME_SERVICES.toString().equals(value) || GOOGLE_PLAY_GAME_SERVICES.getLoginTypeCodeName().equals(value)) {
            return GOOGLE_PLAY_GAME_SERVICES;
        }

        if(LINE.toString().equals(value) || LINE.getLoginTypeCodeName().equals(value)) {
            return LINE;
        }

        if(WELBELOR_JP.toString().equals(value) || WELBELOR_JP.getLoginTypeCodeName().equals(value)) {
            return WELBELOR_JP;
        }

        if(NINTENDO_DEV.toString().equals(value) || NINTENDO_DEV.getLoginTypeCodeName().equals(value)) {
            return NINTENDO_DEV;
        }

        if(NINTENDO.toString().equals(value) || NINTENDO.getLoginTypeCodeName().equals(value)) {
            return NINTENDO;
        }

        // null, "" and "NULL" return NULL without logging; any other unmatched value is logged
        // before returning NULL.
        if(!TextUtils.isEmpty(value) && !value.equals("NULL")) {
            MocaaLog.logError(MocaaLog.LogTag.MocaaAuth.toString(), "LoginProviderType.parse can't convert string : " + value);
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
