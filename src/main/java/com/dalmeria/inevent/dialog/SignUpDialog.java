package com.dalmeria.inevent.dialog;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalmeria.inevent.R;

/**
 * Sign-up dialog: name, username and password fields from the layout set with setLayout. Buttons,
 * title and validation are set by the caller.
 */
public class SignUpDialog extends AlertDialog {

	private int layout;

	private EditText editName;
	private EditText editUsername;
	private EditText editPassword;

	public SignUpDialog(Context context) {
		super(context);
	}

	public SignUpDialog setLayout(@LayoutRes int layout) {
		this.layout = layout;
		return this;
	}

	/**
	 * Inflates the layout as the dialog's view and finds its fields. The container is only used
	 * for layout parameters; the view is not attached to it.
	 */
	public SignUpDialog inflate(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(layout, container, false);
		editName = (EditText) view.findViewById(R.id.editName);
		editUsername = (EditText) view.findViewById(R.id.editUsername);
		editPassword = (EditText) view.findViewById(R.id.editPassword);
		setView(view);
		return this;
	}

	public EditText getEditName() {
		return editName;
	}

	public EditText getEditUsername() {
		return editUsername;
	}

	public EditText getEditPassword() {
		return editPassword;
	}
}
