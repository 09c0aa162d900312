/*
 * Chooses which advertising activity to open before a target screen. A comma-separated provider
 * list is fetched from a server at most once per refresh interval and kept in static fields shared
 * by every instance, and each launch walks it from the start. checkout starts the first entry that
 * is named in Options.VIDEOAD_PROVIDER_LOCAL and is not blacklisted. Otherwise it starts the class
 * in EXTRA_ACTIVITY_TARGET with the original intent, then finishes the calling activity. onCreate
 * must run first, because checkout reads the intent and blacklist it stores.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.selvoro.talking.maxthefirefighter.Options;
import com.selvoro.talking.maxthefirefighter.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Starts the next locally available advertising provider from the server list, in order.
 */
public class VideoAd extends Activity {

  public static final String EXTRA_ACTIVITY_TARGET = "ExtraActivityTarget";

  /**
   * Blacklist extra.<br>
   * Expects a comma-separated String of provider class names to skip.
   */
  public static final String EXTRA_BLACKLIST = "ExtraBlacklist";

  private static final int VERSION = 1;
  private static final boolean TEST = false;
  /**
   * With TEST false, the list is fetched again only when more than an hour has passed since the
   * last non-empty response.
   */
  private static final long refreshInterval = TEST ? (30 * 1000) : (60 * 60 * 1000); // every 60 minutes
  /**
   * Index of the next pool entry to check. It is static, so each call to checkout continues where
   * the previous one stopped.
   */
  private static int provider = 0;
  private static ArrayList<String> providerPool = new ArrayList<String>();
  /**
   * Zero at process start, so the first launch always counts as expired and fetches the list.
   */
  private static long timeLastConnected = 0;
  /**
   * Static so the static checkout can reuse the launching intent, with all its extras, to open the
   * target.
   */
  private static Intent intent;
  private static String blacklist;
  private String userAgent;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.videoad);

    intent = getIntent();

    // Resetting here makes every launch start again from the first provider in the pool.
    provider = 0;

    setBlacklist();
    userAgent = new WebView(this).getSettings().getUserAgentString();

    if (!isNetworkSupported()) {

      checkout(this, true);

    } else if (isTimeExpired()) {

      connect();

    } else {

      checkout(this, false);
    }

    // Volume knob on hardware used as media knob.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  /**
   * A cell network connection is supported.
   *
   * @return false on a GPRS or EDGE mobile connection, otherwise true
   */
  private boolean isNetworkSupported() {

    // With no active network info the result stays true, so an offline device still tries to
    // connect. It then falls back to the target on the empty response.
    boolean supported = true;
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

    if (networkInfo != null) {

      if (networkInfo.getTypeName().equalsIgnoreCase("mobile")) {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS || //
            telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {

          supported = false;
        }
      }
    }

    return supported;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    super.onConfigurationChanged(newConfig);
  }

  private boolean isTimeExpired() {

    // Example: after a fetch at time T, a launch at T plus 59 minutes is not expired and reuses
    // the cached pool. At T plus 61 minutes it fetches again.
    return System.currentTimeMillis() > timeLastConnected + refreshInterval;
  }

  private void setBlacklist() {

    blacklist = getIntent().getStringExtra(EXTRA_BLACKLIST) == null ? //
        "" : getIntent().getStringExtra(EXTRA_BLACKLIST);

    // Wrapping in commas lets isBlacklisted match whole names only. "a.X,a.Y" becomes ",a.X,a.Y,",
    // which contains ",a.X," but not ",a.XY,". An empty list stays empty and matches nothing.
    if (!blacklist.equals("")) {

      if (!blacklist.startsWith(",")) {

        blacklist = "," + blacklist;
      }

      if (!blacklist.endsWith(",")) {

        blacklist += ",";
      }
    }
  }

  private static boolean isBlacklisted(String provider) {

    return blacklist.contains("," + provider + ",");
  }

  private void connect() {

    // The pool is cleared before the request, so a failed download leaves it empty and checkout
    // falls back to the target.
    providerPool.clear();
    new DownloadFileAsync().execute("version=" + VERSION + "&" + UserInfos.UserParams(this).toString());
  }

  private void setData(String data) {

    // timeLastConnected moves only on a non-empty answer, so after a failure the next launch tries
    // again.
    if (!data.equals("")) {

      for (String provider : data.split(",")) {

        providerPool.add(provider);
      }

      timeLastConnected = System.currentTimeMillis();
    }

    checkout(this, false);
  }

  /**
   * Starts the next provider, or the target activity of the calling intent if there is none.
   */
  public static void checkout(Activity activity, boolean targetActivity) {

    String nextProvider = getNextProvider();

    // With TEST true this branch is never taken, so the target activity is never opened.
    if (!TEST && (targetActivity || nextProvider.equals(""))) {

      if (intent.getStringExtra(EXTRA_ACTIVITY_TARGET) != null) {

        // The stored intent is retargeted in place, so extras such as those VideoList adds reach
        // the target activity.
        intent.setClassName(activity, intent.getStringExtra(EXTRA_ACTIVITY_TARGET));
        activity.startActivity(intent);
      }

    } else {

      Intent intent = new Intent();
      intent.setClassName(activity, nextProvider);
      activity.startActivity(intent);
    }

    // Runs on every path, including when no target extra is present and nothing is started.
    activity.finish();
  }

  private static boolean hasProviderLocal(String provider) {

    boolean found = false;

    for (String providerList : Options.VIDEOAD_PROVIDER_LOCAL) {

      if (provider.equals(providerList)) {

        found = true;
        break;
      }
    }

    return found;
  }

  private static String getNextProvider() {

    if (provider < providerPool.size()) {

      while (provider < providerPool.size()) {

        if (hasProviderLocal(providerPool.get(provider)) && //
            !isBlacklisted(providerPool.get(provider))) {

          // Returns the match and moves the index past it. For example, with pool [A, B, C] where
          // A is not local, the first call returns B and leaves the index at 2, and the next call
          // checks only C.
          return providerPool.get(provider++);
        }

        provider++;
      }

    } else {

      return "";
    }

    return "";
  }

  private final class DownloadFileAsync extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {

      try {

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);

        DefaultHttpClient defaultHttpClient = new DefaultHttpClient(httpParams);
        defaultHttpClient.getParams().setParameter("http.useragent", userAgent);

        HttpPost httpPost = new HttpPost("http://videoad.android.adserver.example/android/ad/videoad/videoad.pl");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        // The parameter string is split back into form pairs. The limit -1 keeps empty values, so
        // "user_id=" yields two parts and is sent, while a part with no "=" or with more than one
        // is dropped.
        for (String parameter : params[0].split("&")) {

          String[] parameterSplit = parameter.split("=", -1);
          if (parameterSplit.length == 2) {

            nameValuePairs.add(new BasicNameValuePair(parameterSplit[0], parameterSplit[1]));
          }
        }
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

        HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
        InputStream is = httpResponse.getEntity().getContent();
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayBuffer baf = new ByteArrayBuffer(20);

        int current = 0;

        try {
          while ((current = bis.read()) != -1) {

            baf.append((byte) current);
          }
        } finally {
          bis.close();
          is.close();
          defaultHttpClient.getConnectionManager().shutdown();
        }

        return new String(baf.toByteArray());

      } catch (UnsupportedEncodingException e) {

      } catch (ClientProtocolException e) {

      } catch (IllegalStateException e) {

      } catch (IOException e) {

      }

      // Any of the caught failures yields an empty string, which setData treats as a list with no
      // providers.
      return "";
    }

    @Override
    protected void onPostExecute(String result) {

      setData(result);
    }
  }
}
