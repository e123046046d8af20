/*
 * Shows quiz questions as rows whose controls depend on the viewer. Someone who has answered sees
 * their chosen option and a see-answers button. Staff who have not answered see the total response
 * count. Everyone else gets an answer button. Answering opens a dialog of the options and passes
 * the chosen optionID to the fragment's respondQuiz. Seeing answers stores the quiz through
 * setCurrentQuiz before starting the result activity, with nothing put in the intent.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.QuizResultActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizFragment;

import java.util.List;

public class QuizAdapter extends BaseAdapter {

	private QuizFragment fragment;
	private Activity activity;
	/**
	 * May be null; getCount then reports zero rows.
	 */
	public List<Quiz> data;
	private LayoutInflater inflater = null;

	// Constructor
	public QuizAdapter(QuizActivity quizActivity, List<Quiz> dataSet,
			QuizFragment quiz) {
		super();
		activity = quizActivity;
		data = dataSet;
		fragment = quiz;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return (data == null) ? 0 : data.size();
	}

	/**
	 * Always null; rows read quizzes from data directly.
	 */
	public View getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public static class ViewHolder {
		public TextView quizText;
		public TextView quizAnswer;
		public Button buttonAnswer;
		public Button buttonSeeAnswers;
		
		/**
		 * The quiz bound to this row, refreshed on every bind, so click listeners act on the
		 * current quiz after recycling.
		 */
		public Quiz quiz;
	}
	
	/**
	 * Sums each option's count, e.g. counts 3, 0 and 2 give 5; an empty option list gives 0.
	 */
	private int getTotalVotes(Quiz question) {
		int out = 0;
		
		for (Quiz.Option o: question.getOptionList()) {
			out += o.count;
		}
		
		return out;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new holder is stored in the row tag only after binding, further down.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_quiz,
					null);
			
			viewHolder = new ViewHolder();
			viewHolder.quizText = (TextView) convertView
					.findViewById(R.id.quizText);
			viewHolder.quizAnswer = (TextView) convertView
					.findViewById(R.id.quizAnswer);
			viewHolder.buttonAnswer = (Button) convertView
					.findViewById(R.id.buttonAnswer);
			viewHolder.buttonSeeAnswers = (Button) convertView
					.findViewById(R.id.buttonSeeAnswers);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ViewHolder finalHolder = viewHolder;
		finalHolder.quiz = data.get(position);
		finalHolder.quizText.setText(finalHolder.quiz.getText());
		if (finalHolder.quiz.hasAnswered()) {
			for (Quiz.Option o: finalHolder.quiz.getOptionList()) {
				// Finds the option matching the person's answer by optionID and stops at the first
				// match.
				if (o.optionID == finalHolder.quiz.getPersonAnswer()) {
					finalHolder.quizAnswer.setText(activity.getString(R.string.text_your_answer) + " " + o.text);
					break;
				}
			}
			finalHolder.quizAnswer.setVisibility(View.VISIBLE);
			finalHolder.buttonAnswer.setVisibility(View.GONE);
			finalHolder.buttonSeeAnswers.setVisibility(View.VISIBLE);
		} else if (fragment.globalContents.getAuthenticatedUser().isStaff(activity)) {
			int votes = getTotalVotes(finalHolder.quiz);
			// Picks singular or plural text: 1 gives "1 " plus xPersonAnswered, while 0 or 2 give
			// the xPeopleAnswered string.
			if (votes == 1) {
				finalHolder.quizAnswer.setText(votes + " " + activity.getString(R.string.xPersonAnswered));
			} else {
				finalHolder.quizAnswer.setText(votes + " " + activity.getString(R.string.xPeopleAnswered));
			}
			finalHolder.buttonAnswer.setVisibility(View.GONE);
			finalHolder.buttonSeeAnswers.setVisibility(View.VISIBLE);
		} else {
			finalHolder.quizAnswer.setVisibility(View.GONE);
			finalHolder.buttonAnswer.setVisibility(View.VISIBLE);
			finalHolder.buttonSeeAnswers.setVisibility(View.GONE);
		}
		
		convertView.setTag(finalHolder);
		// Listeners are reassigned each bind and read the quiz through finalHolder rather than a
		// captured position.
		finalHolder.buttonAnswer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				
			    builder.setTitle(finalHolder.quiz.getText());
			    
			    // Options are added in list order, which the selection handler relies on.
			    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
			    		activity,
			            android.R.layout.select_dialog_item);
			    for (Quiz.Option o: finalHolder.quiz.getOptionList()) {
			    	arrayAdapter.add(o.text);
			    }
	
			    // The cancel button has no listener, so it only dismisses the dialog.
			    builder.setNegativeButton(R.string.buttonCancel, null);
			    // AlertDialog actions
			    builder.setAdapter(arrayAdapter,
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	// The chosen option is found again by its position, which matches
			                	// the order the options were added to the dialog.
			                				                    
			                    // Respond the quiz
			                	int index = 0;
			                	for (Quiz.Option o: finalHolder.quiz.getOptionList()) {
			                		// which counts from zero, so which equal to 2 selects the
			                		// third option.
			                		if (index++ == which) {
			                			fragment.respondQuiz(finalHolder.quiz, o.optionID );
			                			break;
			                		}
			                	}
			                    dialog.dismiss();
			                }
			    });
			    
			    builder.show();
			}
		});
		
		finalHolder.buttonSeeAnswers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				fragment.globalContents.setCurrentQuiz(finalHolder.quiz);
				
				Intent quiz = new Intent(activity, QuizResultActivity.class);
				activity.startActivity(quiz);
				
				// Called after startActivity so the slide transition applies to the activity just
				// launched.
				GlobalContents.slideTransitionBegin(activity);
			}
		});
		
		return convertView;
	}
}
