/*
 * Fills a list of comment rows, reusing row views through a holder kept in each view's tag. For
 * each position, getView binds the comment's text, author name, relative time and author picture,
 * then wires the taps. Tapping the name opens the author's profile, and tapping the picture opens
 * it full screen. A remove button is shown only to the comment's author or to staff, and it hands
 * the comment to the listener given at construction. The signed-in user is read once in the
 * constructor, so permission checks use that same user for the adapter's whole lifetime.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.TimeHelper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CommentAdapter extends BaseAdapter
{
	private LayoutInflater inflater = null;
	private Activity activity;
	/**
	 * getCount treats a null list as zero rows, so no row is requested while the list is null.
	 */
	public List<Comment> data;
	private GlobalContents globalContents;
	private CommentActionListener listener;
	/**
	 * Signed-in user captured once at construction; each comment's author id is compared with it
	 * to decide whether the remove button shows.
	 */
	private Person user;

    /**
     * Implemented by the owner of the list to carry out the deletion; the adapter only reports
     * which comment was chosen.
     */
    public interface CommentActionListener
    {
        void deleteComment(Comment comment);
    }

	public CommentAdapter(Activity _activity, List<Comment> _data, CommentActionListener listener)
	{
		activity = _activity;
		data = _data;
		this.listener = listener;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		user = GlobalContents.getGlobalContents(
				activity).getAuthenticatedUser();
		globalContents = GlobalContents.getGlobalContents(activity);
	}

	public int getCount()
	{
		return data == null ? 0 : data.size();
	}

	public View getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		// Row ids are simply positions, so an id changes when comments before it are inserted or
		// removed.
		return position;
	}

    /**
     * Holder contendo os componentes visuais do item da lista
     */
    public static class ViewHolder
    {

		public TextView commentPersonName;
		public TextView commentTime;
		public TextView commentText;
        public ImageView personImage;
        /**
         * Comment currently bound to the row; the touch and photo listeners read it when they
         * fire, so they act on whatever comment the row shows at that moment.
         */
        public Comment comment;
    }

	public View getView(int position, View convertView, ViewGroup parent)
	{
        final ViewHolder holder;

        /**
         * Infla um layout no objeto convertView e
         * obtém-se a referência aos componentes
         */
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_comment, null);
            holder = new ViewHolder();
			holder.commentPersonName = (TextView) convertView.findViewById(R.id.commentMemberName);
			holder.commentTime = (TextView) convertView.findViewById(R.id.commentTime);
			holder.commentText = (TextView) convertView.findViewById(R.id.commentText);
            holder.personImage = (ImageView) convertView.findViewById(R.id.personImage);
		}
        else
        {
            // Reused views carry the holder stored by setTag at the end of an earlier call;
            // without that setTag this cast would yield null.
            holder = (ViewHolder) convertView.getTag();
        }

        /**
         * Define listeners
         */

        holder.comment = data.get(position);
        holder.commentText.setText(holder.comment.getText());
        holder.commentPersonName.setText(holder.comment.getPersonName());
        // Opens the author's profile when the finger is lifted; every other touch action returns
        // false and is left unhandled.
        holder.commentPersonName.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean status = false;

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    Intent intent = new Intent(activity, PersonActivity.class);
                    intent.putExtra("personID", holder.comment.getPersonID());
                    activity.startActivity(intent);
                    status = true;
                }

                return status;
            }
        });

		Calendar c = new GregorianCalendar();
		// The comment date is held in seconds, so it is scaled to milliseconds, for example 1,700
		// seconds becomes 1,700,000 ms.
		c.setTime(new Timestamp(holder.comment.getDate()*1000L));
		c.setTimeZone(TimeZone.getDefault());
		// Seconds are cleared before the relative time text is built, so that text is computed
		// from the whole minute.
		c.set(Calendar.SECOND, 0);
		holder.commentTime.setText(TimeHelper.fromNow(c.getTime(), activity));

        // Configura o botão de remoção do comentário caso o usuário tenha acesso
		if (holder.comment.getPersonID() == user.getPersonID() || user.isStaff(activity))
		{
            // Both branches set visibility because a recycled row may still have the state of the
            // comment it showed before.
            convertView.findViewById(R.id.removeLayout).setVisibility(View.VISIBLE);
            // The comment is stored on the button itself, and the click handler reads it back from
            // the tag rather than from the holder.
            convertView.findViewById(R.id.remove).setTag(holder.comment);
            convertView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                                                               @Override
                                                               public void onClick(View v) {
                                                                   listener.deleteComment((Comment)v.getTag());
                                                               }
                                                           }
            );
		}
        else
        {
            convertView.findViewById(R.id.removeLayout).setVisibility(View.GONE);
        }

        /**
         * Define foto do usuário
         */
        // Seta a imagem de iniciais
        holder.personImage.setImageBitmap(InitialsDrawer.draw(activity, holder.comment.getPersonName()));

        // Caso o usuário tenha foto, a carrega
        if (!holder.comment.getPersonImage().equals(""))
        {
            // Initials were set just above as a placeholder, so a reused row stops showing the
            // previous author's photo while this one loads.
            globalContents.getImageLoader(holder.comment.getPersonImage(), holder.personImage);

            holder.personImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	Intent intent = new Intent(activity, FullScreenSinglePhotoActivity.class);
    				intent.putExtra("photoUrl", holder.comment.getPersonImage());
    				intent.putExtra("display",  true);
    				activity.startActivity(intent);
                }
            });
        }
        else
        {
            // Clearing the listener keeps a reused row from opening the previous author's photo
            // when this author has none.
            holder.personImage.setOnClickListener(null);
        }

        /**
         * Envia a View para a ListView
         */
        convertView.setTag(holder);

		return convertView;
	}
}
