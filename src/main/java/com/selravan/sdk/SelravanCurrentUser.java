package com.selravan.sdk;

import com.google.gson.annotations.SerializedName;
import com.selravan.sdk.util.SelravanUtil;

/**
 * Stores the current user information. This information is automatically restored from the
 * locally stored files if the in-memory user id is not set. For example, if the app gets fully
 * killed and restarted, the stored data will be used in the subsequent calls of the getters.
 */
public final class SelravanCurrentUser {

    /**
     * In-memory copy of the stored user. A zero _userId means nothing is loaded, and every getter
     * then retries restoreUserInfoFromLocal().
     */
    private static String _nugt;
    private static int _userId;
    private static String _userNickname;
    private static int _userTest;
    private static int _userGrade;
    private static String _userLanguage;
    private static boolean _n2i;
    /**
     * Not persisted, so it is 0 after a process restart and isFresh() stays false until the next
     * saveUserInfo().
     */
    private static long _lastUpdatedEpoch;
    /**
     * When true, restoreUserInfoFromLocal() returns without reading any file. saveUserInfo()
     * resets it to false.
     */
    private static boolean _localStoredFileDataIsUnusable;

    /**
     * One file per field. Integers are stored as text through String.valueOf and parsed back with
     * Integer.parseInt.
     */
    private static final String NUGT_FILE = "sdk_nugt";
    private static final String USER_ID_FILE = "sdk_user_id";
    private static final String USER_NICKNAME_FILE = "sdk_user_nickname";
    private static final String USER_TEST_FILE = "sdk_user_type";
    private static final String USER_GRADE_FILE = "sdk_user_grade";
    private static final String USER_LANGUAGE_FILE = "sdk_user_language";
    private static final String N2I_FILE = "sdk_n2i";

    private SelravanCurrentUser() {
    }

    /**
     * Gets the current NUGT
     *
     * @return NUGT or null
     */
    public static String getNUGT() {
        if (_userId == 0) {
            restoreUserInfoFromLocal();
        }
        return _nugt;
    }

    private static void setNUGT(String nugt) {
        if (SelravanUtil.isEmpty(nugt)) {
            // An empty token is written as the four-letter text "null", not as an empty file.
            nugt = "null";
        }
        _nugt = nugt;
        if(SelravanUtil.writeToLocalStoredFile(NUGT_FILE, nugt)) {
            _localStoredFileDataIsUnusable = true;
        }
    }

    /**
     * Gets the current userId
     *
     * @return userId or 0
     */
    public static int getUserId() {
        if (_userId == 0) {
            restoreUserInfoFromLocal();
        }
        return _userId;
    }

    private static void setUserId(int userId) {
        _userId = userId;
        if(SelravanUtil.writeToLocalStoredFile(USER_ID_FILE, String.valueOf(userId))) {
            _localStoredFileDataIsUnusable = true;
        }
    }

    /**
     * Gets the current user's nickname
     *
     * @return nickname or null
     */
    public static String getUserNickname() {
        if (_userId == 0) {
            restoreUserInfoFromLocal();
        }
        return _userNickname;
    }

    private static void setUserNickname(String nickname) {
        _userNickname = nickname;
        SelravanUtil.writeToLocalStoredFile(USER_NICKNAME_FILE, nickname);
    }

    /**
     * Gets whether or not this is a test user.
     *
     * @return true if this is a test user, false otherwise
     */
    public static boolean isTestUser() {
        if (_userId == 0){
            restoreUserInfoFromLocal();
        }
        return _userTest > 0;
    }

    private static void setUserTest(int test) {
        _userTest = test;
            SelravanUtil.writeToLocalStoredFile(USER_TEST_FILE, String.valueOf(test));
    }

    /**
     * Gets the current user's grade
     *
     * @return grade or 0
     */
    public static int getUserGrade() {
        if (_userId == 0){
            restoreUserInfoFromLocal();
        }
        return _userGrade;
    }

    private static void setUserGrade(int grade) {
        _userGrade = grade;
        SelravanUtil.writeToLocalStoredFile(USER_GRADE_FILE, String.valueOf(grade));
    }

    /**
     * Gets the current user's language
     *
     * @return language or null
     */
    public static String getUserLanguage() {
        if (_userId == 0){
            restoreUserInfoFromLocal();
        }
        return _userLanguage;
    }

    private static void setUserLanguage(String language) {
        _userLanguage = language;
        SelravanUtil.writeToLocalStoredFile(USER_LANGUAGE_FILE, language);
    }

    /**
     * The in-memory flag only turns on. While it is false, every call rereads the N2I file and
     * treats any non-empty content as enabled.
     */
    static boolean isN2i() {
        if (!_n2i) {
            String localN2i = SelravanUtil.readFromLocalStoredFile(N2I_FILE);

            _n2i = !SelravanUtil.isEmpty(localN2i);
        }

        return _n2i;
    }

