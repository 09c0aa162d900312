/*
 * Shows a two-step rating screen. Every press of send posts the current step, star count and
 * comment text to a rating server on a background thread, together with the device parameters from
 * UserInfos.UserParams. Four stars or more lead to a dialog offering the store page. Fewer stars
 * switch the same screen into a comment form, whose next send closes it. The field ratingType
 * carries the step from one click to the next, and sendRating must run before the click handler
 * changes the views.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selvoro.talking.maxthefirefighter.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Rating extends Activity {

  public static final String PREFERENCES_RATING_SHOW = "ShowRating";

  private RatingBar ratingBar;
  private EditText editText;
  private TextView textViewIntro;
  private StringBuilder paramUrl;
  private Button button;
  private Button buttonClose;
  private TextView textViewComment;
  private String appNameUrl;

  // 1 = star rating
  // 2 = comment after a rating below 4 stars
  private int ratingType = 1;
  /**
   * Needed inside the dialog listeners, where this refers to the listener and not the activity.
   */
  private Context context = this;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.rating);

    textViewIntro = (TextView) findViewById(R.id.TextViewRatingIntro);
    ratingBar = (RatingBar) findViewById(R.id.RatingBarRating);
    editText = (EditText) findViewById(R.id.EditTextRating);
    button = (Button) findViewById(R.id.ButtonRatingSend);
    buttonClose = (Button) findViewById(R.id.ButtonRatingClose);
    textViewComment = (TextView) findViewById(R.id.TextViewRatingComment);

    // Built once per screen and appended after "&" in every request URL, so each send repeats the
    // same device parameters.
    paramUrl = UserInfos.UserParams(this);
    // Only lowercase letters and digits survive, so a name such as "Talking Max 2!" becomes
    // "talkingmax2", which is usable as a host label.
    appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");

    button.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {

        // Sent first so the server gets the step the user just completed. The branches below then
        // move on to the next step.
        sendRating(ratingType);

        if (ratingType == 1) {

          // The float rating is compared here, so 3.5 stars takes the comment path, while
          // sendRating has already sent it as 3.
          if (ratingBar.getRating() >= 4) {

            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(getString(R.string.rating_text_market));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                try {
                  // With no app for market links the exception is ignored. The Yes branch never
                  // calls finish, so the screen stays open either way.
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                }
              }
            });
            builder.setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
              }
            });

            AlertDialog alert = builder.create();
            alert.show();

          } else {

            // Changing the type makes the next send post a comment of type 2 and then close the
            // screen instead of rating again.
            ratingType = 2;
            ratingBar.setVisibility(View.GONE);
            textViewComment.setVisibility(View.GONE);
            textViewIntro.setText(R.string.rating_text_intro2);
            editText.setText("");
          }

        } else {

          finish();
        }
      }
    });

    buttonClose.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        finish();
      }
    });
  }

  protected void sendRating(final int paramType) {

    // read on the UI thread, before the click goes on to empty the field
    final String text = editText.getText().toString();
    // The cast drops any fraction, so 4.5 stars is sent as 4.
    final int rating = (int) ratingBar.getRating();

    Thread thread = new Thread() {

      public void run() {

        try {

          URL url = new URL("http://" + appNameUrl + ".android.adserver.example/android/rating/talking.pl" +
            "?type=" + paramType + "&text=" + URLEncoder.encode(text) + "&rating=" + rating + "&" + paramUrl);

          // The response is opened only to complete the request and is closed unread. Any failure
          // ends the thread without a result, and the screen never learns the outcome.
          URLConnection conn = url.openConnection();
          conn.setConnectTimeout(3000);
          conn.setUseCaches(false);
          conn.connect();

          InputStream is = conn.getInputStream();
          is.close();

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
      }
    };
    thread.start();
  }
}
