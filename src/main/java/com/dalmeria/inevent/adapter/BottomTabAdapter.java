/*
 * Supplies the rows of a bottom tab bar from a list of Data entries, each pairing a tab type with
 * a label and an icon string resource. One tab type is marked selected and drawn in the active
 * color, while the others use the regular text color. The first tab added becomes selected if none
 * was set, and setSelected redraws the bar.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

import java.util.ArrayList;
import java.util.List;

public class BottomTabAdapter extends BaseAdapter {

	private Activity activity;
	private GlobalContents globalContents;
	private List<Data> dataList;

	/**
	 * Compared by identity against each tab's type in getView; null leaves every tab in the
	 * regular color.
	 */
	public EventActivity.Type selected = null;

	public BottomTabAdapter(Activity activity) {
		this.activity = activity;
		globalContents = GlobalContents.getGlobalContents(activity);
		dataList = new ArrayList<>();
	}
	public void setDataList(List<Data> dataList) {
		// Replaces the list without touching selected, and notifies by invalidating rather than by
		// a change.
		this.dataList = dataList;
		notifyDataSetInvalidated();
	}
	public void addToDataList(Data data) {
		dataList.add(data);
		notifyDataSetChanged();
		// Only the first tab added while nothing is selected claims the selection.
		if ( selected == null ) {
			selected = data.type;
		}
	}
	public void setSelected(EventActivity.Type selected) {
		this.selected = selected;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Data getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item ID.
		return position;
	}
	
	/**
	 * Retorna o tipo da tab na posição correspondente
	 */
	public EventActivity.Type getType(int pos) {
		return dataList.get(pos).type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if ( convertView == null ) {
			// Row views are reused when convertView is given, but the views inside are looked up
			// again on every call.
			convertView = activity.getLayoutInflater().inflate(R.layout.adapter_bottom_tab, null);
		}

		// pega as views
		TextView tabText = (TextView)convertView.findViewById(R.id.tabText);
		TextView tabIcon = (TextView)convertView.findViewById(R.id.tabIcon);

		// pega o tab
		Data item = dataList.get(position);

		// configura as views
		tabText.setText(item.text);
		// icon holds a string resource ID, so the icon is drawn as text in a TextView.
		tabIcon.setText(item.icon);

		if ( item.type == selected ) {

			tabText.setTextColor(activity.getResources().getColor(R.color.activeItemBottomBar));
			tabIcon.setTextColor(activity.getResources().getColor(R.color.activeItemBottomBar));

		} else {

			tabText.setTextColor(activity.getResources().getColor(R.color.textRegular));
			tabIcon.setTextColor(activity.getResources().getColor(R.color.textRegular));

		}
		return convertView;
	}

	/**
	 * Representa os dados que serão exibidos na tab
	 */
	public static class Data {
		public EventActivity.Type type;
		public String text;
		public @StringRes int icon;

		public Data(EventActivity.Type type, String text, @StringRes int icon ) {
			this.type = type;
			this.text = text;
			this.icon = icon;
		}
	}

}
