/*
 * Lists people for check-in in a RecyclerView, binding each Person's picture, name, headline and
 * check-in status into a ViewHolder. Each holder routes clicks to a
 * CheckInAdapter.OnClickListener, passing the holder's adapter position. A tap on the status
 * bullet becomes onCheckInClick, and a tap elsewhere on the row becomes onItemClick. Holders
 * receive the listener when they are created, so it has to be set before the list first lays out
 * its rows.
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
import com.dalmeria.inevent.helper.InitialsDrawer;

public class CheckInAdapter extends BaseRecyclerAdapter<Person, CheckInAdapter.ViewHolder> {

	/**
	 * This field hides the base class's onClickListener; only this one, of the adapter's own
	 * listener type, is passed to the view holders.
	 */
	private OnClickListener onClickListener;
	private GlobalContents globalContents;

	public CheckInAdapter(Activity activity) {
		globalContents = GlobalContents.getGlobalContents(activity);
	}

	@Override
	public CheckInAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View convertView = LayoutInflater.from(parent.getContext())
		.inflate(R.layout.adapter_check_in, parent, false);
		// The new holder keeps the listener in effect now; a later setOnClickListener does not
		// reach holders that already exist.
		return new CheckInAdapter.ViewHolder(convertView, onClickListener);
	}

	@Override
	public void onBindViewHolder(CheckInAdapter.ViewHolder viewHolder, int position) {
		Person data = dataList.get(position);

		viewHolder.data = data;

		// imagens
		viewHolder.personPicture.setImageResource(R.drawable.default_picture);
		// The initials image replaces the default picture at once, and when a path is set the
		// loader below may then replace it with the person's own image.
		viewHolder.personPicture.setImageBitmap(InitialsDrawer.draw(viewHolder.getContext(), data.getName()));
		if ( !data.getImage().equals("") ) {
			globalContents.getImageLoader(data.getImage(), viewHolder.personPicture);
		}

		// configura os outros dados
		viewHolder.personName.setText(data.getName());
		viewHolder.personHeadline.setText(data.getHeadline());
		// An empty headline is hidden and any other is made visible again, since a recycled holder
		// keeps the state of the last person bound to it.
		if ( data.getHeadline().equals("") ) {
			viewHolder.personHeadline.setVisibility(View.GONE);
		} else {
			viewHolder.personHeadline.setVisibility(View.VISIBLE);
		}

		// status do check-in
		if (data.isPresent()) {
			viewHolder.bullet.setBackgroundResource(R.drawable.button_checkin_filled);
			viewHolder.bullet.setText(R.string.md_check);
			viewHolder.status.setText(R.string.text_status_check_in_confirmed);
		} else {
			viewHolder.bullet.setBackgroundResource(R.drawable.button_checkin);
			viewHolder.bullet.setText("");
			viewHolder.status.setText(R.string.text_status_check_in);
		}

	}
	
	/**
	 * Seta/retorna o listener de cliques
	 */
	public OnClickListener getOnClickListener() {
		return onClickListener;
	}
	public void setOnClickListener(CheckInAdapter.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Matches by person ID, so a different Person object for the same person still counts as being
	 * in the list.
	 */
	public boolean hasItem( Person person ) {
		for ( Person p : dataList ) {
			if ( p.getPersonID() == person.getPersonID() ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Representa uma pessoa da lista de check-in
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		/**
		 * Tag set on the bullet view so onClick can tell a check-in tap from a row tap.
		 */
		private final String CLICK_CHECK_IN = "clickCheckIn";

		// referências das views
		public ImageView personPicture;
		public TextView personName;
		public TextView personHeadline;
		public TextView bullet;
		public TextView status;

		private View rootView;
		private CheckInAdapter.OnClickListener onClickListener;
		public Person data;

		public ViewHolder( View rootView, CheckInAdapter.OnClickListener onClickListener ) {
			super(rootView);

			// configura o root view
			this.rootView = rootView;

			// configura os clique
			rootView.setOnClickListener(this);
			this.onClickListener = onClickListener;

			// guarda as referências das views
			personPicture = (ImageView) rootView.findViewById(R.id.personPicture);
			personName = (TextView) rootView.findViewById(R.id.personName);
			personHeadline = (TextView) rootView.findViewById(R.id.personHeadline);
			bullet = (TextView) rootView.findViewById(R.id.bullet);
			status = (TextView) rootView.findViewById(R.id.status);

			// coloca as tags nas views
			bullet.setTag(CLICK_CHECK_IN);

			// eventos
			bullet.setOnClickListener(this);
		}

		/**
		 * Clique do layout
		 * @param v view que foi clicada
		 */
		@Override
		public void onClick(View v) {

			// confere se o onClickListener está setado e se a tag existe
			if ( onClickListener != null && v.getTag() != null ) {

				// confere se foi clicado no check_in
				if ( v.getTag().equals(CLICK_CHECK_IN) ) {
					// getAdapterPosition gives the row's position at the moment of the click, not
					// the one it had when bound.
					onClickListener.onCheckInClick(v, this, getAdapterPosition());
				}

			} else if ( onClickListener != null ) {

				// Reached when the clicked view has no tag, as with the row itself, which this
				// class never tags.
				onClickListener.onItemClick(v, this, getAdapterPosition());

			}

		}

		/**
		 * Retorna o contexto da view
         */
		public Context getContext() {
			return rootView.getContext();
		}

	}

	/*
	 * EVENTOS
	 */
	public interface OnClickListener{
		void onCheckInClick(View v, CheckInAdapter.ViewHolder viewHolder, int position);
		void onItemClick(View v, CheckInAdapter.ViewHolder viewHolder, int position);
	}
	
}
