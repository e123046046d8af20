/*
 * Renders a feedback form in a list, one row per question, and writes each answer back into that
 * question's Data.value string as the user edits it. getView inflates a row once and caches its
 * widgets in a ViewHolder. On every bind it shows only the widget for the question's TYPE and
 * rebinds listeners that close over the current Data. Values are kept as strings in type-specific
 * formats: free text, an integer count, "1"/"0" for yes/no, a JSON array of option IDs for
 * multiple choice, and a single option ID for single choice. Callers read the answers back through
 * getDataList.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackAdapter extends BaseAdapter {
    /**
     * Used to inflate rows and to build the nested option adapters.
     */
    private Activity activity;
    /**
     * Starts empty, so getCount is zero until setDataList is called.
     */
    private List<Data> dataList = new ArrayList<>();

    public FeedbackAdapter(Activity activity){
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if(convertView == null){
            // Inflation and widget lookup happen only for a new row; recycled rows reuse the
            // holder stored in the view's tag.
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_feedback, null);

            holder = new ViewHolder();
            holder.answerTitle = (TextView) convertView.findViewById(R.id.answerTitle);
            holder.answerText = (EditText) convertView.findViewById(R.id.answerText);
            holder.answerInteger = (RatingBar) convertView.findViewById(R.id.answerInteger);
            holder.answerBool = (RadioGroup) convertView.findViewById(R.id.answerBool);
            holder.answersOptions = (ListView) convertView.findViewById(R.id.answersOptions);

            // Asks for focus on the text field when the row is first created.
            holder.answerText.requestFocusFromTouch();

            // Forward text edits to the listener of the currently bound item
            holder.answerText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The watcher is attached once per row view, but its target changes on each
                    // bind through holder.onTextChangedListener; a null listener means the row is
                    // not a TEXT question, so edits are dropped.
                    if (holder.onTextChangedListener != null)
                        holder.onTextChangedListener.onChanged(s.toString());
                }
            });

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Data is final so the listeners created below can capture the question bound at this
        // position.
        final Data data = dataList.get(position);

        // Question title for all question types
        holder.answerTitle.setText(data.title);

        // Each case hides the other three answer widgets and detaches their listeners, so a
        // recycled row that last showed another type cannot write into this question's value.
        switch (data.type) {
            case TEXT:
                holder.answerText.setVisibility(View.VISIBLE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.GONE);

                holder.answerInteger.setOnRatingBarChangeListener(null);
                holder.answerBool.setOnCheckedChangeListener(null);

                // The listener is cleared before setText below, so the setText call itself does
                // not change data.value.
                holder.onTextChangedListener = null;

                // A stored "0" is shown as an empty field; any other value, including "", is shown
                // as it is.
                if (data.value.equals("0")){
                    holder.answerText.setText("");
                }
                else{
                    holder.answerText.setText(data.value);
                }

                // Installed only after the text is set, so only later edits update data.value.
                holder.onTextChangedListener = new OnTextChangedListener() {
                    @Override
                    public void onChanged(String text) {
                        data.value = text;
                    }
                };
                break;
            case INTEGER:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.VISIBLE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.GONE);


                // Detaching before setRating keeps the programmatic change from firing the
                // previous listener, which may still point at another question's Data.
                holder.answerInteger.setOnRatingBarChangeListener(null);
                // data.value must parse as a number here; for example "4" shows four stars.
                holder.answerInteger.setRating(Float.parseFloat(data.value));

                holder.answerBool.setOnCheckedChangeListener(null);
                holder.answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // Fractional ratings are truncated, so 3.5 stars is stored as "3".
                        data.value = String.valueOf((int) rating);
                    }
                });

                holder.onTextChangedListener = null;
                break;
            case BOOL:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.VISIBLE);
                holder.answersOptions.setVisibility(View.GONE);

                // Cleared before check() so selecting the stored answer does not trigger the old
                // listener.
                holder.answerBool.setOnCheckedChangeListener(null);
                // Only "1" selects Yes; any other value, including "0", selects No.
                if (data.value.equals("1"))
                    holder.answerBool.check(R.id.radioYes);
                else
                    holder.answerBool.check(R.id.radioNo);

                holder.answerInteger.setOnRatingBarChangeListener(null);
                holder.answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Stores "1" when the Yes button is checked and "0" for any other button.
                        data.value = checkedId==R.id.radioYes?"1":"0";
                    }
                });

                holder.onTextChangedListener = null;
                break;
            case MULTIPLE:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.VISIBLE);

                // A fresh option adapter is built on every bind; Option.toString supplies the
                // visible label of each entry.
                final ArrayAdapter<Option> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, data.options);
                // Choice mode is set before the stored answers are restored, because
                // setItemChecked has no effect while the list is in no-choice mode.
                holder.answersOptions.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                holder.answersOptions.setAdapter(adapter);

                holder.answersOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rather than toggling one entry, the whole selection is rebuilt from the
                        // list's checked positions. Example: options with IDs 7, 9 and 12 where
                        // positions 0 and 2 are checked give "[7,12]".
                        SparseBooleanArray checked = holder.answersOptions.getCheckedItemPositions();
                        JSONArray selectedItems = new JSONArray();
                        for (int q = 0; q < adapter.getCount(); q++)
                        {
                            if (checked.get(q))
                            {
                                Option item = adapter.getItem(q);
                                selectedItems.put(item.feedbackOptionID);
                            }
                        }
                        data.value = selectedItems.toString();
                    }
                });

                try {
                    // Restores checks by matching every stored ID against every option, so
                    // "[7,12]" checks positions 0 and 2 in the example above. A value that is not
                    // a JSON array leaves nothing checked.
                    JSONArray answers = new JSONArray(data.value);

                    int i = 0;
                    for(Option o : data.options){
                        for (int q = 0; q < answers.length(); q++) {
                            if(o.feedbackOptionID == answers.getInt(q))
                                holder.answersOptions.setItemChecked(i, true);
                        }
                        // i tracks the option's position in data.options, which is also its
                        // position in the option list.
                        i++;
                    }
                } catch (JSONException e) {}
                break;
            case SELECT:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.VISIBLE);

                // Works like MULTIPLE but in single-choice mode, so only one option can be
                // checked.
                final ArrayAdapter<Option> adapter2 = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, data.options);
                holder.answersOptions.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                holder.answersOptions.setAdapter(adapter2);

                holder.answersOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Option item = adapter2.getItem(position);
                        // Stores the chosen option's ID as a plain decimal string, such as "9".
                        data.value = String.valueOf(item.feedbackOptionID);
                    }
                });

                // Checks the first option whose ID equals data.value parsed as an integer and
                // stops there; data.value must be numeric in this case.
                int i = 0;
                for(Option o : data.options){
                    if(o.feedbackOptionID == Integer.valueOf(data.value)) {
                        holder.answersOptions.setItemChecked(i, true);
                        break;
                    }
                    i++;
                }
                break;
        }

        return convertView;
    }

    /**
     * One question and its current answer; the format of value depends on type, as set out in
     * getView.
     */
    public static class Data {
        public TYPE type;
        public String title;
        public int feedbackID;
        public String value;
        public List<Option> options;
    }

    /**
     * One selectable answer of a MULTIPLE or SELECT question.
     */
    public static class Option {
        public String feedbackOptionText;
        public int feedbackOptionID;

        @Override
        public String toString() {
            // The option adapters display this text as the row label.
            return feedbackOptionText;
        }
    }

    /**
     * Cached widgets of one row, plus the text target for the current bind.
     */
    private class ViewHolder {
        public TextView answerTitle;
        public EditText answerText;
        public RatingBar answerInteger;
        public RadioGroup answerBool;
        public ListView answersOptions;
        public OnTextChangedListener onTextChangedListener;
    }

    public List<Data> getDataList() {
        return dataList;
    }

    /**
     * Keeps the list by reference, so answers entered in the rows land in the caller's Data
     * objects.
     */
    public void setDataList(List<Data> dataList) {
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
        // Row IDs are the question's feedbackID.
        return dataList.get(position).feedbackID;
    }

    public enum TYPE {
        BOOL,
        INTEGER,
        TEXT,
        MULTIPLE,
        SELECT
    }

    /**
     * Indirection that lets the single TextWatcher of a row be redirected on each rebind.
     */
    private abstract class OnTextChangedListener {
        public abstract void onChanged(String text);
    }
}
