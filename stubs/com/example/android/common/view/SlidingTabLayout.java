/*
 * Replacement for the sample SlidingTabLayout that no registry serves: a scrolling strip of the
 * ViewPager's page titles, an indicator under the selected page and dividers between titles in
 * the TabColorizer's colours. A tap on a title selects its page; page changes are forwarded to
 * the listener given to setOnPageChangeListener.
 */
package com.example.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final Strip strip;
    private final int unit;
    private ViewPager viewPager;
    private TabColorizer colorizer;
    private ViewPager.OnPageChangeListener listener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        unit = (int) getResources().getDisplayMetrics().density;
        strip = new Strip(context);
        addView(strip, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
        strip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Tabs are plain TextViews, where the sample's default tab view is bold, small-sized
            // text in capitals.
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setPadding(12 * unit, 12 * unit, 12 * unit, 12 * unit);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab);
        }
        // Unlike the sample, whose listener also slides the indicator and scrolls the strip while
        // a page is dragged, this stub moves them only when a page is selected.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (listener != null) listener.onPageScrolled(position, offset, offsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                strip.invalidate();
                smoothScrollTo(strip.getChildAt(position).getLeft(), 0);
                if (listener != null) listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) listener.onPageScrollStateChanged(state);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // the page selected before the first layout shows too
        if (changed && viewPager != null) scrollTo(strip.getChildAt(viewPager.getCurrentItem()).getLeft(), 0);
    }

    private class Strip extends LinearLayout {
        private final Paint paint = new Paint();

        Strip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (viewPager == null || colorizer == null) return;
            int height = getHeight();
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (i == viewPager.getCurrentItem()) {
                    paint.setColor(colorizer.getIndicatorColor(i));
                    canvas.drawRect(tab.getLeft(), height - 3 * unit, tab.getRight(), height, paint);
                }
                if (i > 0) {
                    paint.setColor(colorizer.getDividerColor(i - 1));
                    canvas.drawRect(tab.getLeft(), height / 4, tab.getLeft() + unit, height * 3 / 4, paint);
                }
            }
        }
    }
}
