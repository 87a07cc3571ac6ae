/*
 * Common base for login providers. It holds the signed-in user's identity fields, an AuthStatus
 * and the provider type, and it declares the operations each provider must implement. Subclasses
 * fill this state through the protected setters, and callers read it through the public getters.
 * Lifecycle and activity-result hooks do nothing by default and the can* checks return true, so a
 * subclass overrides only what it needs.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

public abstract class BaseAuth {

    /**
     * Non-final static, assigned from the MocaaAuth log tag name when the class loads.
     */
    public static String TAG = MocaaLog.LogTag.MocaaAuth.toString();

    public enum AuthStatus {
        None,
        Initialized,
        Authenticated,
        Expired
    }

    /**
     * These start as NULL and None until a subclass sets them; nothing in this class moves the
     * status forward.
     */
    private LoginProviderType mAuthType = LoginProviderType.NULL;
    private AuthStatus mStatus = AuthStatus.None;
    private String mUserId = null;
    private String mEmail = null;
    private String mDisplayName = null;
    private String mServiceUserId = null;
    private boolean mPersistLogin=false;
    /**
     * The defaults are 0 and "" rather than null, so readers get a value even before any load has
     * happened.
     */
    private int mLoadAccountNo =0;
    private String mLoadPinId = "";

    protected void setAuthType(LoginProviderType authType) {
        mAuthType = authType;
    }

    public LoginProviderType getAuthType() {
        return mAuthType;
    }

    public AuthStatus getStatus() {
        return mStatus;
    }

    protected void setStatus(AuthStatus status) {
        mStatus = status;
    }

    public String getUserId() {
        return mUserId;
    }

    protected void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * Null becomes "", so callers never see a null email, unlike getUserId or getDisplayName,
     * which return null until set.
     */
    public String getEmail() {
        if (mEmail == null)
            return "";
        return mEmail;
    }

    protected void setEmail(String email) {
        mEmail = email;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    protected void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getServiceUserId() {
        return mServiceUserId;
    }

    protected void setServiceUserId(String serviceUserId) {
        mServiceUserId = serviceUserId;
    }

    protected void setPersistLogin(boolean persistlogin)
    {
        mPersistLogin=persistlogin;
    }

    public boolean getPersistLogin() {
        return mPersistLogin;
    }

    protected void setLoadAccountNo(int accountNo) {  mLoadAccountNo = accountNo; }

    public int getLoadAccountNo() {
        return mLoadAccountNo;
    }

    protected void setLoadPinId(String pinId) {
        mLoadPinId = pinId;
    }

    public String getLoadPinId() { return mLoadPinId; }

    /**
     * Clears only the four identity fields. Auth type, status, the persist flag, the load account
     * number and the pin id keep their values.
     */
    protected void clearUserInfo() {
        mUserId = null;
        mEmail=null;
        mDisplayName=null;
        mServiceUserId=null;
    }

    public void initialize(Activity activity) {
        //Do Nothing.
        //Override if need
    }

    public abstract void updateStatus(Activity activity);


    public abstract String getToken(Context context);

    public abstract void login(Activity activity, MocaaListener.LoginResultListener listener);

    public abstract void logout(Activity activity, MocaaListener.LogoutResultListener listener) ;

    public abstract void disconnect(Activity activity,  MocaaListener.DisconnectResultListener listener);

    public abstract String getPartnerCode();

    /**
     * Overridable; the base returns true for every provider.
     */
    public boolean canLogin(){
        return true;
    }

    public boolean canRefresh(){
        return true;
    }

    public boolean canLogout(){
        return true;
    }

    public boolean canDisconnect(){
        return true;
    }

    public void release() {
        clearUserInfo();
    }

    public void onStart(Activity activity) {
        //Do Nothing.
        //Override if need
    }

    public void onResume(Activity activity) {
        //Do Nothing.
        //Override if need
    }

    public void onPause(Activity activity) {
        //Do Nothing.
        //Override if need
    }

    public void onStop(Activity activity) {
        //Do Nothing.
        //Override if need
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        //Do Nothing.
        //Override if need
    }

    /**
     * Receives a JSON parameter object, which the base ignores.
     */
    public void setupParams(JSONObject params) {
        //Do Nothing.
        //Override if need
    }
}
