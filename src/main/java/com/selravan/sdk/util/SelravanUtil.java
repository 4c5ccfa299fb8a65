/*
 * Shared helpers for the SDK. logoutAndExit clears the stored user, opens the web logout page and
 * ends the app process. isEmpty is a lenient emptiness test used for validation. The file helpers
 * read and write small text files in the app's private storage, and every helper logs through
 * sdkLog.
 */
package com.selravan.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class SelravanUtil {

    public static void logoutAndExit(Activity activity) {
        Context appContext = activity.getBaseContext();

        String logoutUrl = new StringBuilder()
                .append(String.format(Constants.WebUrls.LOGOUT_URL, SelravanAndroidSdk.getFrontendDomain()))
                .append("?titleId=").append(SelravanAndroidSdk.getTitleId())
                .append("&sdkVersion=").append(Constants.SDK_VERSION)
                .append("&androidPackageName=").append(appContext.getPackageName())
                .append(SelravanAndroidSdk.isN2I() ? "&n2i=1" : "").toString();

        sdkLog("logoutAndExit logoutUrl: " + logoutUrl);

        // User data is cleared and the task's activities are finished before the browser opens, so
        // the stored session is gone before the process ends.
        SelravanCurrentUser.clearUserData();

        activity.finishAffinity();

        Uri uri = Uri.parse(logoutUrl);
        // The view intent is handed off before the process is killed; System.exit runs only if
        // killProcess returns.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

        // exit
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }


    public static boolean isEmpty(String str) {

        // Returns true for null, the empty string, the text null and a string of two double
        // quotes; whitespace is not trimmed, so " " counts as not empty.
        return (str == null || "".equals(str) || "null".equals(str) || "\"\"".equals(str));

    }

    public static String readFromLocalStoredFile(String fileName) {
        String ret = null;
        try (InputStream inputStream = SelravanAndroidSdk.getSdkContext().openFileInput(fileName)) {

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            boolean firstLine = true;
            // Lines are joined with \n between them and none at the end, so a file holding a\nb\n
            // reads back as a\nb, and \r\n endings become \n.
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                if(firstLine) { firstLine = false; }
                else stringBuilder.append("\n");
                stringBuilder.append(receiveString);
            }
            ret = stringBuilder.toString();
        }
        catch (FileNotFoundException e) { }
        catch (Exception e) {
            e.printStackTrace();
            SelravanUtil.sdkLog("Error when reading contents for locally stored file named " + fileName + ". Exception message: " + e.getMessage());
        }

        // Returns null when the file is missing, which is silent, or when it cannot be read, which
        // is logged; an empty file gives an empty string.
        return ret;
    }

    // returns true if success, false if error
    public static boolean writeToLocalStoredFile(String fileName, String contents) {
        // MODE_PRIVATE replaces any earlier contents, and the writer uses the platform default
        // charset; closing flushes it, so a failure on close is also caught and returns false.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(SelravanAndroidSdk.getSdkContext().openFileOutput(fileName, Context.MODE_PRIVATE))) {

            outputStreamWriter.write(contents);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            SelravanUtil.sdkLog("Error when writing contents for locally stored file named " + fileName + ". Exception message: " + e.getMessage());
            return false;
        }

    }

    public static void sdkLog(String str) {
        // Logs at debug level under the "com.selravan.sdk" tag.
        Log.d("com.selravan.sdk", str);
    }
}
