/*
 * Binds each question in the staff moderation list to a recycled row, showing the asker's initials
 * or photo, name, text, relative time and vote count. Approved questions (approved equal to "1")
 * show the like area and an options menu offering removal; all others show the ignore and approve
 * buttons. Ignoring records the question ID in ignoredQuestions and drops the question from the
 * current list at once. setDataSet filters those IDs out of every later list, so an ignored
 * question stays hidden across refreshes.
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
import android.widget.Button;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class QuestionerStaffAdapter extends QuestionerBaseAdapter {

	/**
	 * Fills inherited fields; the user is read only here, so it stays whoever was authenticated
	 * when the adapter was built.
	 */
	public QuestionerStaffAdapter(Activity activity, SwipeRefreshLayout refreshLayout) {
        super();
		this.activity = activity;
        this.mSwipeRefreshLayout = refreshLayout;
		globalContents = GlobalContents.getGlobalContents(this.activity);
		user = globalContents.getAuthenticatedUser();
	}
	
	/**
	 * Holds the row's subviews in the row tag, so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView personName;
		public TextView personQuestion;
		public ImageView personImage;
		public TextView questionTime;
		public TextView votes;
		public TextView voteUp;
		public Button buttonIgnore;
		public Button buttonApprove;
		public View layoutActions;
		public View layoutLike;
		public View buttonOptions;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.adapter_questioner_staff, null);
			viewHolder = new ViewHolder();
			viewHolder.personName = (TextView) convertView.findViewById(R.id.personName);
			viewHolder.personQuestion = (TextView) convertView.findViewById(R.id.personQuestion);
			viewHolder.personImage = (ImageView) convertView.findViewById(R.id.personImage);
			viewHolder.questionTime = (TextView) convertView.findViewById(R.id.questionTime);
			viewHolder.votes = (TextView) convertView.findViewById(R.id.votes);
			viewHolder.voteUp = (TextView) convertView.findViewById(R.id.voteUp);
			viewHolder.buttonIgnore = (Button) convertView.findViewById(R.id.buttonIgnore);
			viewHolder.buttonApprove = (Button) convertView.findViewById(R.id.buttonApprove);
			viewHolder.layoutActions = convertView.findViewById(R.id.layoutActions);
			viewHolder.layoutLike = convertView.findViewById(R.id.layoutLike);
			viewHolder.buttonOptions = convertView.findViewById(R.id.buttonOptions);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Final copy so the anonymous listeners below can capture it.
		final ViewHolder holder = viewHolder;
		
		final Question question = this.dataSet.get(position);

		// Builds the post time in UTC from getDate, read as seconds since the epoch: 1,700,000,000
		// becomes 1,700,000,000,000 ms. The cast comes before the multiply, so the product is
		// computed in long. Seconds are then zeroed.
		Calendar completeTime = new GregorianCalendar(
				TimeZone.getTimeZone("UTC"));
		completeTime.setTime(new Timestamp((long) question.getDate() * 1000));
		completeTime.set(Calendar.SECOND, 0);

		/* Initial cropped image */
		viewHolder.personImage
				.setImageBitmap(InitialsDrawer.draw(activity, question.getPersonName()));

		/* Person Picture */
		if (!question.getPersonImage().equals("")) {
			// The initials bitmap set just above stays when there is no image URL; otherwise the
			// loader is given the same view.
			globalContents.getImageLoader(question.getPersonImage(), viewHolder.personImage);

			viewHolder.personImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent showProfile = new Intent(activity, FullScreenSinglePhotoActivity.class);
					showProfile.putExtra("photoUrl", question.getPersonImage());
					showProfile.putExtra("display", true);
					activity.startActivity(showProfile);
				}
			});
		} else {
			// Clears a listener that a recycled row may still carry from an earlier question with
			// a photo.
			viewHolder.personImage.setOnClickListener(null);
		}

		/* Person Name */
		viewHolder.personName.setText(question.getPersonName());
		// Opens the profile only on ACTION_UP and consumes it; other touch actions return false.
		// parseInt needs a numeric person ID string.
		viewHolder.personName.setOnTouchListener(new TextView.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				boolean out = false;
				if (m.getAction() == MotionEvent.ACTION_UP) {
					Intent showProfile = new Intent(activity, PersonActivity.class);
					showProfile.putExtra("personID", Integer.parseInt(question.getPersonID()));
					activity.startActivity(showProfile);
					out = true;
				}
				return out;
			}
		});

		/* Person Question */
		viewHolder.personQuestion.setText(question.getText().trim());

		/* Question Time */
		viewHolder.questionTime.setText(TimeHelper.fromNow(completeTime.getTime(), activity));

		/* Votes */
		viewHolder.votes.setText(String.format(activity.getString(R.string.votes), question.getVotes()));

		/* LAYOUT */
		if (question.getApproved().equals("1")) {
			viewHolder.layoutActions.setVisibility(View.GONE);
			viewHolder.layoutLike.setVisibility(View.VISIBLE);
			viewHolder.buttonOptions.setVisibility(View.VISIBLE);
            // The listener is set only for approved rows; pending rows hide the button instead.
            viewHolder.buttonOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, holder.buttonOptions);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_post, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            // Any menu item is reported as handled, but only action_remove acts,
                            // by constructing a Remove for this question.
                            switch(item.getItemId()) {
                                case R.id.action_remove:
                                    new Remove(question);
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
		} else {
			// Pending questions swap the like area and options button for the ignore and approve
			// buttons.
			viewHolder.layoutActions.setVisibility(View.VISIBLE);
			viewHolder.layoutLike.setVisibility(View.GONE);
			viewHolder.buttonOptions.setVisibility(View.GONE);
		}
        /* Action buttons buttonIgnore, buttonApprove */
        // Ignore
        viewHolder.buttonIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreQuestion(question.getQuestionID());
                // Removal uses the question bound to this row, so it holds even if the list has
                // shifted since getView ran.
                dataSet.remove(question);
                notifyDataSetChanged();
            }
        });

        // Approve
        viewHolder.buttonApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ApproveQuestion(question);
            }
        });

		/* Like */
		if (question.getUpvoted().equals("1")) {
			// An already upvoted question hides voteUp entirely.
			viewHolder.voteUp.setVisibility(View.GONE);
		} else {
			viewHolder.voteUp.setVisibility(View.VISIBLE);
			// The tag is rewritten on each bind, so the listener reads the question for the
			// current row even when the view was recycled.
			viewHolder.voteUp.setTag(question);
			viewHolder.voteUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new UpVote((Question)view.getTag());
				}
			});
		}
		return convertView;
	}

    @Override
    public void setDataSet(List<Question> dataSet) {
        // Keeps only questions whose IDs were never ignored, preserving their order; an empty
        // input yields an empty list.
        List<Question> filteredDataSet = new ArrayList<>();
        for (Question q: dataSet) {
            if (!ignoredQuestions.containsKey(q.getQuestionID())) {
                filteredDataSet.add(q);
            }
        }
        super.setDataSet(filteredDataSet);
    }

    /**
     * The containsKey check makes repeat ignores of the same ID no-ops.
     */
    private void ignoreQuestion(Integer question) {
        if (!ignoredQuestions.containsKey(question))
            ignoredQuestions.put(question, true);
    }
}
