package com.selvoro.game;

public class Level
{
   // member's
   private int	level;
   private int	maxLevel;

   // methods
   public Level(final int maxLevel)
   {
      // set members
      this.maxLevel = maxLevel;
      // reset
      reset();
   }

   public boolean increase()
   {
      // level increase
      level++;
      // Reaching maxLevel wraps back to 0 and returns true; with maxLevel 3 the third increase
      // returns true.
      if(level >= maxLevel)
      {
	 // reset for next round
	 reset();
	 // this means all done
	 return(true);
      }
      else
	 return(false);
   }

   public int getLevel()
   {
      return(level);
   }

   public void reset()
   {
      // level reset
      level = 0;
   }
}
