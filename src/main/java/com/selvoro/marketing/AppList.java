/*
 * Activity that builds a WebView at run time. It loads a page from a host made from the app's
 * name, sending the user parameters, the installed own apps and the caller tag as query values.
 * LinkWebViewClient keeps navigation on that host inside the WebView and hands every other link to
 * the system as a view intent. The close image finishes the activity.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selvoro.talking.maxthefirefighter.R;

import java.net.URLEncoder;

/**
 * The maker's app list, shown from the ad server in a WebView. Links on the server stay in the
 * WebView, all other links open in another app.
 */
public class AppList extends Activity implements View.OnClickListener {

  /**
   * Intent extra naming what opened the list; it is sent as call_by.
   */
  public static final String EXTRA_CALL_BY = "CallBy";

  private String server;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.applist);

    String callBy = getIntent().getStringExtra(EXTRA_CALL_BY);

    if (callBy == null) {

      // A missing extra is sent as an empty call_by value rather than the text "null".
      callBy = "";
    }

    // Lower-cases the app name and drops everything outside a-z and 0-9, so "Max 2!" becomes
    // "max2", which can serve as a host label.
    String appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
    // Kept in a field because LinkWebViewClient compares every link's host with it.
    server = appNameUrl + ".android.adserver.example";

    WebView webView = new WebView(this);
    webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new LinkWebViewClient());
    ((LinearLayout) findViewById(R.id.LinearLayoutAppListContainer)).addView(webView);

    // own_apps and call_by are URL-encoded so their characters cannot break the query; the
    // UserParams text is appended as it is.
    webView.loadUrl("http://" + server + "/android/ad/applist/applist.pl?" + UserInfos.UserParams(this) //
        + "&own_apps=" + URLEncoder.encode(UserInfos.getOwnAppsInstalled(this)) //
        + "&call_by=" + URLEncoder.encode(callBy));

    findViewById(R.id.ImageViewAppListClose).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {

    finish();
  }

  private class LinkWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

      // A url without a host gives a null host, and equalsIgnoreCase(null) is false, so such links
      // go to another app.
      Uri uri = Uri.parse(url);

      // Links on the ad server stay in this web view, all others open in another app.
      if (server.equalsIgnoreCase(uri.getHost())) {

        view.loadUrl(url);

      } else {

        startActivity(new Intent(Intent.ACTION_VIEW, uri));
      }

      // Returning true tells the WebView the url was handled here, so it does not also load it
      // itself.
      return true;
    }
  }
}
