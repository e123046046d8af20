/*
 * Turns a list of quiz options into result rows. setItems stores the list and sums the votes once,
 * and getView derives each row's rounded percentage from that sum, showing it both in the count
 * text and on the progress bar.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Quiz;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of one quiz: each option with its vote count and its share of all votes.
 */
public class QuizResultAdapter extends BaseAdapter {
    private Activity activity;
    private List<Quiz.Option> items = new ArrayList<>();
    // Sum of every option's count, kept with the items for the shares.
    private int totalVotes = 0;

    public QuizResultAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the rows.
     */
    public void setItems(List<Quiz.Option> items) {
        // The list is kept by reference and the total is computed only here, so changes made to
        // the list afterwards leave the shares stale; a null list throws in the loop.
        this.items = items;
        totalVotes = 0;
        for (Quiz.Option option : this.items) {
            totalVotes += option.count;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Quiz.Option getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // optionID serves as the row ID, so an ID stays with its option when the order changes.
        return items.get(position).optionID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_quiz_result, parent, false);

            holder = new ViewHolder();
            holder.optionText = (TextView) convertView.findViewById(R.id.optionText);
            holder.optionCount = (TextView) convertView.findViewById(R.id.optionCount);
            holder.optionShare = (ProgressBar) convertView.findViewById(R.id.optionShare);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Float math keeps the fraction before rounding: counts 1 and 2 give a total of 3, 100/3 =
        // 33.33 rounds to 33 and 200/3 = 66.67 rounds to 67. Rounded shares need not sum to 100:
        // three options with 1 vote each give 33 apiece.
        Quiz.Option option = items.get(position);
        // With no votes at all every share is 0.
        int percent = totalVotes == 0 ? 0 : Math.round(option.count * 100f / totalVotes);

        holder.optionText.setText(option.text);
        // The format string takes the count first and the percent second.
        holder.optionCount.setText(String.format(activity.getString(R.string.quiz_result_count), option.count, percent));
        // The bar shows the same rounded percent as the text.
        holder.optionShare.setProgress(percent);

        return convertView;
    }

    public static class ViewHolder {
        public TextView optionText;
        public TextView optionCount;
        public ProgressBar optionShare;
    }
}
