/*
 * Holds the question list and the network actions shared by question list adapters: upvote, remove
 * and approve. Each action is a Delegate subclass that sends its request from its constructor and
 * handles the outcome in `requestResults`. UpVote and Remove share one `isVoting` flag, so only
 * one of them can be pending at a time. Approvals are limited per question through
 * `lockedQuestions`. Each action shows the refresh spinner while it is pending and hides it when
 * the result arrives. UpVote and Remove always redraw the list afterwards, while ApproveQuestion
 * redraws it only on success.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class QuestionerBaseAdapter extends BaseAdapter{
    protected Activity activity;
    protected GlobalContents globalContents;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected Person user;
    /**
     * Set while an UpVote or Remove request is pending. While it is set, any new UpVote or Remove
     * does nothing: no request and no spinner.
     */
    protected boolean isVoting = false;
    protected List<Question> dataSet = new ArrayList<>();
    /**
     * Keyed by question ID. A present key means an approval for that question is already in
     * flight.
     */
    protected Map<Integer, Boolean> lockedQuestions = new HashMap<>();
    protected Map<Integer, Boolean> ignoredQuestions = new HashMap<>();

    public void setDataSet(List<Question> newDataSet){
        // The list is replaced by reference, not copied, so later changes to the caller's list
        // also change what this adapter shows.
        dataSet = newDataSet;
        notifyDataSetInvalidated();
    }

    public void addToDataSet(Question toAdd) {
        // Adding an item does not notify the list, so callers must call `notifyDataSetChanged`
        // themselves for the new row to appear.
        dataSet.add(toAdd);
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Object getItem(int i) {
        return dataSet.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 10;
    }

    class UpVote extends Delegate {
        private Question question;
        public UpVote(Question q){
            question = q;
            if(!isVoting){
                mSwipeRefreshLayout.setRefreshing(true);
                isVoting = true;
                question.upVote(user.getTokenID(), new DefAPI(this));
            }
        }
        @Override
        public void requestResults(boolean network, HttpResponse response, JSONObject object, String key){
            // The flag and spinner are reset before the status is checked, so any response,
            // success or failure, allows the next vote or removal.
            isVoting = false;
            mSwipeRefreshLayout.setRefreshing(false);
            if(network){
                switch (response.getStatusLine().getStatusCode()){
                    case 200:
                        question.setUpvoted("1");
                        // The vote count is kept as a string and must parse as an integer. For
                        // example, "4" becomes 5 and is stored back as "5".
                        int votes = Integer.parseInt(question.getVotes()) + 1;
                        question.setVotes(String.valueOf(votes));
                        break;
                    // A 401 response is ignored without a toast, while other non-200 codes show
                    // the synchronization error.
                    case 401:
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, activity);
                        break;
                }
            }else{
                ToastHelper.make(R.string.toastCantSynchronize, activity);
            }

            // Runs for every response, so the row drops its upvote button or shows the new count
            // without a separate refresh.
            notifyDataSetChanged();
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {}
    }

    class Remove extends Delegate {
        private Question question;
        public Remove(Question q){
            question = q;
            // Removal shares the `isVoting` guard with upvoting, so a pending vote also blocks a
            // removal and the other way round.
            if(!isVoting){
                mSwipeRefreshLayout.setRefreshing(true);
                isVoting = true;
                question.remove(user.getTokenID(), new DefAPI(this));
            }
        }
        @Override
        public void requestResults(boolean network, HttpResponse response, JSONObject object, String key){
            isVoting = false;
            mSwipeRefreshLayout.setRefreshing(false);
            if(network){
                switch (response.getStatusLine().getStatusCode()){
                    case 200:
                        // Removes the first list element equal to this question, using the
                        // question's `equals` method.
                        dataSet.remove(question);
                        break;
                    case 401:
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, activity);
                        break;
                }
            }else{
                ToastHelper.make(R.string.toastCantSynchronize, activity);
            }

            notifyDataSetChanged();
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {}
    }

    class ApproveQuestion extends Delegate {
        private Question question;
        public ApproveQuestion(Question q){
            question = q;
            // A second approval for the same question ID is dropped while the first is in flight.
            // Approvals of different questions can run in parallel.
            if(!lockedQuestions.containsKey(q.getQuestionID())){
                lockedQuestions.put(q.getQuestionID(), true);
                mSwipeRefreshLayout.setRefreshing(true);
                question.approve(user.getTokenID(), new DefAPI(this));
            }
        }
        @Override
        public void requestResults(boolean network, HttpResponse response, JSONObject object, String key){
            mSwipeRefreshLayout.setRefreshing(false);
            // The lock is released on every response, so a failed approval can be retried.
            lockedQuestions.remove(question.getQuestionID());
            if(network){
                switch (response.getStatusLine().getStatusCode()){
                    case 200:
                        question.setApproved("1");
                        // The list is redrawn only on success. Failures leave the rows as they are
                        // and show a network error toast.
                        notifyDataSetChanged();
                        break;
                    default:
                        ToastHelper.make(R.string.toastNetworkError, activity);
                        break;
                }
            }else{
                ToastHelper.make(R.string.toastNetworkError, activity);
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {}
    }
}