    static void setN2iEnabled() {
        _n2i = true;
        SelravanUtil.writeToLocalStoredFile(N2I_FILE, "1");
    }

    /**
     * Determines if the current user data is valid and fresh
     *
     * @return true if the user data is valid and fresh
     */
    public static boolean isValidAndFresh() {
        // Reads the fields directly without restoring from files. After a restart isFresh()
        // already makes this false.
        return isFresh()
                && !_localStoredFileDataIsUnusable
                && _userId != 0
                && !SelravanUtil.isEmpty(_nugt);
    }

    /**
     * Determines if user data is still fresh. Data is seen as fresh for 12 hours
     *
     * @return true if the current user data is less than 12 hours old.
     */
    public static boolean isFresh() {
        // 43200000 ms = 12 h x 3600 s x 1000. With _lastUpdatedEpoch at 0 this is false for any
        // current clock.
        return System.currentTimeMillis() < _lastUpdatedEpoch + 43200000L;
    }

    /**
     * Saves the user info into local memory, and stores it to local files for quick retrieval
     *
     * @param userNUGT     nugt
     * @param userId       userId
     * @param userName     username
     * @param userType     user type
     * @param userGrade    user grade
     * @param userLanguage language
     * @param isN2I        true if this user launches from a N2I webview, or false otherwise
     */
    static void saveUserInfo(String userNUGT, int userId, String userName, int userType, int userGrade, String userLanguage, boolean isN2I) {
        SelravanUtil.sdkLog("saveUserInfo() start");

        // The timestamp is set first, so the data counts as fresh even if a later file write
        // fails.
        _lastUpdatedEpoch = System.currentTimeMillis();

        setNUGT(userNUGT);
        setUserId(userId);
        // Reset after setNUGT() and setUserId(), which can set it, so the data just saved is
        // treated as usable.
        _localStoredFileDataIsUnusable = false;
        setUserNickname(userName);
        setUserTest(userType);
        setUserGrade(userGrade);
        setUserLanguage(userLanguage);

        // N2I is only ever enabled here. clearUserData() does not clear it either.
        if (isN2I) {
            setN2iEnabled();
        }

        SelravanUtil.sdkLog("saveUserInfo() end");
    }

    /**
     * A non-numeric id, type or grade file makes Integer.parseInt throw NumberFormatException to
     * the getter's caller.
     */
    private static void restoreUserInfoFromLocal() {
        if (_localStoredFileDataIsUnusable){
            return;
        }
        _nugt = SelravanUtil.readFromLocalStoredFile(NUGT_FILE);
        String userId = SelravanUtil.readFromLocalStoredFile(USER_ID_FILE);
        if (userId != null && !userId.equals("")) {
            _userId = Integer.parseInt(userId);
        }
        _userNickname = SelravanUtil.readFromLocalStoredFile(USER_NICKNAME_FILE);
        String userType = SelravanUtil.readFromLocalStoredFile(USER_TEST_FILE);
        if (userType != null && !userType.equals("")) {
            _userTest = Integer.parseInt(userType);
        }
        String userGrade = SelravanUtil.readFromLocalStoredFile(USER_GRADE_FILE);
        if (userGrade != null && !userGrade.equals("")) {
            _userGrade = Integer.parseInt(userGrade);
        }

        // The language file is only read when no language is held in memory.
        if (_userLanguage == null){
            _userLanguage = SelravanUtil.readFromLocalStoredFile(USER_LANGUAGE_FILE);
        }

        if (!_n2i) {
            String localN2i = SelravanUtil.readFromLocalStoredFile(N2I_FILE);

            _n2i = !SelravanUtil.isEmpty(localN2i);
        }

        // Without both an id and a token, the stored data is wiped and marked unusable, so getters
        // stop rereading files until saveUserInfo().
        if (_userId == 0 || SelravanUtil.isEmpty(_nugt)) {
            _localStoredFileDataIsUnusable = true;
            clearUserData();
        }
    }

    /**
     * Clears out all current stored user information on this device. This effectively logs the user
     * out, and they will need to go through the browser login flow with SelravanAndroidSdk.openApkLoginPageInBrowser()
     */
    public static void clearUserData(){
        // Marked unusable first, so the getters return the emptied values instead of reading the
        // cleared files back.
        _localStoredFileDataIsUnusable = true;
        _lastUpdatedEpoch = 0;
        setNUGT("");
        setUserId(0);
        setUserNickname("");
        setUserTest(0);
        setUserGrade(0);
        setUserLanguage("");
    }

    /**
     * Shape of the decoded browser login result. Missing numbers read as 0 and missing strings as
     * null.
     */
    public static class JsonResponse {

        @SerializedName("nugt")
        public String nugt;
        @SerializedName("id")
        public int id;
        @SerializedName("nickname")
        public String nickname;
        @SerializedName("test")
        public int test;
        @SerializedName("grade")
        public int grade;
        @SerializedName("language")
        public String language;
        @SerializedName("n2i")
        public int n2i;
    }
}
