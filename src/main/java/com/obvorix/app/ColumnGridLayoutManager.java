/*
 * Picks the grid's column count on wide layouts: the count given to setSpanCount is stored, and on
 * attach the base class gets the count, searched upward from it, whose column width is nearest a
 * reference width divided by it. If the view has no width yet, a global layout listener that
 * removes itself repeats the calculation after layout. The view is held weakly and released on
 * detach.
 */
package com.obvorix.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
   protected int spanCount;
   /**
    * Empty until attach and emptied again on detach; while it is empty, calculateSpanCount returns
    * the default count unchanged.
    */
   protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

   public ColumnGridLayoutManager(Context context, int columns)
   {
       super(context, columns);
   }

   @Override
   public void setSpanCount(int spanCount)
   {
       super.setSpanCount(spanCount);
       this.spanCount = spanCount;
   }

   @Override
   public void onAttachedToWindow(RecyclerView view)
   {
       super.onAttachedToWindow(view);
       this.recyclerView = new WeakReference<>(view);
       // The result is applied without replacing the configured spanCount, so each attach starts
       // from the configured count.
       super.setSpanCount(calculateSpanCount(spanCount));
   }

   @Override
   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
   {
       super.onDetachedFromWindow(view, recycler);
       this.recyclerView = new WeakReference<>(null);
   }

   protected final int calculateSpanCount(int defaultSpans)
   {
       RecyclerView view = this.recyclerView.get();

       if (view == null)
       {
           return defaultSpans;
       }

       if (view.getWidth() == 0)
       {
           //  Can't calculate until this view has been laid out. Subscribe to be notified when the width is calculable
           ViewTreeObserver observer = view.getViewTreeObserver();
           observer.addOnGlobalLayoutListener(new GlobalLayoutListener(view));
           return defaultSpans;
       }

       Context context = view.getContext();
       if (!ScreenUtils.isWideLayout(context))
       {
           //  Use the configured spans
           return defaultSpans;
       }

       //
       //  Find the column count whose width is closest to the desired column width
       //
       int screenWidthPx  = view.getWidth();
       // The target column width is the reference width split evenly over the configured count, so
       // a wider view gets more columns near that width.
       int desiredWidthPx = ScreenUtils.getReferenceWidth(context) / defaultSpans;
       int currentDifferencePx = Integer.MAX_VALUE;

       int columns = defaultSpans;

       // Tries counts from defaultSpans up to defaultSpans + 8, never fewer than the default; an
       // equal difference keeps the earlier count and keeps searching. Example: width 1200,
       // reference 800, default 2 gives target 400; 2 columns differ by 200, 3 by 0, 4 by 100, so
       // the loop stops and returns 3.
       for (int i = 0; i < 9; i++)
       {
           int testColumns  = defaultSpans + i;
           int testWidthPx  = screenWidthPx / testColumns;
           int testDifferencePx = Math.abs(testWidthPx - desiredWidthPx);

           if (testDifferencePx < currentDifferencePx)
           {
               columns = testColumns;
               currentDifferencePx = testDifferencePx;
           }
           else if (testDifferencePx > currentDifferencePx)
           {
               break;  //  The difference is growing again; stop searching
           }
       }
       return columns;
   }

   protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
   {
       private RecyclerView view;

       public GlobalLayoutListener(RecyclerView view)
       {
           this.view = view;
       }

       @Override
       @SuppressWarnings("deprecation")
       public final void onGlobalLayout()
       {
           // Versions before Jelly Bean only offer the older name of the removal method.
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
           {
               view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
           }
           else
           {
               view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
           }

           // Goes through the base setter so the stored spanCount stays the starting point for
           // later calculations.
           ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
       }
   }
}
