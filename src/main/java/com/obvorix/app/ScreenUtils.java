package com.obvorix.app;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measures for the layouts
 */
public final class ScreenUtils
{
   /**
    * @return true if the current layout is at least 600dp wide
    */
   public static boolean isWideLayout(Context context)
   {
      return context.getResources().getConfiguration().screenWidthDp >= 600;
   }

   /**
    * @return the screen's smallest width in pixels
    */
   public static int getReferenceWidth(Context context)
   {
      Configuration configuration = context.getResources().getConfiguration();
      return Math.round(configuration.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
   }
}
