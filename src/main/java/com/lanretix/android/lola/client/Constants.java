package com.lanretix.android.lola.client;

import java.util.Arrays;
import java.util.List;

public class Constants {
    /**
     * Server environments an app may name in its meta-data. Each server URL list is keyed by them.
     */
    public static final List<String> SERVER_ENV_LIST = Arrays.asList("release", "develop");

    public static final List<String> APP_LINKS_PREFIX_LIST = Arrays.asList("", "test.");

    private Constants() {
    }
}
