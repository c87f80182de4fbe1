/*
 * Holds the download address, the two auth endpoints and the appid header value that
 * FullscreenActivity and HttpUtils send.
 */
package com.meltetro.mingame;

public class Constants {
    protected static final String APK_URL = "https://res.gamehost.example/GameRes/MinGameAPK/moguchongtu.apk";
    protected final static String ServerURL = "https://api.gamehost.example/default/user/auth";
    protected final static String GetAuthServerURL = "https://api.gamehost.example/default/user/getUserAuth";

    protected static final String APPID = "YOUR_APP_ID";

}
