package com.dalmeria.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Adapter for a HeaderListView: the data is given as sections of rows, and the flat list
 * positions are worked out here. Each section starts with a header item when
 * hasSectionHeaderView says so; headers cannot be clicked, and a row click is reported as
 * onRowItemClick with its section and row.
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

  private static final int TYPE_ROW = 0;
  private static final int TYPE_HEADER = 1;

  // Flat count, recounted on notifyDataSetChanged so the list sees a stable size between updates.
  private int count = -1;

  public abstract int numberOfSections();

  public abstract int numberOfRows(int section);

  public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

  public abstract Object getRowItem(int section, int row);

  public boolean hasSectionHeaderView(int section) {
    return false;
  }

  public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
    return null;
  }

  public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
  }

  @Override
  public void notifyDataSetChanged() {
    count = -1;
    super.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    if (count < 0) {
      count = 0;
      int sections = numberOfSections();
      for (int s = 0; s < sections; s++) {
        count += numberOfRows(s) + (hasSectionHeaderView(s) ? 1 : 0);
      }
    }
    return count;
  }

  /**
   * The section that holds the flat position, or -1 past the end.
   */
  public int getSection(int position) {
    int sections = numberOfSections();
    int start = 0;

    for (int s = 0; s < sections; s++) {
      int size = numberOfRows(s) + (hasSectionHeaderView(s) ? 1 : 0);
      if (position < start + size) {
        return s;
      }
      start += size;
    }
    return -1;
  }

  /**
   * The row inside its section for the flat position; -1 for a section header.
   */
  public int getRowInSection(int position) {
    int sections = numberOfSections();
    int start = 0;

    for (int s = 0; s < sections; s++) {
      boolean header = hasSectionHeaderView(s);
      int size = numberOfRows(s) + (header ? 1 : 0);
      if (position < start + size) {
        return header ? position - start - 1 : position - start;
      }
      start += size;
    }
    return -1;
  }

  public boolean isSectionHeader(int position) {
    return getSection(position) != -1 && getRowInSection(position) == -1;
  }

  @Override
  public Object getItem(int position) {
    if (isSectionHeader(position)) {
      return null;
    }
    return getRowItem(getSection(position), getRowInSection(position));
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    return isSectionHeader(position) ? TYPE_HEADER : TYPE_ROW;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return !isSectionHeader(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int section = getSection(position);

    if (isSectionHeader(position)) {
      return getSectionHeaderView(section, convertView, parent);
    }
    return getRowView(section, getRowInSection(position), convertView, parent);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (!isSectionHeader(position)) {
      onRowItemClick(parent, view, getSection(position), getRowInSection(position), id);
    }
  }
}
