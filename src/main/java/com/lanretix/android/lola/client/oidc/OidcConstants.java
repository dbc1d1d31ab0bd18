/*
 * Fixed per-environment URLs for the OIDC flow, the connection check and the authorization
 * endpoint, each picked by Util.getValueFromServerEnv from the environment's index.
 */
package com.lanretix.android.lola.client.oidc;

import java.util.Arrays;
import java.util.List;

/**
 * URLs per server environment, in the order of Constants.SERVER_ENV_LIST ("release", "develop").
 */
public class OidcConstants {
    public static final List<String> CONNECT_CHECK_URL_LIST = Arrays.asList(
            "https://check.example/res/latest_version.json",
            "http://localhost:18080/check");

    public static final List<String> AUTHZ_URL_LIST = Arrays.asList(
            "https://auth.example/authorize",
            "http://localhost:18080/authorize");

    private OidcConstants() {
    }
}
