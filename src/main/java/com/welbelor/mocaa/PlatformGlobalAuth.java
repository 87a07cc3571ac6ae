/*
 * Reuses PlatformAuth's whole sign-in flow under the global account's provider type and partner
 * code.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.client.LoginProviderType;

/**
 * The platform's global account (WELBELOR_GLOBAL): PlatformAuth's sign-in with its own type and
 * partner code.
 */
public class PlatformGlobalAuth extends PlatformAuth {

    public PlatformGlobalAuth(String clientId, String clientSecret, String clientCallbackUrl) {
        super(clientId, clientSecret, clientCallbackUrl);
        // Runs after the superclass constructor set WELBELOR and replaces it.
        setAuthType(LoginProviderType.WELBELOR_GLOBAL);
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_WELBELOR_GLOBAL;
    }
}
