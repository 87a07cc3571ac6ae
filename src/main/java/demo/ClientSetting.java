/*
 * Holds the fixed client settings passed to the Mocaa SDK and keeps the chosen Mocaa region in
 * private shared preferences. getMocaaRegion and saveMocaaRegion use the same preference file and
 * key, so a saved region is what later reads return.
 */
package demo;

import android.content.Context;
import android.content.SharedPreferences;

public class ClientSetting {
    public static final String[] ServerAddressArray  = {"Korea", "Global"};
    public static final String[] MOCAA_REGION_ARRAY = { "KR", "GLOBAL" };
    public static final  String SERVER_MODE = "SERVER_LIVE";
    public static final  String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final  String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final  String SERVICE_CODE = "SVC032";
    public static final  String gcm_senderid="YOUR_GCM_SENDER_ID";
    public static final  String STORE_TYPE = "playstore";

    private static final String PREFERENCE_KEY_MOCAA_REGION = "PREFERENCE_KEY_MOCAA_REGION";
    private static final String PREFERENCE_NAME = "PREFERENCE_NAME";

    public static String getMocaaRegion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // When no region has been saved yet, the default "KR" is returned.
        return sharedPreferences.getString(PREFERENCE_KEY_MOCAA_REGION, "KR");
    }
    public static void saveMocaaRegion(Context context,String region){
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREFERENCE_KEY_MOCAA_REGION, region);
		// commit writes synchronously, so the region is stored before this method returns.
		editor.commit();
	}
}
