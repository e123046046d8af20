/*
 * Renders one row per question in a list. Each row shows the asker's picture and name, how long
 * ago the question was posted, its text, its vote count and whether it still awaits approval.
 * Tapping the picture opens the photo full screen, and tapping the name opens the asker's profile.
 * Only the signed-in user's own questions get an options menu, whose remove entry starts a Remove
 * request. Questions the user has not yet upvoted show an upvote button that starts an UpVote
 * request. Both requests come from QuestionerBaseAdapter, which also holds the data list and the
 * shared fields set in the constructor.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.TimeHelper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class QuestionerAdapter extends QuestionerBaseAdapter {

    /**
     * The constructor fills the protected fields of the base class. The refresh layout shows the
     * spinner during vote and remove requests, and `user` decides which rows get the options menu.
     */
    public QuestionerAdapter(Activity c, SwipeRefreshLayout l){
        super();
        activity = c;
        mSwipeRefreshLayout = l;
        globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        View row = contentView;

        ViewHolder holder;

        // Child views are looked up only for a newly inflated row. Recycled rows reuse the holder
        // kept in their tag.
        if(row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.adapter_questioner, parent, false);
            holder = new ViewHolder();
            holder.personQuestion = (TextView) row.findViewById(R.id.personQuestion);
            holder.questionTime = (TextView) row.findViewById(R.id.questionTime);
            holder.personImage = (ImageView) row.findViewById(R.id.personImage);
            holder.personName = (TextView) row.findViewById(R.id.personName);
            holder.votes = (TextView) row.findViewById(R.id.votes);
            holder.voteUp = (TextView) row.findViewById(R.id.voteUp);
            holder.waitingForApproval = row.findViewById(R.id.waitingForApproval);
            holder.likeLayout = row.findViewById(R.id.likeLayout);
            holder.buttonOptions = row.findViewById(R.id.buttonOptions);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final Question question = dataSet.get(position);
        // The question date is in seconds; multiplying by 1000L gives milliseconds in long
        // arithmetic. Seconds are then zeroed in UTC. For example, a date of 90 gives 90000 ms,
        // which is 00:01:30 UTC, trimmed to 00:01:00.
        Calendar timestamp = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        timestamp.setTime(new Timestamp(question.getDate() * 1000L));
        timestamp.set(Calendar.SECOND, 0);
        // Initials are drawn first, so a row without a photo, or a recycled row still loading one,
        // never shows another person's picture.
        holder.personImage.setImageBitmap(
                InitialsDrawer.draw(activity, question.getPersonName()));
        // The photo and its click-to-enlarge handler are set only when an image URL exists. A
        // recycled row without one has its earlier listener cleared.
        if(!question.getPersonImage().equals("")){
            globalContents.getImageLoader(question.getPersonImage(), holder.personImage);
            holder.personImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", question.getPersonImage());
                    intent.putExtra("display", true);
                    activity.startActivity(intent);
                }
            });
        } else {
            holder.personImage.setOnClickListener(null);
        }
        holder.personName.setText(question.getPersonName());
        // Only ACTION_UP opens the profile and consumes the event. Every other action returns
        // false.
        holder.personName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e){
                boolean consume = false;
                switch(e.getAction()){
                    case MotionEvent.ACTION_UP:
                        consume = true;
                        Intent intent = new Intent(activity, PersonActivity.class);
                        // `getPersonID` must hold a decimal integer string, or `parseInt` throws.
                        // The same holds for the comparison with the user's ID below.
                        intent.putExtra("personID", Integer.parseInt(question.getPersonID()));
                        activity.startActivity(intent);
                        break;
                }
                return consume;
            }
        });
        holder.questionTime.setText(
                TimeHelper.fromNow(timestamp.getTime(), activity));
        holder.personQuestion.setText(question.getText());
        holder.votes.setText(String.format(
                activity.getString(R.string.votes), question.getVotes()));
        // The question is kept on the holder so code outside this method can find which question a
        // row shows.
        holder.object = question;
        // Only "1" hides the pending-approval badge. Any other value shows it.
        if(question.getApproved().equals("1"))
            holder.waitingForApproval.setVisibility(View.GONE);
        else
            holder.waitingForApproval.setVisibility(View.VISIBLE);
        row.setTag(holder);

        // The holder is copied into a final local so the anonymous click listener can reach its
        // options button.
        final ViewHolder optionsHolder = holder;

        // The options button is shown only when the asker is the signed-in user. Other rows hide
        // it, so any listener left from an earlier binding cannot be reached.
        if(Integer.parseInt(question.getPersonID()) == user.getPersonID()){
            holder.likeLayout.setVisibility(View.VISIBLE);
            holder.buttonOptions.setVisibility(View.VISIBLE);

            holder.buttonOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, optionsHolder.buttonOptions);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_post, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Only the remove item triggers an action, but every click on the menu
                            // is reported as handled.
                            switch (item.getItemId()) {
                                case R.id.action_remove: {
                                    new Remove(question);
                                    break;
                                }
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }else{
            holder.likeLayout.setVisibility(View.VISIBLE);
            holder.buttonOptions.setVisibility(View.GONE);
        }

        // An upvoted question hides the button instead of clearing its listener. A row that shows
        // the button always gets a fresh tag and listener here.
        if(question.getUpvoted().equals("1")){
            holder.voteUp.setVisibility(View.GONE);
        }else{
            holder.voteUp.setVisibility(View.VISIBLE);
            // The click handler reads the question from the tag, so a recycled row votes for the
            // question currently bound to it.
            holder.voteUp.setTag(question);
            holder.voteUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new UpVote((Question) v.getTag());
                }
            });
        }

        return row;
    }

    public static class ViewHolder {
        public Question object;
        public TextView personQuestion;
        public TextView questionTime;
        public ImageView personImage;
        public TextView personName;
        public TextView votes;
        public TextView voteUp;
        public View waitingForApproval;
        public View likeLayout;
        public View buttonOptions;
    }
}
