/*
 * setViewPager rebuilds the strip with one equal-width TextView per page. It also registers a page
 * listener that stores the selected index and redraws. onDraw then paints thin dividers between
 * tabs and a bar under the selected one. Nothing is drawn until setCustomTabColorizer provides
 * colours. setViewPager must come after the pager has its adapter, since it reads the page count
 * and titles from it.
 */
package com.mibelor.app.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip over a ViewPager: one tab per page, titled by the pager adapter's page titles. A
 * tap on a tab selects its page, and the selected tab is underlined in the colorizer's colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Called on every draw: for each divider index and for the selected position.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	/**
	 * Sole child of the scroll view. It holds the tabs in page order, so child index equals page
	 * index.
	 */
	private final LinearLayout strip;
	private final Paint paint = new Paint();
	/**
	 * 3dp converted to pixels. It is also the unit for tab padding.
	 */
	private final int indicatorHeight;
	private ViewPager viewPager;
	private TabColorizer colorizer;
	private int selected;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		// Needed so onDraw runs for this container.
		setWillNotDraw(false);
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		strip = new LinearLayout(context);
		addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		this.colorizer = colorizer;
		invalidate();
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		strip.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// Four times the 3dp indicator gives 12dp padding on every side of each tab.
		int padding = indicatorHeight * 4;
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 shares the strip's width equally among the tabs. With
			// setFillViewport the strip is at least as wide as the view.
			strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		// Starts from the pager's current page, so the bar is right before any page change.
		selected = pager.getCurrentItem();
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected = position;
				invalidate();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (colorizer == null || strip.getChildCount() == 0) {
			return;
		}
		int bottom = getHeight();
		for (int i = 0; i < strip.getChildCount() - 1; i++) {
			View tab = strip.getChildAt(i);
			paint.setColor(colorizer.getDividerColor(i));
			// Each divider is 1px wide and sits at the right edge of every tab but the last. It
			// spans the middle half of the height, e.g. 12 to 36 for a 48px view.
			canvas.drawRect(tab.getRight(), bottom / 4, tab.getRight() + 1, bottom * 3 / 4, paint);
		}
		// The index is clamped to the last tab, so a selected index beyond the strip still finds a
		// view.
		View tab = strip.getChildAt(Math.min(selected, strip.getChildCount() - 1));
		paint.setColor(colorizer.getIndicatorColor(selected));
		canvas.drawRect(tab.getLeft(), bottom - indicatorHeight, tab.getRight(), bottom, paint);
	}
}
