/*
 * Fixed strings that the SDK builds URLs from: the version and game type it sends, one host name
 * per environment, and web URL templates.
 */
package com.selravan.sdk.util;

public final class Constants {

    /**
     * Sent as the sdkVersion parameter in the logout URL that SelravanUtil.logoutAndExit builds.
     */
    public static final String SDK_VERSION = "4.0.2-native";
    /**
     * Used as a path segment in the GI URLs of payments, login and game handshake.
     */
    public static final String GAME_TYPE = "android_app";

    /**
     * Bare host names, without scheme or path, one for each of the four environments.
     */
    public static final class GiDomain {
        public static final String PRODUCTION = "gi.selravan.com";
        public static final String SANDBOX = "sbox-gi.selravan.com";
        public static final String STAGE = "stage-gi.selravan.com";
        public static final String TEST = "test-sbox-gi.selravan.com";
    }

    public static final class FrontendDomain {
        public static final String PRODUCTION = "www.selravan.net";
        public static final String SANDBOX =  "sbox-www.selravan.net";
        public static final String STAGE =  "stage-newtaku.selravan.net";
        public static final String TEST =  "test-sbox-www.selravan.net";
    }

    /**
     * Each template takes one host through String.format, since %1$s and %s are the same with a
     * single argument; the trailing slash lets a query string follow at once.
     */
    public static final class WebUrls {
        public static final String LOGIN_URL = "https://%1$s/apk-browser-login/";
        public static final String LOGOUT_URL = "https://%s/logout/";
    }
}
