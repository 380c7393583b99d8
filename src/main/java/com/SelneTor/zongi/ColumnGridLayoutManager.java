package com.SelneTor.zongi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This class is a GridLayoutManager that computes its own number of columns so that the column width comes
 * as close as possible to the preferred column width.
 * If the RecyclerView attached to our LayoutManager has no width yet, it is impossible for us to calculate
 * the best spanCount.  In this case, a GlobalLayoutListener sets the span count as soon as the view's
 * width is available.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int spanCount;
	private final int suggestedSpanCount;
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
	
	
	/**
	 * Creates a vertical GridLayoutManager
	 *
	 * @param context     Current context, will be used to access resources.
	 * @param spanCount Initial span count.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
		this.suggestedSpanCount = spanCount;
	}
	
	
	@Override public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
	
	
	@Override public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		this.recyclerRef = new WeakReference<>(view);
		// The search starts from the suggested span count, so the same width always gives the
		// same count however often the view is attached.
		setSpanCount(computeSpanCount(this.suggestedSpanCount));
	}
	
	
	@Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		this.recyclerRef = new WeakReference<>(null);
	}
	
	/**
	 * Calculate the best spanCount given the available width and the preferred column width.
	 * @param suggestedSpanCount Suggested value, used as the smallest candidate.
	 * @return Best spanCount, given the constraints.
	 */
	protected final int computeSpanCount(int suggestedSpanCount)
	{
		RecyclerView recyclerView = this.recyclerRef.get();
		if (recyclerView == null) { return suggestedSpanCount; }
		if (recyclerView.getWidth() == 0)
		{
			// Wait for our view to be sized and go again.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountUpdater(recyclerView));
			
			// The valid spanCount value will be set very soon after this!
			return suggestedSpanCount;
		}
		
		Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context))
		{
			final int viewWidth = recyclerView.getWidth();
			// The target column width is what a column gets when the suggested count spans the
			// screen's shorter side, so a view wider than that, such as a full-width list in
			// landscape, gets more columns of about that width.
			final int bestColumnWidth = Math.min(ScreenUtils.getScreenWidth(context),
					context.getResources().getDisplayMetrics().heightPixels) / suggestedSpanCount;
			
			int nextBestWidthDiff = Integer.MAX_VALUE;
			int actualBestWidthDiff = Integer.MAX_VALUE;
			int actualBestSpanCount = suggestedSpanCount;
			
			// Try each candidate spanCount and see which produces a columnWidth closest to the best.
			//   Lower = better.
			for (int i = 0; i < 9; i++)
			{
				int candidateSpanCount = suggestedSpanCount + i;
				int candidateColumnWidth = viewWidth / candidateSpanCount;
				int candidateWidthDiff = Math.abs(candidateColumnWidth - bestColumnWidth);
				
				// New best is closer to bestColumnWidth than any candidate so far.
				if (candidateWidthDiff < actualBestWidthDiff)
				{
					actualBestSpanCount = candidateSpanCount;
					actualBestWidthDiff = candidateWidthDiff;
				}
				
				// If the next candidate isn't making things better, stop checking.
				else if (candidateWidthDiff > nextBestWidthDiff) { return actualBestSpanCount; }
				nextBestWidthDiff = candidateWidthDiff;
			}
			
			return actualBestSpanCount;
		}
		
		// Otherwise keep the suggested span count.
		else
		{
			return suggestedSpanCount;
		}
	}
	
	
	/**
	 * Removes itself after the first layout pass and re-sets our spanCount.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		
		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		
		@Override public final void onGlobalLayout()
		{
			// removeGlobalOnLayoutListener was deprecated in API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			GridLayoutManager lm = (GridLayoutManager) this.recyclerView.getLayoutManager();
			// The search starts from the suggested span count, as in onAttachedToWindow.
			lm.setSpanCount(computeSpanCount(suggestedSpanCount));
		}
	}
}
