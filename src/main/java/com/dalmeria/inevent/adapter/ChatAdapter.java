/*
 * Adapts a list of Chat messages to a ListView, drawing each row either as the signed-in user's
 * own message or as another person's message with their picture. Every data change also scrolls
 * the list to its last row. Each row shows a spinner while its message is still sending. It also
 * shows a compact age label such as "05m" or "02d", computed from the message's timestamp in
 * seconds.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class ChatAdapter extends BaseAdapter {

	private Activity activity;
	private List<Chat> dataList;
	private ListView listView;

	/**
	 * Read once in the constructor; getView picks a row's side by comparing each sender ID with
	 * this person's ID.
	 */
	private Person me;
	private GlobalContents globalContents;
	
	public ChatAdapter(Activity activity, ListView listView) {
		this.activity = activity;
		dataList = new ArrayList<Chat>();
		this.listView = listView;
		globalContents = GlobalContents.getGlobalContents(activity);
		me = globalContents.getAuthenticatedUser();
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Runs after every add, remove or replace, so the newest message stays in view.
		listView.setSelection(getCount() - 1);
	}
	public void addToDataList(Chat data) {
		dataList.add(data);
		notifyDataSetChanged();
	}
	public void removeFromDataList(Chat data) {
		dataList.remove(data);
		notifyDataSetChanged();
	}
	public void setDataList(List<Chat> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		// A new row view keeps its looked-up views in a ViewHolder set as its tag; recycled rows
		// fetch that holder back instead of searching again.
		if ( convertView == null ) {

			convertView = activity.getLayoutInflater().inflate(R.layout.adapter_chat, null);

			viewHolder = new ViewHolder();
			viewHolder.friendLayout = convertView.findViewById(R.id.friendLayout);
			viewHolder.meLayout = convertView.findViewById(R.id.meLayout);
			viewHolder.friendPicture = (ImageView)convertView.findViewById(R.id.friendPicture);
			viewHolder.friendText = (TextView)convertView.findViewById(R.id.friendText);
			viewHolder.meText = (TextView)convertView.findViewById(R.id.meText);
			viewHolder.friendDate = (TextView)convertView.findViewById(R.id.friendDate);
			viewHolder.meDate = (TextView)convertView.findViewById(R.id.meDate);
			viewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();

		}

		// pega todos os dados/respostas
		Chat data = dataList.get(position);

		// exibe ou não a progress
		if ( data.isSending() ) {
			viewHolder.progressBar.setVisibility(View.VISIBLE);
		} else {
			viewHolder.progressBar.setVisibility(View.GONE);
		}

		// preenche a data
		String date = "";

		// pega o tempo do comentário
		try {
			Calendar datePost = new GregorianCalendar();
			// getDate is scaled from seconds to milliseconds.
			datePost.setTime(new Timestamp((long)data.getDate() * 1000L));
			datePost.setTimeZone(TimeZone.getTimeZone("UTC"));

			// pega o tempo atual
			Calendar dateNow = new GregorianCalendar();
			dateNow.setTimeZone(TimeZone.getTimeZone("UTC"));

			// faz a subtração de um tempo com o outro
			long duration  = dateNow.getTimeInMillis() - datePost.getTimeInMillis();

			// pega os valores para exibição
			long diffInSeconds = duration / 1000;
			// Splits the age into days, hours, minutes and seconds, each one the remainder after
			// the next larger unit. For example, 9,000,000 ms is 9,000 s, which gives 2 h 30 m 0
			// s.
			long diffInMinutes = diffInSeconds / 60; diffInSeconds = diffInSeconds - (diffInMinutes * 60);
			long diffInHours = diffInMinutes / 60; diffInMinutes = diffInMinutes - (diffInHours * 60);
			long diffInDays = diffInHours / 24; diffInHours = diffInHours - (diffInDays * 24);

            // arredondamento
            if ( diffInMinutes + 1 == 60 ) {
                diffInMinutes = 0;
                diffInHours += 1;
            }
            if ( diffInHours + 1 == 24 ) {
                diffInHours = 0;
                diffInDays += 1;
            }

			// Only the largest non-zero unit is shown, zero-padded to two digits. With no whole
			// minute and a positive age the seconds are shown, e.g. "45s", and a zero or negative
			// age gives an empty label.
			if ( diffInDays > 0  ) {
                date = String.format("%02dd", diffInDays);
			} else if ( diffInHours > 0 ) {
                date = String.format("%02dh", diffInHours);
			} else if ( diffInMinutes > 0 ) {
                date = String.format("%02dm", diffInMinutes);
			} else if ( duration > 0 ) {
				date = String.format("%02ds", diffInSeconds);
			} else {
				date = "";
			}

		} catch (Exception e) {}

		// exibe ou esconde os layouts corretos
		if ( data.getSenderID() == me.getPersonID() ) {

			viewHolder.friendLayout.setVisibility(View.GONE);
			viewHolder.meLayout.setVisibility(View.VISIBLE);
			viewHolder.meText.setText(data.getMessage());
			viewHolder.meDate.setText(date);
			// An empty label hides the date view rather than leaving blank space.
			if ( date.equals("") ) {
				viewHolder.meDate.setVisibility(View.GONE);
			} else {
				viewHolder.meDate.setVisibility(View.VISIBLE);
			}

		} else {

			viewHolder.friendLayout.setVisibility(View.VISIBLE);
			viewHolder.meLayout.setVisibility(View.GONE);

			// imagens
			if ( !data.getSender().getImage().equals("") ) {
				globalContents.getImageLoader(data.getSender().getImage(), viewHolder.friendPicture);
			} else {
				viewHolder.friendPicture.setImageResource(R.drawable.default_picture);
			}

			// dados
			viewHolder.friendText.setText(data.getMessage());
			viewHolder.friendDate.setText(date);
			if ( date.equals("") ) {
				viewHolder.friendDate.setVisibility(View.GONE);
			} else {
				viewHolder.friendDate.setVisibility(View.VISIBLE);
			}

		}
		return convertView;
	}

	public class ViewHolder {

		public View friendLayout;
		public ImageView friendPicture;
		public TextView friendText;
		public TextView friendDate;

		public View meLayout;
		public TextView meText;
		public TextView meDate;

		public ProgressBar progressBar;
		
	}

}
