/*
 * Shows a list of Person entries in a RecyclerView as favorite rows, each with a picture or
 * initials, a name, an optional headline, up to two tags on grey chips and a favorite action. The
 * adapter defines its own two-method click interface and listener field, set through
 * setOnClickListener, and each ViewHolder copies that listener when it is created. Row clicks go
 * to onItemClick and clicks on the favorite action go to onStarClick, told apart by a view tag.
 * Rows are filled from the base adapter's dataList by position.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.util.List;

/**
 * NetworkingFavoriteAdapter
 */

public class NetworkingFavoriteAdapter extends NetworkingBaseAdapter<Person, NetworkingFavoriteAdapter.ViewHolder> {

	private GlobalContents globalContents;
	private Person user;
    private Event event;
	/**
	 * This field is the one handed to new holders in onCreateViewHolder; holders made before
	 * setOnClickListener keep whatever listener was set at their creation, possibly null.
	 */
	private OnClickListener<ViewHolder> onClickListener;

	public void setOnClickListener(OnClickListener<ViewHolder> onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Adds onStarClick beside onItemClick so the favorite action on a row can be handled apart
	 * from a click on the row itself.
	 */
	public interface OnClickListener<T extends RecyclerView.ViewHolder> {
		void onItemClick(View view, T viewHolder);
        void onStarClick(View view, T viewHolder);
	}

	public NetworkingFavoriteAdapter(Activity activity) {
		this.globalContents = GlobalContents.getGlobalContents(activity);
		this.user = this.globalContents.getAuthenticatedUser();
        this.event = this.globalContents.getCurrentEvent();
	}

	@Override
	public NetworkingFavoriteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View majorFavoriteView = inflater.inflate(R.layout.adapter_networking_favorite, parent, false);
		return new ViewHolder(majorFavoriteView, onClickListener);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		Person data = dataList.get(position);
		viewHolder.data = data;
		viewHolder.personPicture.setImageBitmap(InitialsDrawer.draw(viewHolder.getContext(), data.getName()));
		// Initials act as the placeholder, and a non-empty image address is then loaded into the
		// same view.
		if (!data.getImage().equals(""))
			globalContents.getImageLoader(data.getImage(), viewHolder.personPicture);
		viewHolder.personName.setText(data.getName());
		viewHolder.personHeadline.setText(data.getHeadline());
		// An empty headline is hidden so the line takes no space; it is shown again otherwise,
		// since rows are reused.
		if (data.getHeadline().equals(""))
			viewHolder.personHeadline.setVisibility(View.GONE);
		else
			viewHolder.personHeadline.setVisibility(View.VISIBLE);
		List<Tag> tags = data.getTags();
		// Only the first two tags are shown, and a missing tag hides its chip; with one tag, chip
		// 1 shows and chip 2 is hidden.
		if (tags.size() > 0) {
			viewHolder.personTag1.setText(tags.get(0).getName());
			viewHolder.personTag1.setVisibility(View.VISIBLE);
			// mutate() gives this row its own background state, so setting the grey fill does not
			// change the drawable shared with other rows.
			GradientDrawable background1 = (GradientDrawable)viewHolder.personTag1.getBackground().mutate();
			background1.setColor(Color.parseColor("#e5e5e5"));
		} else {
			viewHolder.personTag1.setVisibility(View.GONE);
		}

		if (tags.size() > 1) {
			viewHolder.personTag2.setText(tags.get(1).getName());
			viewHolder.personTag2.setVisibility(View.VISIBLE);
			GradientDrawable background2 = (GradientDrawable)viewHolder.personTag2.getBackground().mutate();
			background2.setColor(Color.parseColor("#e5e5e5"));
		} else {
			viewHolder.personTag2.setVisibility(View.GONE);
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public Person data;
		public View view;
		private OnClickListener<ViewHolder> onClickListener;
		public ImageView personPicture;
		public TextView personName;
		public TextView personHeadline;
		public TextView personTag1;
		public TextView personTag2;
        public TextView favoriteAction;

		public ViewHolder(View rootView, OnClickListener<ViewHolder> onClickListener) {
			super(rootView);
			rootView.setOnClickListener(this);
			this.view = rootView;
			this.onClickListener = onClickListener;
			this.personPicture = (ImageView) rootView.findViewById(R.id.personPicture);
			this.personName = (TextView) rootView.findViewById(R.id.personName);
			this.personHeadline = (TextView) rootView.findViewById(R.id.personHeadline);
			this.personTag1 = (TextView) rootView.findViewById(R.id.personTag1);
			this.personTag2 = (TextView) rootView.findViewById(R.id.personTag2);
            this.favoriteAction = (TextView) rootView.findViewById(R.id.favoriteAction);
            // The tag marks this view so the shared onClick can send its clicks to onStarClick
            // instead of onItemClick.
            this.favoriteAction.setTag("favorite");
            this.favoriteAction.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
            // The root row gets no tag here, so its clicks fall through to onItemClick; in either
            // branch nothing happens when no listener was given.
            if (view.getTag() != null && view.getTag().equals("favorite")) {
                if (onClickListener != null)
                    onClickListener.onStarClick(view, this);
            } else {
                if (onClickListener != null)
                    onClickListener.onItemClick(view, this);
            }
		}

		public Context getContext() {
			return view.getContext();
		}
	}

}
