/*
 * Binds a list of PersonChat entries to the rows of a RecyclerView, one row per conversation. Each
 * row shows the other person's picture or initials, their name, the last message and its time,
 * plus markers for sent, unread and favorite. Rows are inflated in onCreateViewHolder with the
 * click listener held by the base adapter, and onBindViewHolder fills them from the base adapter's
 * dataList by position. The authenticated user is read once in the constructor and compared with
 * each last message's sender to choose the sent and unread markers.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * NetworkingChatAdapter
 */

public class NetworkingChatAdapter extends NetworkingBaseAdapter<PersonChat, NetworkingChatAdapter.ViewHolder> {

	private GlobalContents globalContents;
	private Person user;

	public NetworkingChatAdapter(Activity activity) {
		this.globalContents = GlobalContents.getGlobalContents(activity);
		// The signed-in person is captured here once and reused by every bind to decide which last
		// messages count as sent.
		this.user = this.globalContents.getAuthenticatedUser();
	}

	@Override
	public NetworkingChatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View chatView = inflater.inflate(R.layout.adapter_networking_chat, parent, false);
		return new ViewHolder(chatView, onClickListener);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		PersonChat data = dataList.get(position);
		viewHolder.data = data;
		// Initials are drawn on every bind so a recycled row starts from this person's initials
		// rather than the earlier picture; a non-empty image address is then handed to the loader
		// for the same view.
		viewHolder.personPicture.setImageBitmap(InitialsDrawer.draw(viewHolder.getContext(), data.getPerson().getName()));
		if (!data.getPerson().getImage().equals(""))
			globalContents.getImageLoader(data.getPerson().getImage(), viewHolder.personPicture);
		viewHolder.personName.setText(data.getPerson().getName());
		viewHolder.chatMessage.setText(data.getLastChat().getMessage());

		// Format time
		Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// The date is scaled by 1000 from seconds to milliseconds, and the cast comes before the
		// multiply so the product is a long, e.g. 3600 becomes 3,600,000 ms.
		date.setTime(new Timestamp((long) data.getLastChat().getDate() * 1000));
		// The formatter keeps its own default time zone, so the HH:mm text follows the device
		// zone, not the UTC set on the calendar; 3,600,000 ms prints 01:00 only on a device set to
		// UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		viewHolder.chatTime.setText(sdf.format(date.getTime()));

		// A last message counts as sent when its sender ID equals the signed-in user's ID.
		boolean sent = (user.getPersonID() == data.getLastChat().getSenderID());
		if (sent)
			viewHolder.chatSent.setVisibility(View.VISIBLE);
		else
			viewHolder.chatSent.setVisibility(View.GONE);
		// The unread dot shows only for a received message not yet viewed; each marker is set both
		// visible and gone because rows are recycled.
		if (data.getLastChat().isViewed() || sent) {
			viewHolder.newMessage.setVisibility(View.GONE);
		} else {
			viewHolder.newMessage.setVisibility(View.VISIBLE);
		}
		if (data.getPerson().isFavorite()) {
			viewHolder.iconFavorite.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iconFavorite.setVisibility(View.GONE);
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public PersonChat data;
		public View rootView;
		private OnClickListener<ViewHolder> onClickListener;
		public ImageView personPicture;
		public TextView personName;
		public TextView chatTime;
		public TextView chatMessage;
		public TextView chatSent;
		public View newMessage;
		public ImageView iconFavorite;

		/**
		 * Looks up each child view once and makes the whole row the click target; when the
		 * listener is null, clicks do nothing.
		 */
		public ViewHolder(View rootView, OnClickListener<ViewHolder> onClickListener) {
			super(rootView);
			this.rootView = rootView;
			rootView.setOnClickListener(this);
			this.onClickListener = onClickListener;
			this.personPicture = (ImageView) rootView.findViewById(R.id.personPicture);
			this.personName = (TextView) rootView.findViewById(R.id.personName);
			this.chatTime = (TextView) rootView.findViewById(R.id.chatTime);
			this.chatMessage = (TextView) rootView.findViewById(R.id.chatMessage);
			this.chatSent = (TextView) rootView.findViewById(R.id.chatSent);
			this.newMessage = rootView.findViewById(R.id.newMessage);
			this.iconFavorite = (ImageView) rootView.findViewById(R.id.iconFavorite);
		}

		@Override
		public void onClick(View view) {
			if (onClickListener != null)
				onClickListener.onItemClick(view, this);
		}

		public Context getContext() {
			return rootView.getContext();
		}
	}

}
