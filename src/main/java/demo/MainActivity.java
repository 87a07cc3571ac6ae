/*
 * Starts the game behind a splash dialog, using a small state machine that driver() polls every
 * 500 ms. enStep1 waits for a network connection and for more than one second since onCreate.
 * enStep2 starts the Mocaa SDK, the LayaAir GameEngine plugin and the game update check. The
 * machine reaches over only once the engine, the SDK, permissions, notice setup and the update all
 * report ready, and then it calls SdkMgr.Init. Lifecycle callbacks are forwarded to MocaaSDK and
 * to the engine plugin, and after startup they send pushPause and pushResume through SdkMgr.
 */
package demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalderio.h5.BatteryReceiver;
import com.jalderio.h5.GsmSignalStrListener;
import com.jalderio.h5.MocaaNoticePermition;
import com.jalderio.h5.PermissionUtils;
import com.jalderio.h5.SdkConst;
import com.jalderio.h5.SdkMgr;
import com.jalderio.h5.UpdateApkUtils;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.orange.OrangeSDK;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;

public class MainActivity extends Activity {
    /**
     * Holds the splash created and shown in onCreate.
     */
    public static SplashDialog mSplashDialog = null;
    /**
     * Request code for the network settings screen opened by settingNetwork, and the code that
     * onActivityResult matches to recheck the network.
     */
    public static final int CHECK_NET = 111;
    /**
     * Set to this at the start of onCreate. SplashDialog uses it as the activity for the
     * permission check and the notice setup.
     */
    public static MainActivity ma = null;

    /**
     * Startup phases. Only driver() advances them, in the order enStepNone, enStep1, enStep2,
     * over.
     */
    public enum enStep {
        enStepNone,
        enStep1,
        enStep2,
        over
    }
    public enStep m_step;
    private IPlugin mPlugin = null;
    private IPluginRuntimeProxy mProxy = null;
    /**
     * Set only by a successful Mocaa initialize callback. It is one of the conditions for leaving
     * enStep2.
     */
    public boolean m_is37SDKOk;
    /**
     * Set at the end of initEngine. The lifecycle methods touch mPlugin only when this is true,
     * because mPlugin is null until then.
     */
    public boolean m_isLayaOk;
    /**
     * Set by checkNet, or by the network dialog's positive button, once a connection exists.
     * enStep1 waits on it.
     */
    public boolean m_isNetOk;

    /**
     * Startup time taken in onCreate. enStep1 holds until more than 1000 ms have passed, even when
     * the network is already up.
     */
    public long m_beginTime;
    Handler m_handler = new Handler();
    AlertDialog m_netDlg;
    public static String TAG = SdkMgr.TAG;
    BatteryReceiver batteryReceiver = new BatteryReceiver();

    GsmSignalStrListener gsmListener = new GsmSignalStrListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ma = this;
        super.onCreate(savedInstanceState);

        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // SdkMgr receives this context and a fresh instance before any SdkMgr call below.
        SdkMgr.Con = this;
        SdkMgr.Mgr = new SdkMgr();
        m_step = enStep.enStepNone;
        m_is37SDKOk = false;
        m_isLayaOk = false;
        m_isNetOk = false;
        m_beginTime = System.currentTimeMillis();

        // tel must be set before RegistListener, because RegistListener calls tel.listen.
        tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        RegistListener();

        OrangeSDK.init(ma, "newrelic");

