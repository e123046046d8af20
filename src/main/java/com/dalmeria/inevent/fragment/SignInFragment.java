/*
 * Builds the sign-in screen hosted by a SignInActivity and runs every sign-in path it offers:
 * username/password sign-in, sign-up, password recovery, Facebook and LinkedIn. onCreateView picks
 * a layout from the company tool's social-login flags and wires the buttons. Each button opens an
 * AlertDialog or starts an SDK login. Each network call is made by a Delegate subclass that sends
 * its request through DefAPI and gets the answer in requestResults. On HTTP 200 the first "data"
 * element becomes the authenticated Person, which is refreshed for the current event, bound to
 * this device and stored, and then MainActivity replaces the sign-in activity. The inflater and
 * container saved in onCreateView, the prefilled texts and the last sign-up dialog are fragment
 * state shared by the dialogs.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SignInWithLinkedInActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.dialog.SignUpDialog;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SignInFragment extends Fragment {

	/**
	 * Host activity, cast in onCreateView; the Facebook flow writes facebookLogin and
	 * mSimpleFacebook on it, so the host must be a SignInActivity.
	 */
	private SignInActivity mainActivity = null;
	/**
	 * Progress dialog for the Facebook request only; it is shown in onLogin and dismissed first in
	 * that request's requestResults.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Saved from onCreateView so dialogs built later can inflate their layouts; both stay null
	 * until onCreateView has run.
	 */
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	/**
	 * Text kept when a dialog is cancelled and restored the next time one opens; sign-up keeps
	 * name and username, sign-in keeps only the username.
	 */
	private String preFilledName = null, preFilledUsername = null;
	/**
	 * Last sign-up dialog shown; cancelling the forgot-password dialog re-shows it, whichever
	 * dialog opened forgot-password.
	 */
	private AlertDialog dialogTEMP = null;

	/**
	 * Found only in the social layout and null in the other one, which is why every use is guarded
	 * by noSN.
	 */
	private View loginFacebook, loginLinkedIn;

	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		this.inflater = inflater;
		this.container = container;
		mainActivity = (SignInActivity) getActivity();

		View rootView = null;
		boolean noSN = false;
		final CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());
		// Any one of the three flags selects the social layout, e.g. only Twitter enabled gives
		// the social layout with both Facebook and LinkedIn buttons hidden by handleTypesOfSignIn.
		if (companyTool.isFacebookLogin() || companyTool.isLinkedInLogin() || companyTool.isTwitterLogin()) {
			rootView = inflater.inflate(R.layout.fragment_signin_sn, container, false);
			loginFacebook = rootView.findViewById(R.id.buttonFacebook);
			loginLinkedIn = rootView.findViewById(R.id.buttonLinkedIn);
			TextView textDisclaimer = (TextView) rootView.findViewById(R.id.textDisclaimer);
			// The disclaimer resource is a format string whose placeholder receives the app name.
			textDisclaimer.setText(String.format(this.getString(R.string.signInDisclaimer), this.getString(R.string.app_name)));
		} else {
			rootView = inflater.inflate(R.layout.fragment_signin_no_sn, container, false);
			noSN = true;
		}
		TextView textTerms = (TextView) rootView.findViewById(R.id.textTerms);
		// Opens the company agreement URL on finger-up and consumes only that event; other actions
		// return false so they are not swallowed.
		textTerms.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(companyTool.getAgreement(mainActivity)));
					mainActivity.startActivity(i);
					return true;
				}
				return false;
			}
		});
		Button signIn = (Button) rootView.findViewById(R.id.buttonSignIn);
		Button signUp = (Button) rootView.findViewById(R.id.buttonSignUp);

		// Must run after loginFacebook and loginLinkedIn are looked up, since it changes their
		// visibility.
		handleTypesOfSignIn(companyTool, noSN);

		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signInDialog();
			}
		});
		
		signUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new SignUpDialog is built on every tap, inflated with the inflater and
				// container saved earlier.
				final SignUpDialog signUpDialog = (SignUpDialog) new SignUpDialog(mainActivity).
                        setLayout(R.layout.dialog_signup).
                        inflate(SignInFragment.this.inflater, SignInFragment.this.container);
				signUpDialog.setTitle(R.string.SignUp);
				// Single validation routine for sign-up: both checks always run, so both errors
				// can show at once. For example, username "abcd" (4 chars) and password "ab" (2
				// chars) mark both fields, and no request is sent.
				final DialogInterface.OnClickListener signUpClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean err = false;
						SignUpDialog signUpDialogTmp = (SignUpDialog) dialog;
						if (signUpDialogTmp.getEditUsername().getText().toString().length() < 5) {
							signUpDialogTmp.getEditUsername().setError(getString(R.string.errUsernameInvalid));
							err = true;
						}
						if (signUpDialogTmp.getEditPassword().getText().toString().length() < 3) {
							signUpDialogTmp.getEditPassword().setError(getString(R.string.errTextTooShort));
							err = true;
						}
						if (!err) {
							// The listener lets the static SignUp class reopen forgot-password,
							// prefilled with the username typed in this dialog.
							new SignUp(signUpDialogTmp, getActivity(), SignInFragment.this.container, new SignUp.ShowForgotPasswordListener() {
								@Override
								public void showForgotPassword() {
									forgotPassword(signUpDialog.getEditUsername().getText().toString());
								}
							}).createPerson(signUpDialogTmp.getEditName(), signUpDialogTmp.getEditUsername(), signUpDialogTmp.getEditPassword());
						}
					}
				};
				// Registering the listener makes the dialog create its positive button; the onShow
				// hook below then replaces the button's click handling.
				signUpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buttonSignUp), signUpClick);
				// Cancel copies name and username into the prefill fields before dismissing; the
				// password is never kept.
				signUpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SignUpDialog signUpDialogTmp = (SignUpDialog) dialog;
						preFilledName = signUpDialogTmp.getEditName().getText().toString();
						preFilledUsername = signUpDialogTmp.getEditUsername().getText().toString();
						signUpDialogTmp.dismiss();
					}
				});
				signUpDialog.setCanceledOnTouchOutside(false);
				// Restores text from an earlier cancel, so a reopened sign-up dialog shows the
				// name and username typed before.
				if (preFilledName != null) {
					signUpDialog.getEditName().setText(preFilledName);
				}
				if (preFilledUsername != null) {
					signUpDialog.getEditUsername().setText(preFilledUsername);
				}
				signUpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        SignUpDialog signUpDialogTmp = (SignUpDialog) dialog;
                        // Moves focus to the name field and raises the soft keyboard.
                        showKeyboardEditText(signUpDialogTmp.getEditName());
                        // Set on the Button itself so a failed validation keeps the dialog open.
                        signUpDialogTmp.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Passes signUpDialog itself as the DialogInterface, so the cast
                                // to SignUpDialog inside the shared listener holds.
                                signUpClick.onClick(signUpDialog, DialogInterface.BUTTON_POSITIVE);
                            }
                        });
                    }
                });
				signUpDialog.show();
                // Saved after show so a later forgot-password cancel can bring this dialog back.
                dialogTEMP = signUpDialog;
			}
		});

		// Wired only when Facebook is enabled and the social layout, where the button exists, was
		// inflated.
		if (companyTool.isFacebookLogin() && !noSN) {
			loginFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Sets the host's flag before the SDK login begins.
					mainActivity.facebookLogin = true;

					Permission[] permissions = new Permission[]{
							Permission.EMAIL
					};

					// The configuration is rebuilt and installed globally on each tap, before
					// getInstance, so the instance asks for the email permission.
					SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
							.setAppId(getString(R.string.fb_id))
							.setNamespace("com.dalmeria.inevent")
							.setPermissions(permissions)
							.build();

					SimpleFacebook.setConfiguration(configuration);

					mainActivity.mSimpleFacebook = SimpleFacebook.getInstance(mainActivity);

					mainActivity.mSimpleFacebook.login(new OnLoginListener() {

						// Allows exactly one fresh login after the server answers 400.
						private boolean retry = true;
						// Keeps this listener so the nested Delegate can hand the same object, and
						// its retry flag, back to login.
						private OnLoginListener onLoginListener = this;

						// Declined permissions only show a toast; no request is sent.
						public void onNotAcceptingPermissions(Permission.Type type) {
							ToastHelper.make(R.string.toastAcceptPermissions, mainActivity);    // mandar a mensagem que todas as
							// permissões são necessárias
						}

						public void onLogin() {
							dialog = ProgressDialog.show(mainActivity, "",
									getString(R.string.signInProgress), true);

							// Local Delegate whose constructor sends the request, so the single
							// new SignInWithFacebook() below is the whole call.
							class SignInWithFacebook extends Delegate {

								/**
								 * Field initializers run before the constructor body, so api
								 * exists when the constructor uses it.
								 */
								private DefAPI api = new DefAPI(this);

								public SignInWithFacebook() {
									// Sends the access token of the current Facebook session to
									// the server.
									Person.signInWithFacebook(mainActivity.mSimpleFacebook.getSession().getAccessToken(), api);
								}

								public DefAPI getAPI() {
									return api;
								}

								public Context getContext() {
									return mainActivity;
								}

								public void requestResults(boolean hasInternet, HttpResponse r, JSONObject result, String value) {
									dialog.dismiss();
									Intent i;
									if(hasInternet) {
										switch (r.getStatusLine().getStatusCode()) {
											case 200:
												ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
												try {
													// The account is the first object of the "data"
													// array; a missing array or element throws
													// JSONException and only a toast follows.
													Person authenticatedPerson = new Person(result.getJSONArray("data").getJSONObject(0));

													final GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);

													/* Refresh */
													Event event = globalContents.getCurrentEvent();
													// A refresh happens only when a current event is
													// set.
													if(event != null){
														authenticatedPerson.refresh(event, mainActivity);
													}

													// BindDevice sends its own request from its
													// constructor; its reply is ignored.
													new BindDevice(authenticatedPerson, mainActivity);
													ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);

													i = new Intent(mainActivity, MainActivity.class);
													// Starts MainActivity and finishes the sign-in
													// activity, so Back does not return to sign-in.
													i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
													mainActivity.startActivity(i);
													mainActivity.finish();
												} catch(JSONException e) { // Catch para erro nos dados do servidor / web app.
													ToastHelper.make(R.string.toastNetworkError, mainActivity);
													e.printStackTrace();
												}
												break;
											// The break sits inside the if, so a 400 with retry
											// already spent falls through to the error toast.
											// First 400: the token is cleared and login restarts.
											// Second 400: toast.
											case 400:
												if(retry){
													retry = false;
													mainActivity.mSimpleFacebook.getSession().closeAndClearTokenInformation();
													mainActivity.mSimpleFacebook.login(onLoginListener);
													break;
												}
											default:
												ToastHelper.make(R.string.toastNetworkError, mainActivity);
												break;
										}
									}
									else{
										ToastHelper.make(R.string.toastNetworkError, mainActivity);
									}
								}

								public void bitmapDelegate(Bitmap bm, int position, int id) {
								}
							}
							new SignInWithFacebook();
						}
						// Both SDK failure callbacks show the same network-error toast.
						public void onFail(String reason) {
							ToastHelper.make(R.string.toastNetworkError, mainActivity);
						}
						public void onException(Throwable throwable) {
							ToastHelper.make(R.string.toastNetworkError, mainActivity);
						}
						public void onThinking() {

						}
					});

				}
			});
		}

		// Started through the host activity with request code 7, then fades in with no exit
		// animation for the sign-in screen.
		if (companyTool.isLinkedInLogin() && !noSN) {
			loginLinkedIn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent i = new Intent(mainActivity, SignInWithLinkedInActivity.class);
					mainActivity.startActivityForResult(i, 7);
				    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none); 
				}
			});
		}

		return rootView;
	}

	/**
	 * Adds nothing to the superclass handling.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hides each social button whose flag is off; skipped for the plain layout, where the buttons
	 * are null.
	 */
	private void handleTypesOfSignIn(CompanyTool companyTool, boolean noSN) {
		if (!noSN) {
			if (!companyTool.isFacebookLogin()) {
				loginFacebook.setVisibility(View.GONE);
			}
			if (!companyTool.isLinkedInLogin()) {
				loginLinkedIn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the username/password dialog with a fresh view on each call.
	 */
	private void signInDialog() {

		View signInView = this.inflater.inflate(R.layout.dialog_signin, this.container, false);

		final EditText editUsername = (EditText) signInView.findViewById(R.id.editUsername);
		final EditText editPassword = (EditText) signInView.findViewById(R.id.editPassword);
		final TextView textForgotPassword = (TextView) signInView.findViewById(R.id.textForgotPassword);

		// The buttons are given null listeners so they exist; the real handlers are attached in
		// onShow, so a failed validation does not close the dialog. setCancelable(false) keeps
		// Back from closing it.
		final AlertDialog signDialog = new AlertDialog.Builder(mainActivity)
				.setView(signInView).setTitle(R.string.SignIn)
				.setPositiveButton(getString(R.string.buttonSignIn), null)
				.setNegativeButton(getString(R.string.buttonCancel), null)
				.setCancelable(false)
				.create();
		// Opens forgot-password with no prefilled email and closes this dialog; this dialog is not
		// kept, so cancelling forgot-password brings back only a saved sign-up dialog.
		textForgotPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					forgotPassword();
					signDialog.dismiss();
					return true;
				}
				return false;
			}
		});
		textForgotPassword.setVisibility(View.VISIBLE);

		// Uses a username kept from an earlier cancel of either dialog.
		if (this.preFilledUsername != null) {
			editUsername.setText(this.preFilledUsername);
		}

		signDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton returns the buttons only after the dialog is shown, hence the wiring
				// in onShow.
				Button positive = signDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				Button negative = signDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

				negative.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						// Keeps the typed username for the next opening before dismissing.
						preFilledUsername = editUsername.getText().toString();
						signDialog.dismiss();
					}
				});

				positive.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						// Same thresholds as sign-up: username at least 5 characters, password at
						// least 3.
						boolean err = false;
						if (editUsername.getText().toString().length() < 5) {
							editUsername.setError(getString(R.string.errUsernameInvalid));
							err = true;
						}
						if (editPassword.getText().toString().length() < 3) {
							editPassword.setError(getString(R.string.errTextTooShort));
							err = true;
						}
						if (!err) {
							// SignIn hides this dialog while the request runs and shows the same
							// instance again, text intact, on any failure.
							new SignIn(signDialog, getActivity()).personSignIn(editUsername, editPassword);
						}
					}
				});
                showKeyboardEditText(editUsername);
			}
		});
		signDialog.show();
	}

    /**
     * Posts to the main looper with a 250 ms delay so the dialog window is attached before focus
     * is requested. Each step is guarded: a null field, a refused focus, a detached fragment or a
     * missing window token leaves the keyboard alone.
     */
    private void showKeyboardEditText(final EditText editText) {
        new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (editText != null) {
                    boolean successFocus = editText.requestFocus();
                    if(successFocus && getActivity() != null) {
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        IBinder token = editText.getApplicationWindowToken();
                        if(token != null) {
                            inputMethodManager.toggleSoftInputFromWindow(token, InputMethodManager.SHOW_FORCED, 0);
                        }
                    }
                }
            }
        }, 250);
    }

	/**
	 * Opens the recovery dialog with an empty email field.
	 */
	private void forgotPassword() {
		this.forgotPassword(null);
	}

	private void forgotPassword(String email) {
		final AlertDialog dialogForgot;
		View forgotView = this.inflater.inflate(R.layout.dialog_forgot_password, this.container, false);
		final EditText editEmail = (EditText) forgotView.findViewById(R.id.editEmail);
		// Prefills only a non-blank value; null, "" or spaces leave the field empty.
		if (email != null && !email.trim().isEmpty()) {
			editEmail.setText(email);
		}
		// Buttons get null listeners here and real ones in onShow, as in signInDialog.
		dialogForgot = new AlertDialog.Builder(mainActivity)
				.setTitle(R.string.dialog_forgot_password_title)
				.setView(forgotView)
				.setPositiveButton(getString(R.string.dialog_forgot_password_positive), null)
				.setNegativeButton(getString(R.string.dialog_forgot_password_negative), null)
				.create();
		dialogForgot.setCanceledOnTouchOutside(false);
		dialogForgot.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button positive = dialogForgot.getButton(AlertDialog.BUTTON_POSITIVE);
				Button negative = dialogForgot.getButton(AlertDialog.BUTTON_NEGATIVE);

				negative.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						// Cancel closes recovery and re-shows the last sign-up dialog, if any was
						// opened.
						dialogForgot.dismiss();
						if (dialogTEMP != null) {
							dialogTEMP.show();
						}
					}
				});

				positive.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						boolean err = false;
						// Requires at least 5 characters and reuses the username error message.
						if (editEmail.getText().toString().length() < 5) {
							editEmail.setError(getString(R.string.errUsernameInvalid));
							err = true;
						}
						if (!err) {
							// ForgotPassword dismisses this dialog for the request and re-shows it
							// on failure.
							new ForgotPassword(dialogForgot, getActivity()).personForgotPassword(editEmail);
						}
					}
				});
			}
		});
		dialogForgot.show();
	}

	/**
	 * Removes the View click handlers from whichever of the three buttons exist; getButton gives
	 * null for a button the dialog lacks or before it is shown.
	 */
	public void clearDialogOnClickListeners(AlertDialog dialog) {
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (positiveButton != null) {
			positiveButton.setOnClickListener(null);
		}
		if (negativeButton != null) {
			negativeButton.setOnClickListener(null);
		}
		if (neutralButton != null) {
			neutralButton.setOnClickListener(null);
		}
	}

	/**
	 * Static with a weak activity reference, so a pending request does not keep the activity
	 * alive; every step is skipped once the activity is gone.
	 */
	private static class SignIn extends Delegate {

		private ProgressDialog dialog;
		private WeakReference<Activity> activityWeakReference;
		/**
		 * Hidden while the request runs and shown again on each failure except a parse error on a
		 * 200.
		 */
		private AlertDialog dialogSign;

		public SignIn(AlertDialog dialogSign, Activity context) {
			this.activityWeakReference = new WeakReference<Activity>(context);
			this.dialogSign = dialogSign;
		}

		/**
		 * Closes the sign-in dialog, shows a progress dialog and sends the credentials; does
		 * nothing if the activity is already gone.
		 */
		public void personSignIn(EditText editUsername, EditText editPassword) {
			if (this.activityWeakReference.get() != null) {
				this.dialogSign.dismiss();
				String username = editUsername.getText().toString();
				String password = editPassword.getText().toString();
				this.dialog = ProgressDialog.show(this.activityWeakReference.get(), "", this.activityWeakReference.get().getString(R.string.signInProgress), true);
				Person.signIn(username, password, new DefAPI(this));
			}
		}

		public Context getContext() {
			return null;
		}

		/**
		 * The progress dialog is dismissed first, whatever the outcome.
		 */
		public void requestResults(boolean hasInternet, HttpResponse r, JSONObject result, String value) {
			if (this.activityWeakReference.get() != null) {
				this.dialog.dismiss();
				Activity mainActivity = this.activityWeakReference.get();
				Intent i;
				if (hasInternet) {
					switch (r.getStatusLine().getStatusCode()) {
						case 200:
							ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
							try {
								// Same success path as the Facebook flow: first "data" element,
								// refresh for the event, device binding, storage, then
								// MainActivity.
								Person authenticatedPerson = new Person(result.getJSONArray("data").getJSONObject(0));
								GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
								/* Refresh */
								Event event = globalContents.getCurrentEvent();
								if (event != null) {
									authenticatedPerson.refresh(event, mainActivity);
								}

								new BindDevice(authenticatedPerson, mainActivity);
								ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);
								i = new Intent(mainActivity, MainActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mainActivity.startActivity(i);
								mainActivity.finish();
							} catch (JSONException e) { // Catch para erro nos dados do servidor / web app.
								ToastHelper.make(R.string.toastNetworkError, mainActivity);
								e.printStackTrace();
							}
							break;
						// Wrong credentials: the same dialog returns with its fields still filled.
						case 401:
							this.dialogSign.show();
							ToastHelper.make(R.string.toastUsernamePasswordIncorrect, mainActivity);
							break;
						// 409 is reported to the user as empty fields.
						case 409:
							this.dialogSign.show();
							ToastHelper.make(R.string.toastEmptyFields, mainActivity);
							break;
						default:
							this.dialogSign.show();
							ToastHelper.make(R.string.toastNetworkError, mainActivity);
							break;
					}
				} else {
					this.dialogSign.show();
					ToastHelper.make(R.string.toastNetworkError, mainActivity);
				}
			}
		}
	}

	/**
	 * Same weak-reference pattern as SignIn, for the password-recovery request.
	 */
	private static class ForgotPassword extends Delegate {

		private ProgressDialog dialog;
		private WeakReference<Activity> activityWeakReference;
		private AlertDialog dialogForgot;

		public ForgotPassword(AlertDialog dialogForgot, Activity context) {
			this.activityWeakReference = new WeakReference<Activity>(context);
			this.dialogForgot = dialogForgot;
		}

		/**
		 * Closes the recovery dialog, shows a progress dialog and sends the email.
		 */
		public void personForgotPassword(EditText editEmail) {
			if (this.activityWeakReference.get() != null) {
				this.dialogForgot.dismiss();
				String email = editEmail.getText().toString();
				this.dialog = ProgressDialog.show(this.activityWeakReference.get(), "", this.activityWeakReference.get().getString(R.string.progress_please_wait), true);
				Person.forgotPassword(email, new DefAPI(this));
			}
		}

		public Context getContext() {
			return null;
		}

		public void requestResults(boolean hasInternet, HttpResponse r, JSONObject result, String value) {
			if (this.activityWeakReference.get() != null) {
				this.dialog.dismiss();
				Activity mainActivity = this.activityWeakReference.get();
				if (hasInternet) {
					switch (r.getStatusLine().getStatusCode()) {
						// On success only a toast appears; the recovery dialog stays closed.
						case 200:
							ToastHelper.make(R.string.toastForgotPasswordOk, mainActivity);
							break;
						// 404 means the email was not found; the dialog returns for a correction.
						case 404:
							this.dialogForgot.show();
							ToastHelper.make(R.string.toastEmailNotFound, mainActivity);
							break;
						case 409:
							this.dialogForgot.show();
							ToastHelper.make(R.string.toastEmptyFields, mainActivity);
							break;
						default:
							this.dialogForgot.show();
							ToastHelper.make(R.string.toastNetworkError, mainActivity);
							break;
					}
				} else {
					this.dialogForgot.show();
					ToastHelper.make(R.string.toastNetworkError, mainActivity);
				}
			}
		}
	}

	/**
	 * Account creation; besides the dialog it keeps the container for a snackbar and a callback
	 * into the fragment.
	 */
	private static class SignUp extends Delegate {

		private ProgressDialog dialog;
		private WeakReference<Activity> activityWeakReference;
		private AlertDialog dialogSignUp;
		private ViewGroup container;
		private ShowForgotPasswordListener showForgotPasswordListener;

		/**
		 * Lets this static class open the fragment's forgot-password dialog without holding the
		 * fragment.
		 */
		public interface ShowForgotPasswordListener {
			void showForgotPassword();
		}

		public SignUp(SignUpDialog dialogSignUp, Activity context, ViewGroup container, ShowForgotPasswordListener showForgotPasswordListener) {
			this.dialogSignUp = dialogSignUp;
			this.container = container;
			this.showForgotPasswordListener = showForgotPasswordListener;
			this.activityWeakReference = new WeakReference<Activity>(context);
		}

		/**
		 * Closes the sign-up dialog, shows progress and sends name, username and password; does
		 * nothing if the activity is gone.
		 */
		void createPerson(EditText editName, EditText editUsername, EditText editPassword) {
			if (this.activityWeakReference.get() != null) {
				this.dialogSignUp.dismiss();
				String name = editName.getText().toString();
				String username = editUsername.getText().toString();
				String password = editPassword.getText().toString();
				this.dialog = ProgressDialog.show(this.activityWeakReference.get(), "", this.activityWeakReference.get().getString(R.string.signUpProgress), true);
				Person.create(name, username, password, new DefAPI(this));
			}
		}

		public DefAPI getAPI() {
			return null;
		}

		public Context getContext() {
			return null;
		}

		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}

		public void requestResults(boolean hasInternet, HttpResponse r, JSONObject result, String value) {
			if (this.activityWeakReference.get() != null) {
				Activity mainActivity = this.activityWeakReference.get();
				this.dialog.dismiss();
				if (hasInternet) {
					Intent i;
					switch (r.getStatusLine().getStatusCode()) {
						// Signs the new account in with the same steps as a normal sign-in.
						case 200: // success
							ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
							try {
								Person authenticatedPerson = new Person(result.getJSONArray("data").getJSONObject(0));
								GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
								/* Refresh */
								Event event = globalContents.getCurrentEvent();
								if (event != null) {
									authenticatedPerson.refresh(event, mainActivity);
								}

								new BindDevice(authenticatedPerson, mainActivity);
								ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);
								i = new Intent(mainActivity, MainActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mainActivity.startActivity(i);
								mainActivity.finish();
							} catch (JSONException e) { // Catch para erro nos dados do servidor / web app.
								ToastHelper.make(R.string.toastNetworkError, mainActivity);
								e.printStackTrace();
							}
							break;
						// Username taken: no dialog returns. A snackbar on the container offers
						// recovery, which reopens forgot-password with that username.
						case 406:
							this.dialogSignUp.dismiss();
							SnackbarHelper.make(container, R.string.toastUsernameAlreadyExists, R.string.toastRecoveryPassword, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									showForgotPasswordListener.showForgotPassword();
								}
							});
							break;
						// 409 re-shows the dialog with an empty-fields toast.
						case 409:
							this.dialogSignUp.show();
							ToastHelper.make(R.string.toastEmptyFields, mainActivity);
							break;
						default:
							this.dialogSignUp.show();
							ToastHelper.make(R.string.toastNetworkError, mainActivity);
							break;
					}
				} else {
					this.dialogSignUp.show();
					ToastHelper.make(R.string.toastNetworkError, mainActivity);
				}
			}
		}
	}

	/**
	 * Sends the device-binding request from its constructor; requestResults ignores the reply.
	 */
	public static class BindDevice extends Delegate {

		/**
		 * Initialized before the constructor body runs, so bindThisDevice receives a ready DefAPI.
		 */
		private DefAPI api = new DefAPI(this);
		private Context context;

		public BindDevice(Person person, Context context) {
			this.context = context;
			person.bindThisDevice(context, api);
		}

		public DefAPI getAPI() {
			return api;
		}

		public Context getContext() {
			return context;
		}

		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}

		public void requestResults(boolean hasInternet, HttpResponse r, JSONObject result, String value) {
		}
	}
}
