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
   * This field has no initializer on purpose. The GridLayoutManager constructor calls the
   * overridden setSpanCount, and an initializer would run afterwards and reset the value.
   */
  protected int spanCount;
  // The count asked for in the constructor. Each recount starts from it, not from the adjusted
  // count.
  protected final int requestedSpanCount;
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
  
  public ColumnGridLayoutManager(Context context, int columnsCount)
  {
    super(context, columnsCount);
    requestedSpanCount = columnsCount;
  }
  
  // Picks the span count (from the requested one up to 8 more) whose column width is closest to the base column width.
  protected final int computeSpanCount(int paramInt)
  {
    RecyclerView localRecyclerView = (RecyclerView)recyclerViewRef.get();
    if (localRecyclerView == null) {
      return paramInt;
    }
    // Width is 0 before the first layout. The requested count is used until the listener
    // recomputes it.
    if (localRecyclerView.getWidth() == 0)
    {
      localRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanUpdater(localRecyclerView));
      return paramInt;
    }
    Context localContext = localRecyclerView.getContext();
    if (DisplayUtils.shouldAdjustColumns(localContext))
    {
      int i = localRecyclerView.getWidth();
      // paramInt must be positive, or this divides by zero.
      int j = DisplayUtils.getBaseWidth(localContext) / paramInt;
      int k = Integer.MAX_VALUE;
      int m = Integer.MAX_VALUE;
      int n = paramInt;
      // Example: width 1080, base width 720, request 2. The target is 360. Spans 2, 3, 4 give
      // differences 180, 0, 90, and the loop breaks at 4, returning 3.
      for (int i1 = 0; i1 < 9; i1++)
      {
        int i2 = paramInt + i1;
        int i3 = Math.abs(i / i2 - j);
        if (i3 < k)
        {
          k = i3;
          n = i2;
        }
        else if (i3 > m)
        {
          break;
        }
        m = i3;
      }
      return n;
    }
    localRecyclerView.getWidth();
    return paramInt;
  }
  
  @Override
  public void onAttachedToWindow(RecyclerView paramRecyclerView)
  {
    super.onAttachedToWindow(paramRecyclerView);
    
    recyclerViewRef = new WeakReference<>(paramRecyclerView);
    // The search starts at the requested count, so the result is never lower than it.
    int i = computeSpanCount(requestedSpanCount);
    setSpanCount(i);
  }
  
  @Override
  public void onDetachedFromWindow(RecyclerView paramRecyclerView, RecyclerView.Recycler paramRecycler)
  {
    super.onDetachedFromWindow(paramRecyclerView, paramRecycler);
    
    recyclerViewRef = new WeakReference<>(null);
  }
  
  @Override
  public void setSpanCount(int paramInt)
  {
    super.setSpanCount(paramInt);
    
    spanCount = paramInt;
  }
  
  protected final class ColumnSpanUpdater
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;
    
    public ColumnSpanUpdater(RecyclerView paramRecyclerView)
    {
      recyclerView = paramRecyclerView;
    }
    
    @Override
    public final void onGlobalLayout()
    {
      ViewTreeObserver localViewTreeObserver = recyclerView.getViewTreeObserver();
      // removeOnGlobalLayoutListener exists only from API 16. Removing the listener makes it run
      // once.
      if (Build.VERSION.SDK_INT < 16) {
        localViewTreeObserver.removeGlobalOnLayoutListener(this);
      } else {
        localViewTreeObserver.removeOnGlobalLayoutListener(this);
      }
      GridLayoutManager localGridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
      int i = computeSpanCount(requestedSpanCount);
      localGridLayoutManager.setSpanCount(i);
    }
  }
}
