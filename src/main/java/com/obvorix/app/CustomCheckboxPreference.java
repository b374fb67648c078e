/*
 * A checkbox preference whose title can wrap onto several lines; each constructor only forwards
 * its arguments to the matching superclass constructor, and binding a row lets the base class fill
 * it before the title's single-line mode is switched off.
 */
package com.obvorix.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference
   extends CheckBoxPreference
{
   public CustomCheckboxPreference(Context context)
   {
      super(context);
   }

   public CustomCheckboxPreference(Context context,
                                   AttributeSet attrs)
   {
      super(context,
            attrs);
   }

   public CustomCheckboxPreference(Context context,
                                   AttributeSet attrs,
                                   int defStyle)
   {
      super(context,
            attrs,
            defStyle);
   }

   public CustomCheckboxPreference(Context context,
                                   AttributeSet attrs,
                                   int defStyle,
                                   int defStyleRes)
   {
      super(context, attrs, defStyle, defStyleRes);
   }

   @Override
   public final void onBindViewHolder(PreferenceViewHolder holder)
   {
      super.onBindViewHolder(holder);

      //  Force allow multiple lines
      TextView title = (TextView)holder.findViewById(android.R.id.title);
      // The lookup returns null when the bound layout has no view with the framework title id; the
      // row is then left as the base class bound it.
      if (title != null)
      {
         title.setSingleLine(false);
      }
   }
}
