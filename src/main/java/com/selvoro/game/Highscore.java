/*
 * Tracks a running score and a best score for the mini-games, shows both as text and picks a
 * score-tab image from thresholds on the running score. Both scores are static, so every Highscore
 * instance in the process shares and updates the same pair. Each instance keeps its own views,
 * level and preferences file. increaseHighscore adds points and refreshes the views through
 * setLayout; read loads the best score from preferences and save writes it back.
 */
package com.selvoro.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoro.talking.maxthefirefighter.R;

public class Highscore
{
   // access points
   public static final int	INCREASE_DEFAULT	= 100;
   // final's
   private static final String	PREFERENCES_HIGHSCORE	= "Highscore";
   // const's
   private static final int	imagePool[]	=
			{
			      R.drawable.scoretab0, R.drawable.scoretab1, R.drawable.scoretab2, R.drawable.scoretab3, R.drawable.scoretab4,
			      R.drawable.scoretab5
			};
   // member's
   // - general
   private ImageView		imageView;
   private TextView		textView;
   // - game values
   private static int	bestHighscore		= 0;
   /**
    * Static like bestHighscore; reset sets it to zero and leaves the best score as it is.
    */
   private static int	currentHighscore	= 0;
   private int				levelPool[]			=
			{
			      300, 800, 1500, 3000, 5000
			};
   /**
    * Starts at 0, so setLayout sets no image until the score reaches the first threshold of 300;
    * until then the view keeps the image it already had.
    */
   private int				level					= 0;
   // - settings
   private SharedPreferences	sharedPreferences;

   // methods
   public Highscore(final ImageView imageView, final TextView textView, final String game_id, final boolean loadFromSettings)
   {
      // set members
      this.imageView = imageView;
      this.textView = textView;
      // The preferences file name joins the package name, the game id and the suffix with
      // underscores, so instances built with the same game id share one file.
      this.sharedPreferences = textView.getContext().getSharedPreferences(textView.getContext().getPackageName() + "_" + game_id + "_"
				+ "preferences", Context.MODE_PRIVATE);
      // Without loading, the best score already held in memory is shown unchanged.
      if(loadFromSettings == true)
      {
	 // load from settings
	 read();
      }
      else
	 setLayout();
   }

   public void increaseHighscore(final int score)
   {
      // increase the current highscore
      currentHighscore += score;
      // check best highscore
      if(currentHighscore > bestHighscore)
	 bestHighscore = currentHighscore;
      setLayout();
   }

   public void read()
   {
      // best highscore
      bestHighscore = sharedPreferences.getInt(PREFERENCES_HIGHSCORE, 0);
      setLayout();
   }

   public void save()
   {
      // create editor to write to the shared preferences
      final Editor editor = sharedPreferences.edit();
      // write settings
      editor.putInt(PREFERENCES_HIGHSCORE, bestHighscore);
      // commit done
      editor.commit();
   }

   public void setLayout()
   {
      // determine new state
      int levelCheck = 0;
      // Thresholds are checked from the highest down, so the first match wins: a score of 900
      // fails 5000, 3000 and 1500, passes 800 and gives level 2.
      if(currentHighscore >= levelPool[4])
	 levelCheck = 5;
      else if(currentHighscore >= levelPool[3])
	 levelCheck = 4;
      else if(currentHighscore >= levelPool[2])
	 levelCheck = 3;
      else if(currentHighscore >= levelPool[1])
	 levelCheck = 2;
      else if(currentHighscore >= levelPool[0])
	 levelCheck = 1;
      // check level
      if(level != levelCheck)
      {
	 // new level
	 level = levelCheck;
	 // Levels 0 to 5 index the six images, so the image is set only when the score crosses a
	 // threshold.
	 imageView.setImageResource(imagePool[level]);
      }
      // update text
      textView.setText(textView.getContext().getString(R.string.game_highscore) + " " + currentHighscore + "/" + bestHighscore);
   }

   public void reset()
   {
      currentHighscore = 0;
      setLayout();
   }
}
