package com.welbelor.mocaa;

/**
 * These values are literal keys and codes. Changing one changes what is stored or matched, not
 * only a name.
 */
public class MocaaConst {
    private MocaaConst() { }

    /**
     * Package-private: visible only inside com.welbelor.mocaa.
     */
    static final String kGET_PLAY_GAME_SERVICE = "GET_PLAY_GAME_SERVICE";
    static final String kACCESS_TOKEN = "ACCESS_TOKEN";
    static final String kREFRESH_TOKEN = "REFRESH_TOKEN";
    static final String kEXPIRE_TIME = "EXPIRE_TIME";
    static final String kDEVICE_TOKEN = "DEVICE_TOKEN";
    static final String kUSE_PLAY_GAME_SERVICE = "USE_PLAY_GAME_SERVICE";
    static final String kLAST_LOGIN_AUTH = "LAST_LOGIN_AUTH";
    static final String kPUSH_REGIST = "PUSH_REGIST";
    static final String kLAST_LOGIN_GAME_ACCOUNT_NO = "LAST_LOGIN_GAME_ACCOUNT_NO";

    public static final String kCURRENCY_CODE = "CURRENCY_CODE";
    public static final String kKEY_PRICE = "PRICE";
    /**
     * The prefixed value keeps this bundle key apart from a host app's own extras.
     */
    public static final String kPUSH_NOTIFICATION_EXTRA_BUNDLE = "WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE";

    /// 로그인 채널
    public static final String kLOGIN_WELBELOR   = "WELBELOR";
    /**
     * Channel names are plain strings. kLOGIN_WELBELOR_GUEST is "GUEST", without the prefix the
     * names of its neighbours share.
     */
    public static final String kLOGIN_FACEBOOK = "FACEBOOK";
    public static final String kLOGIN_WELBELOR_GUEST = "GUEST";
    public static final String kLOGIN_GOOGLE = "GOOGLE";
    public static final String kLOGIN_TWITTER = "TWITTER";
    public static final String kLOGIN_KAKAO = "KAKAO";
    public static final String kLOGIN_WELBELOR_GLOBAL = "WELBELOR_GLOBAL";
    public static final String kLOGIN_MULTI_AUTH = "MULTI_AUTH";
    public static final String kLOGIN_GOOGLE_PLAY_GAME_SERVICES = "GOOGLE_PLAY_GAME_SERVICES";
    public static final String kLOGIN_WELBELOR_JP = "WELBELOR_JP";
    public static final String kLOGIN_LINE = "LINE";
    public static final String kLOGIN_NAVER = "NAVER";
    public static final String kLOGIN_WELBELOR_CBT = "WELBELOR_CBT";
    public static final String kLOGIN_NINTENDO = "NINTENDO";
    public static final String kLOGIN_NINTENDO_DEV = "NINTENDO_DEV";

    /// 소셜계정 절대 고유값.
    public static final String kPARTNER_CODE_WELBELOR_CBT = "PTN000";           ///< 웹젠계정(CBT) 절대 고유값.
    /**
     * Codes are not listed in numeric order, e.g. kPARTNER_CODE_NAVER is PTN003. PTN009 has no
     * constant here.
     */
    public static final String kPARTNER_CODE_WELBELOR = "PTN001";           ///< 웹젠계정 절대 고유값.
    public static final String kPARTNER_CODE_WELBELOR_GUEST = "PTN007";
    public static final String kPARTNER_CODE_FACEBOOK = "PTN002";             ///< 페이스북 절대 고유값.
    public static final String kPARTNER_CODE_GOOGLE = "PTN004";             ///< 구글 절대 고유값.
    public static final String kPARTNER_CODE_TWITTER = "PTN005";             ///< 트위터 절대 고유값.
    public static final String kPARTNER_CODE_KAKAOTALK = "PTN006";             ///< 카카오톡 절대 고유값.
    public static final String kPARTNER_CODE_WELBELOR_GLOBAL = "PTN008";           ///< 웹젠계정(GLOBAL) 절대 고유값.
    public static final String kPARTNER_CODE_GOOGLE_PLAY_GAME_SERVICES = "PTN010";             ///< GOOGLE PLAY GAME SERVICES 절대 고유값.
    public static final String kPARTNER_CODE_LINE = "PTN011";             ///< LINE 절대 고유값.
    public static final String kPARTNER_CODE_NAVER = "PTN003";             ///< NAVER 절대 고유값.
    public static final String kPARTNER_CODE_WELBELOR_JP = "PTN012";           ///< 웹젠계정(JP) 절대 고유값.
    public static final String kPARTNER_CODE_NITENDO_DEV = "PTN013";           ///< 닌텐도(DEV) 절대 고유값.
    public static final String kPARTNER_CODE_NITENDO = "PTN014";           ///< 닌텐도 절대 고유값.

    /**
     * Unlike most keys here, the value is the constant's own name, including the k prefix.
     */
    public static final String kLASTSENT_SESSION_TIME = "kLASTSENT_SESSION_TIME";

    public static final String kPNS_TYPE_ANDROID = "gcm"; ///< PNS type 정보(Android용)

    /// 배너 이벤트(로그) 유형
    ///
    /// 이벤트(클릭) 로그 파라메터 중 유형 정보
    ///
    /// 배너 Object 가 View 된 경우
    public static final String kBANNER_EVENT_TYPE_VIEW = "view";
    /// 배너 Object 가 Link 되었거나, 컨텐츠가 이동되는 경우
    public static final String kBANNER_EVENT_TYPE_LINK = "link";
    /// 배너 Object 가 닫힌 경우
    public static final String kBANNER_EVENT_TYPE_CLOSE = "close";

    /// 배너 유형 정보
    ///
    /// 배너 클릭(view 포함) 로그 시 전달해야 하는 파라메터 중, 배너 Object 정보
    ///
    /// 배너의 종류가 Image 로 표현되는 경우
    public static final String kBANNER_TYPE_IMAGE = "BNT001";
    /// 배너 Object 가 HTML 로 표현되는 경우
    public static final String kBANNER_TYPE_HTML = "BNT002";
}
