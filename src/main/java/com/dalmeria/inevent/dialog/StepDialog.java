package com.dalmeria.inevent.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that shows its steps one at a time, each with its own title and view. The positive
 * button goes to the next step (OK on the last one, which completes and closes the dialog); the
 * negative button goes back, or cancels on the first step. A step added with hideNext has no
 * positive button: its view moves on by calling next() itself.
 */
public class StepDialog {

	private Context context;
	private List<Step> steps = new ArrayList<>();
	private int current = 0;
	private OnStepChangedListener onStepChangedListener;

	private AlertDialog dialog;
	private FrameLayout container;

	public StepDialog(Context context) {
		this.context = context;
	}

	public StepDialog addStep(String title, View content, boolean hideNext) {
		steps.add(new Step(title, content, hideNext));
		return this;
	}

	public StepDialog addStep(String title, View content) {
		return addStep(title, content, false);
	}

	public StepDialog setOnStepChangedListener(OnStepChangedListener onStepChangedListener) {
		this.onStepChangedListener = onStepChangedListener;
		return this;
	}

	/**
	 * Builds the dialog on the first step. The buttons are bound on show so that they change the
	 * step instead of closing the dialog.
	 */
	public AlertDialog create() {
		container = new FrameLayout(context);
		dialog = new AlertDialog.Builder(context)
				.setTitle(steps.get(0).title)
				.setView(container)
				.setPositiveButton(R.string.buttonNext, null)
				.setNegativeButton(R.string.buttonCancel, null)
				.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						next();
					}
				});
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						previous();
					}
				});
				showStep();
			}
		});

		return dialog;
	}

	/**
	 * Moves to the next step; on the last step the dialog closes and onComplete is called.
	 */
	public void next() {
		if (current == steps.size() - 1) {
			dialog.dismiss();
			if (onStepChangedListener != null) {
				onStepChangedListener.onComplete();
			}
		} else {
			current++;
			showStep();
			if (onStepChangedListener != null) {
				onStepChangedListener.onNext(steps.get(current));
			}
		}
	}

	private void previous() {
		if (current == 0) {
			dialog.dismiss();
		} else {
			current--;
			showStep();
			if (onStepChangedListener != null) {
				onStepChangedListener.onPrevious(steps.get(current));
			}
		}
	}

	private void showStep() {
		Step step = steps.get(current);

		container.removeAllViews();
		container.addView(step.content);
		dialog.setTitle(step.title);

		Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positive.setVisibility(step.hideNext ? View.GONE : View.VISIBLE);
		positive.setText(current == steps.size() - 1 ? R.string.buttonOk : R.string.buttonNext);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(current == 0 ? R.string.buttonCancel : R.string.step_dialog_back);
	}

	public static class Step {
		public String title;
		public View content;
		public boolean hideNext;

		public Step(String title, View content, boolean hideNext) {
			this.title = title;
			this.content = content;
			this.hideNext = hideNext;
		}
	}

	public interface OnStepChangedListener {
		void onNext(Step step);

		void onPrevious(Step step);

		void onComplete();
	}
}
