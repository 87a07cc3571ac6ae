/*
 * Reuses PlatformAuth's whole sign-in flow under the Japanese account's provider type and partner
 * code.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.client.LoginProviderType;

/**
 * The platform's Japanese account (WELBELOR_JP): PlatformAuth's sign-in with its own type and
 * partner code.
 */
public class PlatformJPAuth extends PlatformAuth {

    public PlatformJPAuth(String clientId, String clientSecret, String clientCallbackUrl) {
        super(clientId, clientSecret, clientCallbackUrl);
        // Runs after the superclass constructor set WELBELOR and replaces it.
        setAuthType(LoginProviderType.WELBELOR_JP);
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_WELBELOR_JP;
    }
}
