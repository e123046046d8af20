package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu rows of an icon (drawn as text), a title, an optional subtitle and a badge count. The row
 * tag is a ViewHolder, which is also the row's MenuIdentification holding the entry's tag as id.
 * The selected position is drawn in the active color; -1 selects nothing.
 */
public class MenuEventAdapter extends BaseAdapter {

	private Context context;
	private List<Data> dataList = new ArrayList<>();
	private int selectedPosition = -1;

	public MenuEventAdapter(Context context) {
		this.context = context;
	}

	public void setDataList(List<Data> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_menu_event, parent, false);
			holder = new ViewHolder();
			holder.icon = (TextView) convertView.findViewById(R.id.menuIcon);
			holder.title = (TextView) convertView.findViewById(R.id.menuTitle);
			holder.subtitle = (TextView) convertView.findViewById(R.id.menuSubtitle);
			holder.badge = (TextView) convertView.findViewById(R.id.menuBadge);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Data data = getItem(position);
		holder.id = data.tag;

		holder.icon.setText(data.icon);
		holder.title.setText(data.title);
		holder.subtitle.setText(data.subtitle);
		holder.subtitle.setVisibility(data.subtitle == null || data.subtitle.equals("") ? View.GONE : View.VISIBLE);
		holder.badge.setText(String.valueOf(data.badge));
		holder.badge.setVisibility(data.badge > 0 ? View.VISIBLE : View.GONE);

		boolean selected = position == selectedPosition;
		holder.icon.setTextColor(context.getResources().getColor(selected ? R.color.activeItemBottomBar : R.color.textRegular));
		holder.title.setTextColor(context.getResources().getColor(selected ? R.color.activeItemBottomBar : R.color.text));

		return convertView;
	}

	/**
	 * One menu entry; tag identifies the entry in click handlers.
	 */
	public static class Data {
		public String title;
		public String subtitle;
		public String icon;
		public int tag;
		public int badge;
	}

	public static class MenuIdentification {
		public int id;
	}

	/**
	 * Row views; identification points to the holder itself, so the tag reads the same through
	 * either class.
	 */
	public static class ViewHolder extends MenuIdentification {
		public MenuIdentification identification = this;
		TextView icon;
		TextView title;
		TextView subtitle;
		TextView badge;
	}
}