        // ------------------------------------------------
        // 스플래쉬 다이알로그를 출력한다.
        // ------------------------------------------------
        mSplashDialog = new SplashDialog(MainActivity.this);
        mSplashDialog.showSplash(MainActivity.this);
        // Consuming the back key keeps the user from closing the splash. Any other key gets
        // default handling.
        mSplashDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The first call moves the machine to enStep1 and starts the network check, and from then
        // on driver keeps polling.
        driver();
    }

    /**
     * Rechecks the network only when it was not yet OK and the result carries CHECK_NET from the
     * settings screen. Every result, whatever its request code, is then passed on to MocaaSDK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ------------------------------------------------
        // 네트워크 출력상태에서 설정창으로 이동한뒤에 다시 처리하는 함수 제공
        // ------------------------------------------------
        if (!m_isNetOk && requestCode == CHECK_NET) {
            checkNet();
        }

        // 모카 SDK에서 사용
        MocaaSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        {
            // isOver is false before startup ends, and after it ends isOver is false only while
            // SdkMgr.m_firstOnCall is true. So pushPause is sent only when m_step is over and
            // m_firstOnCall is true.
            boolean isOver = false;
            if (m_step == enStep.over ) {
                if( SdkMgr.m_firstOnCall ){
                    isOver = false;
                }else{
                    isOver = true;
                }
            }

            // ------------------------------------------------
            // 게임엔진 생성되어 있는경우이면
            // ------------------------------------------------
            if( m_isLayaOk == true)
            {
                mPlugin.game_plugin_onPause();
                // ------------------------------------------------
                // pushPause
                // ------------------------------------------------
                if( m_step == enStep.over && isOver == false){
                    SdkMgr.Call("pushPause",null);
                }
            }
        }
        // The battery and signal listeners are removed while the activity is paused. onResume
        // registers them again.
        UnRegistListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ------------------------------------------------
        // 설정창환경끼지 보냈다가 도라오는 경우이면 권한확인한다
        // ------------------------------------------------
        if (PermissionUtils.isSetting) {
            // The flag is cleared before the recheck, so that the next resume does not run the
            // check again.
            PermissionUtils.isSetting = false;
            PermissionUtils.FCheckPermission(MainActivity.this);
        }

        // Notice setup runs once, after permissions are granted. SplashDialog.dismissSplash makes
        // the same check when the splash closes.
        if (PermissionUtils.isPermissionOk == true && MocaaNoticePermition.isMocaaNoticeInit == false) {
            MocaaNoticePermition.InitNoticPermission(this);
        }

        {
            // Same gate as in onPause: pushResume is sent only when m_step is over and
            // SdkMgr.m_firstOnCall is true.
            boolean isOver = false;
            if (m_step == enStep.over) {
                if( SdkMgr.m_firstOnCall ){
                    isOver = false;
                }else{
                    isOver = true;
                }
            }

            // ------------------------------------------------
            // 게임엔진 생성되어 있는경우이면
            // ------------------------------------------------
            if (m_isLayaOk == true) {
                mPlugin.game_plugin_onResume();
                // ------------------------------------------------
                // pushResume
                // ------------------------------------------------
                if( m_step == enStep.over && isOver == false ){
                    SdkMgr.Call("pushResume",null);
                }
            }
        }
        // On the first resume after onCreate the listeners are already on, so RegistListener
        // returns without registering them a second time.
        RegistListener();
    }
    @Override
    public void onStart() {
        super.onStart();
        MocaaSDK.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MocaaSDK.onStop(this);
    }

    // 권한요청에 대한 동의 처리
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, " == onRequestPermissionsResult == ");
        PermissionUtils.onRequestPermissionsResult(MainActivity.this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The engine plugin exists only after initEngine has run, so teardown skips it otherwise.
        if (m_isLayaOk) {
            mPlugin.game_plugin_onDestory();
        }

        MocaaSDK.onDestroy(this);
        SdkMgr.SendAdjustEvent("sixt9f");
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        super.onNewIntent(intent);
        // The result of MocaaSDK's intent handling is ignored here.
        MocaaSDK.onNewIntent(this, intent, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult mocaaApiResult) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each call handles one step. Unless the machine has reached over, the call schedules itself
     * again on m_handler in 500 ms. For example, with the network already up at start, the polls
     * at about 500 ms and 1000 ms fail the more-than-1000-ms check, and step 2 starts at about the
     * 1500 ms poll.
     */
    void driver() {
        switch (m_step) {
            case enStepNone:
            {
                m_step = enStep.enStep1;
                startStep1();
            }
            break;
            case enStep1:
            {
                long cur =System.currentTimeMillis();
                // Both conditions must hold: the network is OK and more than one second has passed
                // since onCreate.
                if ( m_isNetOk && cur-m_beginTime>1000 ) {
                    m_step = enStep.enStep2;
                    startStep2();
                }
            }
            break;
            case enStep2:
            {
                // All five flags must be true. PermissionUtils, MocaaNoticePermition and
                // UpdateApkUtils set three of them, so polling continues in enStep2 until those
                // classes report ready.
                if ( m_isLayaOk &&
                        m_is37SDKOk &&
                        PermissionUtils.isPermissionOk &&
                        MocaaNoticePermition.isMocaaNoticeInit &&
                        UpdateApkUtils.isUpdateGameOk )
                {
                    m_step = enStep.over;
                    stepOver();
                    // Returning here skips the reschedule below, which ends the polling loop.
                    return;
                }
            }
            break;
            case over:
                return;
        }
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                driver();
            }
        }, 500);
    }

    void startStep1() {
        checkNet();
    }

    void initSdk() {
        // Initialization is asynchronous. On failure the callback retries every 2000 ms until it
        // succeeds, and m_is37SDKOk is set only on success.
        MocaaSDK.initialize(this, clientConfig(), new MocaaListener.InitializeListener() {
            @Override
            public void onResult(MocaaResult mocaaResult, boolean isCreated, String gameUserId) {
                if ( mocaaResult.isSuccess() ) {
                    m_is37SDKOk = true;

                    SdkMgr.Logd("=====\u521d\u59cb\u5316\u6210\u529f");
                    SdkMgr.setBillingStore();
                }
                else {
                    SdkMgr.Loge("sdk\u521d\u59cb\u5316\u5931\u8d25:");

                    m_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initSdk();
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Builds the initialize Bundle from the ClientSetting constants plus two stored values: the
     * push wake-up duration and the region.
     */
    private Bundle clientConfig() {
        Bundle config = new Bundle();

        config.putString("SERVER_MODE", ClientSetting.SERVER_MODE);
        config.putString("CLIENT_ID", ClientSetting.CLIENT_ID);
        config.putString("CLIENT_SECRET", ClientSetting.CLIENT_SECRET);
        config.putString("SERVICE_CODE", ClientSetting.SERVICE_CODE);
        SharedPreferences spf = getSharedPreferences("pref", Context.MODE_PRIVATE);
        int defaultDurationTime = 3000;
        // Read from the "pref" file, not from ClientSetting's preference file. It falls back to
        // 3000 when no value has been stored.
        int pushWakeUpDurationTime = spf.getInt("PushWakeUpDurationTime", defaultDurationTime);
        config.putInt("PUSH_WAKE_UP_DURATION_TIME", pushWakeUpDurationTime);
        config.putString("STORE_TYPE", ClientSetting.STORE_TYPE);
        String mocaaRegion = ClientSetting.getMocaaRegion(this);

        // MOCAA_REGION is added only when it is non-empty. Because getMocaaRegion defaults to
        // "KR", the key is left out only when an empty string was saved.
        if (!TextUtils.isEmpty(mocaaRegion)) {
            config.putString("MOCAA_REGION", mocaaRegion);
        }
        return config;
    }

    /**
     * Attaches the runtime proxy, sets options, then initializes the engine with the thread count
     * from SdkMgr. Only after init does it install the engine view as the activity's content.
     */
    public void initEngine() {

        mProxy = new RuntimeProxy(this);
        this.mPlugin = new GameEngine(this);
        this.mPlugin.game_plugin_set_runtime_proxy(mProxy);

        // ------------------------------------------------
        // 엔진을 위한 옵션설정하자
        // ------------------------------------------------
        this.mPlugin.game_plugin_set_option("localize",""+SdkConst.IsLocal);
        this.mPlugin.game_plugin_set_option("gameUrl",SdkConst.Url);

        int threadCount = SdkMgr.getDownloadThreadNum();
        Log.d(SdkMgr.TAG,"\u4e0b\u8f7d\u7ebf\u7a0b\u6570\u91cf\uff1a"+threadCount);
        // ------------------------------------------------
        // 엔진을 위한 초기화한다
        // ------------------------------------------------
        this.mPlugin.game_plugin_init( threadCount );

        // ------------------------------------------------
        // 엔진에서 사용하는 메인래아울을 현재 액티비티에 설정한다.
        // ------------------------------------------------
        setContentView(mPlugin.game_plugin_get_view());

        // This flag is set last, so the lifecycle callbacks call mPlugin only after it is
        // initialized and its view is installed. The splash dialog stays above that view until it
        // dismisses itself.
        m_isLayaOk = true;
    }

    void startStep2() {

        // The engine and the update check start without waiting for the asynchronous SDK
        // initialize. driver collects the results of all three through their flags.
        initSdk();
        initEngine();
        UpdateApkUtils.checkUpdateGame(this);
    }

    void stepOver() {
        SdkMgr.Logd("=====SdkMgr.Init");
        SdkMgr.Init();
    }

    /**
     * Any earlier network dialog is closed first, so repeated checks do not stack dialogs. With no
     * network, the method shows the dialog and leaves m_isNetOk false, so driver stays in enStep1.
     */
    void checkNet() {
        if (m_netDlg != null && m_netDlg.isShowing()) {
            m_netDlg.dismiss();
            m_netDlg = null;
        }

        if (isOpenNetwork() == false) {
            settingNetwork(this);
            return;
        }
        m_isNetOk = true;
    }

    public boolean isOpenNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs an active network that is both available and connected. With no active network it
        // returns false.
        return connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isAvailable() && connManager.getActiveNetworkInfo().isConnected();
    }

    public void settingNetwork(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("네트워크를 찾을 수 없습니다.").setMessage("네트워크 설정으로 이동하시겠습니까?");
        builder.setPositiveButton("네", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If a connection already exists when "yes" is pressed, the network is marked OK
                // without opening settings.
                if (isOpenNetwork()) {
                    Toast.makeText(context.getApplicationContext(), "현재 사용가능한 네트워크가 있습니다", Toast.LENGTH_LONG).show();
                    m_isNetOk = true;
                } else {
                    try {
                        Intent intent;
                        // Newer releases open the wireless settings action, and older ones target
                        // the settings app's WirelessSettings component directly. The result comes
                        // back to onActivityResult under CHECK_NET.
                        if (Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.GINGERBREAD_MR1) {
                            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        } else {
                            intent = new Intent();
                            ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                            intent.setComponent(comp);
                            intent.setAction("android.intent.action.VIEW");
                        }

                        ((Activity) context).startActivityForResult(intent, CHECK_NET);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        });
        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Declining ends the whole process.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        m_netDlg = builder.create();
        // A touch outside the dialog does not close it.
        m_netDlg.setCanceledOnTouchOutside(false);
        m_netDlg.show();
    }

    public void updateNotification() {
    }

    /**
     * Registers the battery receiver and the signal-strength listener. onPause removes both again
     * through UnRegistListener. A second call before that does nothing.
     */
    void RegistListener() {
        if (m_isListenerOn) {
            return;
        }
        m_isListenerOn = true;
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batteryFilter);
        tel.listen(gsmListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
    /**
     * Called from onPause. Clearing the flag lets the next RegistListener register both listeners
     * again.
     */
    void UnRegistListener() {
        m_isListenerOn = false;
        unregisterReceiver(batteryReceiver);
        tel.listen(gsmListener, PhoneStateListener.LISTEN_NONE);
    }

    TelephonyManager tel;
    boolean m_isListenerOn;
}
