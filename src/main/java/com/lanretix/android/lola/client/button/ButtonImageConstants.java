package com.lanretix.android.lola.client.button;

import java.util.Arrays;
import java.util.List;

/**
 * Button server URLs per server environment, in the order of Constants.SERVER_ENV_LIST. Each ends
 * with "/", since file names are appended to it.
 */
public class ButtonImageConstants {
    public static final List<String> IMAGE_BUTTON_SERVER_URL_LIST = Arrays.asList(
            "https://button-server.example/res/LOLa/resources/Android/",
            "http://localhost:18080/button/");

    private ButtonImageConstants() {
    }
}
