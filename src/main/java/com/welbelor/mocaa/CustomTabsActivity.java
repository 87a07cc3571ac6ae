/*
 * Runs a login in a Chrome Custom Tab and carries the redirect result back to the caller. The
 * first live instance is kept in a static field. When it resumes, it takes the URL from its intent
 * extra, opens the tab and stays alive. The redirect to the fixed custom scheme either reaches
 * that instance through onNewIntent or starts a second instance, which copies code and state into
 * the first instance's intent, restarts it and finishes. When the first instance resumes with no
 * URL, it returns those values as its activity result, or writes them into the parent intent given
 * to setParentIntent, and then finishes.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.text.TextUtils;

import java.util.HashMap;

public class CustomTabsActivity extends Activity {
    /**
     * Intent extra that holds the login URL. onResume reads it and removes it, so the page opens
     * only once per launch.
     */
    final public static String  kKEY_URL = "kKEY_URL";

    private static final String TAG = MocaaLog.LogTag.MocaaInAppBrowser.toString();
    private final String PACKAGE_NAME_CHROME = "com.android.chrome";
    /**
     * Scheme the login redirect must use. getResult compares it with the lowercased URI scheme and
     * ignores any other scheme.
     */
    private final String FIXED_CUSTOM_SCHEME = "com.welbelor.mocaa.customtabs";

    private CustomTabsServiceConnection mConnection;
    private CustomTabsClient mClient;

    private boolean mReady = true;

    /**
     * The instance that opened the tab; later instances only forward results to it. The first
     * onCreate sets it while it is empty, and only that same instance's onDestroy clears it.
     */
    static private CustomTabsActivity mOwn = null;
    static private boolean mChromeCustomTabsUsable = false;
    /**
     * When set, a result found in the owner's own intent data is written here instead of being
     * returned with setResult.
     */
    static private Intent mParentIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_tabs);
        MocaaLog.logDebug(TAG, "call onCreate(): " + this);

        // A second instance created while one is alive stays unowned, and onResume sends it down
        // the forwarding path.
        if(null == mOwn)
            mOwn = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MocaaLog.logDebug(TAG, "call onDestroy(): " + this);

        if(this == mOwn)
            mOwn = null;
    }

    @Override
    protected void onNewIntent(Intent aIntent) {
        super.onNewIntent(aIntent);
        MocaaLog.logDebug(TAG, "call onNewIntent(): " + this);

        // Redirect delivered to the live instance: the values are parked in its current intent,
        // where the onResume that follows reads them.
        HashMap<String, String> vResultParams = getResult(aIntent);
        if(0 < vResultParams.size()) {
            getIntent().putExtra("BypassResult", true);
            getIntent().putExtra("code", vResultParams.get("code"));
            getIntent().putExtra("state", vResultParams.get("state"));
        } else {
            getIntent().putExtra("BypassResult", false);
        }
    }

    @Override
    protected  void onPause() {
        super.onPause();
        MocaaLog.logDebug(TAG, "call onPause(): " + this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MocaaLog.logDebug(TAG, "call onResume(): " + this);

        if(this == mOwn) {
            String vUrl = getIntent().getStringExtra(kKEY_URL);
            if(null != vUrl) {
                // Removing the extra first means the resume after the tab closes takes the result
                // branch instead of reopening the page.
                getIntent().removeExtra(kKEY_URL);

                try {
                    showLoginPage(Uri.parse(vUrl));
                    MocaaLog.logDebug(TAG, "remove open url, show login page: " + this);
                    // Returning here skips finish, so this instance stays alive to receive the
                    // redirect.
                    return;
                } catch (Exception e) {
                    MocaaLog.logError(TAG, "exception on onResume: " + e.getLocalizedMessage());
                }
                // Reached only when opening the tab threw; the activity then cancels and finishes.
                setResult(RESULT_CANCELED, null);


            } else {
                // With no URL left, the result can sit in this intent's own data, for example when
                // the redirect relaunched the owner itself.
                HashMap<String, String> vResultParams = getResult(getIntent());
                if(0 < vResultParams.size()) {
                    if(null != mParentIntent) {
                        mParentIntent.putExtra("code", vResultParams.get("code"));
                        mParentIntent.putExtra("state", vResultParams.get("state"));
                    }

                } else if(getIntent().hasExtra("BypassResult")) {
                    // The branch tests only that BypassResult exists, not its value, so either
                    // value set by onNewIntent or a forwarding instance ends here, with code and
                    // state read from the extras.
                    Intent vIntent = new Intent();
                    vIntent.putExtra("code", getIntent().getStringExtra("code"));
                    vIntent.putExtra("state", getIntent().getStringExtra("state"));
                    setResult(RESULT_OK, vIntent);

                } else {
                    setResult(RESULT_CANCELED, null);
                }
            }


        } else {
            // A non-owning instance, such as one started by the redirect, writes what it found
            // into the owner's intent and relaunches the owner with that intent.
            HashMap<String, String> vResultParams = getResult(getIntent());
            if(0 < vResultParams.size()) {
                mOwn.getIntent().putExtra("BypassResult", true);
                mOwn.getIntent().putExtra("code", vResultParams.get("code"));
                mOwn.getIntent().putExtra("state", vResultParams.get("state"));
            } else {
                mOwn.getIntent().putExtra("BypassResult", false);
            }

            // With SINGLE_TOP, a running owner receives the intent through onNewIntent and
            // onResume instead of a fresh instance being created. setFlags replaces any flags the
            // intent already had.
            mOwn.getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mOwn.getIntent());
        }

        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MocaaLog.logDebug(TAG, "call onStart(): " + this);

        // Only the owner binds to the Chrome service; onStop unbinds whichever instance holds a
        // connection.
        if(this == mOwn)
            bindCustomTabsService(this);
    }

    @Override protected void onStop() {
        unbindCustomTabsService(this);
        super.onStop();
        MocaaLog.logDebug(TAG, "call onStop(): " + this);
    }



    private void bindCustomTabsService(Activity aActivity) {
        // A connected client means the binding is live, so no second connection is made.
        if (null != mClient)
            return;

        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                mClient = customTabsClient;
                mClient.warmup(0);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mClient = null;
            }
        };

        CustomTabsClient.bindCustomTabsService(aActivity, PACKAGE_NAME_CHROME, mConnection);
    }

    private void unbindCustomTabsService(Activity aActivity) {
        if (null == mConnection)
            return;

        aActivity.unbindService(mConnection);
        mClient = null;
        mConnection = null;
    }



    private HashMap<String, String> getResult(Intent aIntent) {
        HashMap<String, String> vResultParams = new HashMap<>();
        Uri vUri = aIntent.getData();
        if(null == vUri)
            return vResultParams;

        MocaaLog.logDebug(TAG, "login result - " + vUri.toString() + ": " + this);

        if(TextUtils.equals(vUri.getScheme().toLowerCase(), FIXED_CUSTOM_SCHEME)) {
            for(String vName : vUri.getQueryParameterNames())
                vResultParams.put(vName, vUri.getQueryParameter(vName));
        }

        return vResultParams;
    }

    private void showLoginPage(Uri aUri) {
        CustomTabsIntent.Builder vBuilder = new CustomTabsIntent.Builder()
        .setShowTitle(true)
        .setToolbarColor(Color.argb(255, 220, 0, 0))
        .enableUrlBarHiding();

        CustomTabsIntent vIntent = vBuilder.build();
        // NO_HISTORY keeps the tab off the back stack once the user leaves it; the addFlags call
        // below keeps this flag while adding NEW_TASK.
        vIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        vIntent.intent.setData(aUri);

        // When Chrome is among the handlers, the intent is pinned to it; otherwise any default
        // handler may open the URL.
        for(ResolveInfo vInfo : getPackageManager().queryIntentActivities(vIntent.intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if(TextUtils.equals(vInfo.activityInfo.packageName, PACKAGE_NAME_CHROME)) {
                vIntent.intent.setPackage(PACKAGE_NAME_CHROME);
                mChromeCustomTabsUsable = true;
            }
        }

        vIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(vIntent.intent);
    }

    public static void setParentIntent(Intent aIntent) {
        mParentIntent = aIntent;
    }
}
