/*
 * Shows a video page generated by a server in a WebView, loaded by POSTing the version, the
 * UserInfos parameters and the installed own apps. Links to the same server host load inside the
 * WebView. A link of the form target,video,id instead posts a click log to a second address and
 * opens VideoAd, which may open a provider before reaching VideoListVideo with the video and
 * target extras. The Ad object is built from the layout's ad container and is called from onStart,
 * onStop and onDestroy.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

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
import org.apache.http.util.EncodingUtils;

/**
 * Video list activity showing the server video list in a WebView, with an ad below it.
 */
public class VideoList extends Activity {

  private static final String PATH_SERVER_DATA = "http://videolist.android.adserver.example/android/ad/videolist/default.pl";
  private static final String PATH_SERVER_LOG = "http://videolist.android.adserver.example/android/ad/videolist/clicked.pl";
  private static final int VERSION = 1;
  private WebView webView;
  private String userAgent;
  private Ad ad;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.videolist);

    webView = (WebView) findViewById(R.id.WebViewVideoList);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    webView.setWebViewClient(new MyWebViewClient());
    // Read from the WebView so the click log request sends the same user agent as the page loads.
    userAgent = webView.getSettings().getUserAgentString();

    // own_apps is appended without encoding. The pipe-separated package names contain no "&" or
    // "=", so they stay one value.
    byte[] post = EncodingUtils.getBytes("version=" + VERSION + "&" + UserInfos.UserParams(this).toString() + "&own_apps=" + UserInfos.getOwnAppsInstalled(this), "UTF-8");
    webView.postUrl(PATH_SERVER_DATA, post);

    // onStart, onStop and onDestroy all use this field, so it must be created here before onStart
    // runs.
    ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutVideoListAd));
  }

  @Override
  protected void onStart() {

    super.onStart();

    ad.start(Ad.DELAY_NONE);
  }

  @Override
  protected void onStop() {

    super.onStop();

    ad.stop();
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();

    ad.destroy(false);
    // With false, only the in-memory cache is cleared and files on disk are kept.
    webView.clearCache(false);
  }

  @Override
  public void onBackPressed() {

    // Back steps through the page history first and leaves the activity only when there is no
    // history left.
    if (webView.canGoBack()) {

      webView.goBack();

    } else {

      super.onBackPressed();
    }
  }

  private class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

      // Only scheme and host are compared, so any path on the data server, including the log
      // address, loads in place.
      if (isServerUrl(url)) {

        view.loadUrl(url);

      } else {

        // Video links have the form target,video,id
        if (url.contains(",")) {

          // Example: "yt,abc,42" gives target "yt", video "abc" and id "42". A URL with more or
          // fewer commas is ignored.
          String[] param = url.split(",");

          if (param.length == 3) {

            // The result of this log request is discarded, because this task has no onPostExecute.
            new DownloadFileAsync().execute("version=" + VERSION + "&video_id=" + param[2] + "&" + UserInfos.UserParams(VideoList.this).toString() + "&own_apps=" + UserInfos.getOwnAppsInstalled(VideoList.this));

            Intent intent = new Intent(VideoList.this, VideoAd.class);
            intent.putExtra(VideoAd.EXTRA_ACTIVITY_TARGET, VideoListVideo.class.getName());
            // Blacklisting Kaufcom makes VideoAd skip that provider for video links. The extras
            // ride on the intent that VideoAd later retargets to VideoListVideo.
            intent.putExtra(VideoAd.EXTRA_BLACKLIST, Kaufcom.class.getName());
            intent.putExtra("ExtraVideo", param[1]);
            intent.putExtra("ExtraTarget", param[0]);
            VideoList.this.startActivity(intent);
          }
        }
      }

      // Returning true for every URL means the WebView never follows a link on its own, so links
      // that match neither case do nothing.
      return true;
    }

    private boolean isServerUrl(String url) {

      Uri server = Uri.parse(PATH_SERVER_DATA);
      Uri target = Uri.parse(url);

      // Relative or opaque URLs have no host and give false. The comparison ignores case, so an
      // upper-case scheme and host still match.
      return target.getScheme() != null && target.getHost() != null //
          && target.getScheme().equalsIgnoreCase(server.getScheme()) //
          && target.getHost().equalsIgnoreCase(server.getHost());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

      // Any reported load error closes the whole screen instead of leaving a broken page.
      view.setVisibility(View.GONE);
      VideoList.this.finish();
    }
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

        HttpPost httpPost = new HttpPost(PATH_SERVER_LOG);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        // As in VideoAd, a pair is kept only when it splits into exactly two parts. An empty value
        // is still sent, but a video id containing "=" drops its pair.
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

        // No caller reads this string.
        return new String(baf.toByteArray());

      } catch (UnsupportedEncodingException e) {

      } catch (ClientProtocolException e) {

      } catch (IllegalStateException e) {

      } catch (IOException e) {

      }

      return "";
    }
  }
}
