/*
 * Checks two views under Robolectric: ColumnGridLayoutManager, which keeps its configured span
 * count on a narrow screen but on a wide one works out the column count from the measured width
 * once layout has run, and CustomCheckboxPreference, whose title may wrap. The display size for
 * each grid test comes from its @Config qualifiers.
 */
package com.obvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
   private final Activity activity = Robolectric.setupActivity(Activity.class);

   /**
    * Idling the main looper runs the layout pass, so the view has its width and the manager its
    * final span count before the caller asserts.
    */
   private ColumnGridLayoutManager attachGrid(RecyclerView view)
   {
      ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
      view.setLayoutManager(layoutManager);
      activity.setContentView(view);
      shadowOf(Looper.getMainLooper()).idle();
      return layoutManager;
   }

   @Test
   @Config(qualifiers = "w400dp-h700dp-mdpi")
   public void narrowLayoutKeepsTheConfiguredSpans()
   {
      // At 400 dp wide the configured 2 spans are kept.
      assertEquals(2, attachGrid(new RecyclerView(activity)).getSpanCount());
   }

   @Test
   @Config(qualifiers = "w1200dp-h800dp-mdpi")
   public void wideLayoutWorksOutTheColumnsAfterLayoutAndKeepsThemOnReattach()
   {
      RecyclerView view = new RecyclerView(activity);
      ColumnGridLayoutManager layoutManager = attachGrid(view);
      // width 1200 px, reference 800 px / 2 spans = 400 px a column: 3 columns
      assertEquals(1200, view.getWidth());
      assertEquals(3, layoutManager.getSpanCount());

      ((ViewGroup) view.getParent()).removeView(view);
      activity.setContentView(view);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(3, layoutManager.getSpanCount());
   }

   @Test
   public void checkboxPreferenceTitleWraps()
   {
      // The preference theme overlay supplies the attributes the preference layout needs in order
      // to inflate.
      ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
         android.support.v7.preference.R.style.PreferenceThemeOverlay);
      CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
      preference.setTitle("A title too long to stand on a single line of a narrow screen");
      View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);

      preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

      assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
   }
}
