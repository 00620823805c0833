/*
 * Adjusts a grid's column count to the RecyclerView's actual width, picking the count whose column
 * width is nearest to a base width from DisplayUtils. The count is recomputed on attach, always
 * starting from the requested count; if the view has not been measured yet, a one-shot layout
 * listener repeats the computation after the first layout. The view is held weakly and cleared on
 * detach.
 */
package com.fennedex.rayyanstudio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  /**
   * Holds the last value passed to setSpanCount.
   */
  protected int spanCount;
  // The count asked for in the constructor. Each recount starts from it, not from the adjusted
  // count.
  protected final int requestedSpanCount;
  /**
   * Weak so the manager does not keep a detached view alive; when empty, computeSpanCount returns
   * the requested count unchanged.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
  
  public ColumnGridLayoutManager(Context context, int columnsCount)
  {
    super(context, columnsCount);
    requestedSpanCount = columnsCount;
  }
  
  // Picks the span count (from the requested one up to 8 more) whose column width is closest to the base column width.
  protected final int computeSpanCount(int requestedCount)
  {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return requestedCount;
    }
    if (recyclerView.getWidth() == 0)
    {
      // Each call made while the width is 0 adds its own listener; each removes itself after it
      // first fires.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanUpdater(recyclerView));
      return requestedCount;
    }
    Context context = recyclerView.getContext();
    if (DisplayUtils.shouldAdjustColumns(context))
    {
      int width = recyclerView.getWidth();
      // requestedCount must be positive, or this divides by zero.
      int baseColumnWidth = DisplayUtils.getBaseWidth(context) / requestedCount;
      int bestDifference = Integer.MAX_VALUE;
      int lastDifference = Integer.MAX_VALUE;
      int bestCount = requestedCount;
      // Example: base width 1080 and 2 requested give 540 per column; at width 1600, count 2 is
      // off by 260, count 3 by 7, count 4 by 140, which is worse than the last, so the search
      // stops and returns 3.
      for (int extra = 0; extra < 9; extra++)
      {
        int count = requestedCount + extra;
        int difference = Math.abs(width / count - baseColumnWidth);
        if (difference < bestDifference)
        {
          bestDifference = difference;
          bestCount = count;
        }
        else if (difference > lastDifference)
        {
          // Stops at the first rise after no improvement, so a better count further along is never
          // tried.
          break;
        }
        lastDifference = difference;
      }
      return bestCount;
    }
    return requestedCount;
  }
  
  @Override
  public void onAttachedToWindow(RecyclerView recyclerView)
  {
    super.onAttachedToWindow(recyclerView);
    
    recyclerViewRef = new WeakReference<>(recyclerView);
    // The search starts at the requested count, so the result is never lower than it.
    setSpanCount(computeSpanCount(requestedSpanCount));
  }
  
  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(recyclerView, recycler);
    
    recyclerViewRef = new WeakReference<>(null);
  }
  
  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    
    this.spanCount = spanCount;
  }
  
  protected final class ColumnSpanUpdater
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;
    
    public ColumnSpanUpdater(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }
    
    @Override
    public final void onGlobalLayout()
    {
      // Removes itself before recomputing so it runs only once; the cast below assumes the view
      // still uses a GridLayoutManager.
      ViewTreeObserver observer = recyclerView.getViewTreeObserver();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        observer.removeGlobalOnLayoutListener(this);
      } else {
        observer.removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(requestedSpanCount));
    }
  }
}
