package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally scrolling strip of tabs bound to a ViewPager. Tapping a tab selects its page, and
 * a coloured line under the tabs follows the pager while it scrolls. The tabs are the views
 * supplied by a CustomTabViewInflater (TabType.CUSTOM, the one type used), which is also told
 * which tab became selected. With fitting children the tabs share the whole width equally.
 */
public class SlidingTabLayout extends HorizontalScrollView {

  public enum TabType {
    CUSTOM
  }

  public interface CustomTabViewInflater {
    View inflate(int position);

    void newTabSelected(List<View> tabViews, int position);
  }

  private final TabStrip tabStrip;
  private final List<View> tabViews = new ArrayList<View>();
  private final int titleOffset;
  private ViewPager viewPager;
  private CustomTabViewInflater customTabViewInflater;
  private boolean fittingChildren = false;

  private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      if (position < 0 || position >= tabStrip.getChildCount()) {
        return;
      }
      tabStrip.onViewPagerPageChanged(position, positionOffset);

      View tab = tabStrip.getChildAt(position);
      scrollToTab(position, Math.round(positionOffset * tab.getWidth()));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      scrollState = state;
    }

    @Override
    public void onPageSelected(int position) {
      // A tap jumps straight to the page, so the indicator is moved here when nothing scrolls.
      if (scrollState == ViewPager.SCROLL_STATE_IDLE && position < tabStrip.getChildCount()) {
        tabStrip.onViewPagerPageChanged(position, 0f);
        scrollToTab(position, 0);
      }
      selectTab(position);
    }
  };

  public SlidingTabLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    setHorizontalScrollBarEnabled(false);
    titleOffset = dp(24);

    tabStrip = new TabStrip(context);
    addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setSelectedIndicatorColors(int... colors) {
    tabStrip.indicatorColors = colors;
    tabStrip.invalidate();
  }

  public void setFittingChildren(boolean fittingChildren) {
    this.fittingChildren = fittingChildren;
    // The strip is stretched to the visible width, so weighted tabs can share it.
    setFillViewport(fittingChildren);
  }

  /**
   * CUSTOM is the only type: the tabs always come from the CustomTabViewInflater.
   */
  public void setTabType(TabType tabType) {
  }

  public void setCustomTabViewInflater(CustomTabViewInflater customTabViewInflater) {
    this.customTabViewInflater = customTabViewInflater;
  }

  /**
   * Binds the strip to the pager and builds one tab per page of its current adapter; calling it
   * again (for a new adapter) rebuilds the tabs.
   */
  public void setViewPager(ViewPager viewPager, Context context) {
    if (this.viewPager != null) {
      this.viewPager.removeOnPageChangeListener(pageChangeListener);
    }
    tabStrip.removeAllViews();
    tabViews.clear();

    this.viewPager = viewPager;
    viewPager.addOnPageChangeListener(pageChangeListener);
    populateTabStrip();
  }

  private void populateTabStrip() {
    int count = viewPager.getAdapter().getCount();
    for (int i = 0; i < count; i++) {
      View tab = customTabViewInflater.inflate(i);

      LinearLayout.LayoutParams params = fittingChildren
          ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
          : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

      final int position = i;
      tab.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          viewPager.setCurrentItem(position);
        }
      });

      tabStrip.addView(tab, params);
      tabViews.add(tab);
    }

    int current = viewPager.getCurrentItem();
    if (current < count) {
      tabStrip.onViewPagerPageChanged(current, 0f);
      selectTab(current);
    }
  }

  private void selectTab(int position) {
    for (int i = 0; i < tabViews.size(); i++) {
      tabViews.get(i).setSelected(i == position);
    }
    customTabViewInflater.newTabSelected(tabViews, position);
  }

  private void scrollToTab(int tabIndex, int positionOffset) {
    View selectedChild = tabStrip.getChildAt(tabIndex);
    int targetScrollX = selectedChild.getLeft() + positionOffset;
    // Past the first tab, a little of the previous tab stays visible.
    if (tabIndex > 0 || positionOffset > 0) {
      targetScrollX -= titleOffset;
    }
    scrollTo(targetScrollX, 0);
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * The row of tabs; draws the selection line under the selected tab, sliding it towards the
   * next tab by the pager's scroll offset.
   */
  private static class TabStrip extends LinearLayout {

    private final Paint indicatorPaint = new Paint();
    private final int indicatorThickness;
    private int[] indicatorColors = {Color.WHITE};
    private int selectedPosition;
    private float selectionOffset;

    TabStrip(Context context) {
      super(context);
      setWillNotDraw(false);
      setOrientation(HORIZONTAL);
      indicatorThickness = Math.round(3 * getResources().getDisplayMetrics().density);
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
      selectedPosition = position;
      selectionOffset = positionOffset;
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      int childCount = getChildCount();
      if (selectedPosition >= childCount) {
        return;
      }

      View selectedTab = getChildAt(selectedPosition);
      int left = selectedTab.getLeft();
      int right = selectedTab.getRight();

      if (selectionOffset > 0f && selectedPosition < childCount - 1) {
        View nextTab = getChildAt(selectedPosition + 1);
        left = (int) (selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left);
        right = (int) (selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right);
      }

      indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
      int height = getHeight();
      canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
    }
  }
}
