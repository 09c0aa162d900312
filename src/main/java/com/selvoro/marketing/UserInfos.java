/*
 * Builds the query string of app and device details that the marketing screens append to their
 * requests, and lists the installed apps whose package starts with com.selvoro. UserParams returns
 * name=value pairs joined by "&" with no leading separator, so callers add their own "&" in front,
 * and each value is UTF-8 percent-encoded. getOwnAppsInstalled returns a pipe-terminated list,
 * which VideoList sends unencoded as own_apps.
 */
package com.selvoro.marketing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.selvoro.talking.maxthefirefighter.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state: both methods are static and read everything fresh from the Context and
 * android.os.Build on each call.
 */
public class UserInfos {

  /**
   * Builds URL parameters with user informations
   *
   * @param context
   *          the context of the application
   * @return the URL parameters with user informations
   */
  public static StringBuilder UserParams(Context context) {

    StringBuilder paramUrlTemp = new StringBuilder();

    // Each field has its own try, so a failed encoding drops only that pair. If this first one
    // fails, the result starts with "&app_id=".
    try {
      // Spaces are removed before encoding, so "Max the Firefighter" is sent as
      // "MaxtheFirefighter".
      paramUrlTemp.append("app_name=" + URLEncoder.encode(context.getString(R.string.app_name).replace(" ", ""), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&app_id=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&app_la=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    String userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // A missing ANDROID_ID becomes an empty value, giving "user_id=&udid=" rather than the text
    // "null".
    if (userId == null) {
      userId = "";
    }
    try {
      paramUrlTemp.append("&user_id=" + URLEncoder.encode(userId, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      // udid carries the same value as user_id.
      paramUrlTemp.append("&udid=" + URLEncoder.encode(userId, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&app_ver=" + URLEncoder.encode(context.getString(R.string.app_version), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&vers_incr=" + URLEncoder.encode(Build.VERSION.INCREMENTAL, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&vers_rel=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      // SDK_INT and TIME are numbers, so String.valueOf turns them into text first; for example 19
      // becomes "19".
      paramUrlTemp.append("&vers_sdk=" + URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_board=" + URLEncoder.encode(Build.BOARD, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_brand=" + URLEncoder.encode(Build.BRAND, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_dev=" + URLEncoder.encode(Build.DEVICE, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_display=" + URLEncoder.encode(Build.DISPLAY, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_fingerprint=" + URLEncoder.encode(Build.FINGERPRINT, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_host=" + URLEncoder.encode(Build.HOST, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_id=" + URLEncoder.encode(Build.ID, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_model=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_tags=" + URLEncoder.encode(Build.TAGS, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_time=" + URLEncoder.encode(String.valueOf(Build.TIME), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_type=" + URLEncoder.encode(Build.TYPE, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    try {
      paramUrlTemp.append("&build_user=" + URLEncoder.encode(Build.USER, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    // Appended outside any try because the value is constant and needs no encoding. It always ends
    // the string.
    paramUrlTemp.append("&disp_ver=2");

    return paramUrlTemp;
  }

  /**
   * Returns list of installed own apps
   *
   * @param context
   *          the context of the application
   * @return the list of installed apps
   */
  public static String getOwnAppsInstalled(Context context) {

    StringBuilder ownAppsInstalled = new StringBuilder();
    List<ApplicationInfo> packages;

    // Covers every installed application, including this one when its own package has the prefix.
    packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    for (ApplicationInfo applicationInfo : packages) {

      // This is a plain prefix test, so any package under com.selvoro. counts.
      if (applicationInfo.packageName.startsWith("com.selvoro.")) {

        // Every name is followed by "|", so two matches give "com.selvoro.a|com.selvoro.b|" and no
        // match gives an empty string.
        ownAppsInstalled.append(applicationInfo.packageName + "|");
      }
    }

    return ownAppsInstalled.toString();
  }

}
