/*
 * Produces a per-install identifier. On the first call it hashes a random UUID joined to a device
 * description and saves the 32-character hex result in private preferences. Later calls return the
 * saved value. The description is built from build fields, display metrics, locale, time zone and
 * installer package.
 */
package com.qualeren.metalboxlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class AnonymousIdUtil {

  private static final String PREF_NAME = "app_anonymous_prefs";
  private static final String KEY_ANONYMOUS_ID = "anonymous_device_id";

  /**
   * Synchronized on the class so two threads that both find the preference empty cannot each
   * generate and store a different id.
   */
  public static synchronized String getAnonymousId(Context context) {
    SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    String anonymousId = sp.getString(KEY_ANONYMOUS_ID, null);

    if (anonymousId == null || anonymousId.isEmpty()) {
      String random = UUID.randomUUID().toString();
      String fp = getDeviceFingerprint(context);
      String combined = random + "_" + fp;
      anonymousId = md5(combined);
      sp.edit().putString(KEY_ANONYMOUS_ID, anonymousId).apply();
    }
    return anonymousId;
  }

  public static String getDeviceFingerprint(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    String brand = Build.BRAND;
    String model = Build.MODEL;
    int sdk = Build.VERSION.SDK_INT;
    String screen = dm.widthPixels + "x" + dm.heightPixels;
    int dpi = dm.densityDpi;
    String locale = Locale.getDefault().getLanguage();
    String timezone = TimeZone.getDefault().getID();
    String installerPackage = getInstallerPackageName(context);

    return brand + "|" + model + "|" + sdk + "|" + screen + "|" + dpi + "|" + locale + "|" + timezone + "|" + installerPackage;
  }

  private static String getInstallerPackageName(Context context) {
    try {
      String pkg = context.getPackageManager().getInstallerPackageName(context.getPackageName());
      return pkg != null ? pkg : "unknown market";
    } catch (Exception e) {
      return "unknown market";
    }
  }

  private static String md5(String s) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] digest = md.digest(s.getBytes());
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        // A negative byte such as -1 is written as "ff", so each of the 16 digest bytes gives
        // exactly two hex digits.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      return s;
    }
  }
}
