package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A ListView fed by a SectionAdapter whose current section header stays pinned at the top while
 * the section's rows scroll under it; the next section's header pushes it up and out.
 * Row clicks go to the adapter; the scroll listener set here receives the list's scroll events.
 */
public class HeaderListView extends RelativeLayout {

  private final ListView listView;
  private final FrameLayout pinnedHeader;
  private SectionAdapter adapter;
  private AbsListView.OnScrollListener externalScrollListener;
  // Section whose header view is in pinnedHeader, -1 when it must be built again.
  private int pinnedSection = -1;

  public HeaderListView(Context context, AttributeSet attrs) {
    super(context, attrs);

    listView = new ListView(context);
    addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    pinnedHeader = new FrameLayout(context);
    pinnedHeader.setVisibility(GONE);
    addView(pinnedHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (externalScrollListener != null) {
          externalScrollListener.onScrollStateChanged(view, scrollState);
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updatePinnedHeader(firstVisibleItem);
        if (externalScrollListener != null) {
          externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
      }
    });
  }

  public void setAdapter(SectionAdapter adapter) {
    this.adapter = adapter;
    pinnedSection = -1;

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(adapter);
  }

  public void setOnScrollListener(AbsListView.OnScrollListener listener) {
    externalScrollListener = listener;
  }

  public ListView getListView() {
    return listView;
  }

  private void updatePinnedHeader(int firstVisibleItem) {
    if (adapter == null || adapter.getCount() == 0 || listView.getChildCount() == 0) {
      pinnedHeader.setVisibility(GONE);
      return;
    }

    int section = adapter.getSection(firstVisibleItem);
    if (section < 0 || !adapter.hasSectionHeaderView(section)) {
      pinnedHeader.setVisibility(GONE);
      return;
    }

    if (section != pinnedSection) {
      pinnedHeader.removeAllViews();
      pinnedHeader.addView(adapter.getSectionHeaderView(section, null, pinnedHeader));
      pinnedSection = section;
    }
    pinnedHeader.setVisibility(VISIBLE);

    // The first header item below the top one, if it reaches into the pinned header, pushes it up.
    int headerHeight = pinnedHeader.getHeight();
    float translation = 0;
    int children = listView.getChildCount();
    for (int i = 1; i < children; i++) {
      if (adapter.isSectionHeader(firstVisibleItem + i)) {
        int top = listView.getChildAt(i).getTop();
        if (headerHeight > 0 && top < headerHeight) {
          translation = top - headerHeight;
        }
        break;
      }
    }
    pinnedHeader.setTranslationY(translation);
  }
}
