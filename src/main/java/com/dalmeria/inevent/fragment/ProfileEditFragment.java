/*
 * Lets the signed-in user edit their profile. onCreateView fills the text fields from the
 * authenticated Person and builds toggleable interest chips from the current event's non-activity
 * tags. When an event is set, it also starts a PrivacyManager that loads the privacy switch.
 * Picking a picture goes through TakePhotoOrPickImageHelper and onActivityResult, which leave a
 * scaled PNG in imageBytes. The save menu item validates the fields; the local SavePicture
 * delegate then uploads imageBytes if present and hands the resulting URL, or an empty string, to
 * SaveProfile, which in turn runs SaveTags. The package-visible fields are the state those two
 * classes read and write.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale") public class ProfileEditFragment extends Fragment {

	public static String TAG = "EventActivity$ProfileEditFragment";

	private View rootView;
	private ImageView userPicture;
	private EditText userEmail;
	/**
	 * Package-private rather than private because SaveProfile and SaveTags read these fields
	 * directly when saving.
	 */
	EditText userName, userRole, userCompany, userCity, userPhone;


	SwitchCompat switchPrivate;
	private View loadPrivate;
	/**
	 * Authenticated Person taken in onCreateView; SaveProfile compares its old values with the
	 * edited fields before overwriting them.
	 */
	Person user;
	Event currentEvent;
	/**
	 * Created only when currentEvent is non-null, so SaveProfile checks currentEvent before
	 * calling it.
	 */
	PrivacyManager privacyManager;

    ToolbarActivity mainActivity = null;

	private GlobalContents globalContents;
    private Tracking tracking;
	private File mCurrentPicture;
	private Dao<Tag, Integer> tagDao;
	/**
	 * Stays null until a crop is applied; SavePicture treats null as meaning no upload is needed.
	 */
	private ByteArrayOutputStream imageBytes = null;
	/**
	 * userTags is the selection as loaded; userTagsNew starts as a copy and is changed by chip
	 * taps, and SaveTags diffs the two.
	 */
	List<Tag> userTags;
	List<Tag> userTagsNew;
    TakePhotoOrPickImageHelper takePhotoOrPickImageHelper;
	private Bitmap selectedImage;
	/**
	 * Set only after a crop is applied; SaveProfile stores a new image URL only when this is true.
	 */
	boolean changedPicture = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the save and cancel items appear.
		this.setHasOptionsMenu(true);
        // The cast assumes the host is a ToolbarActivity, whose support action bar and
        // coordinatorLayout are used later.
        mainActivity = (ToolbarActivity) getActivity();
		globalContents = GlobalContents.getGlobalContents(mainActivity);

        takePhotoOrPickImageHelper = new TakePhotoOrPickImageHelper(mCurrentPicture, this);
		try {
			tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();
		} catch (SQLException e) {}
	}

	@Override
	@SuppressLint({ "DefaultLocale", "NewApi" }) @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		user = globalContents.getAuthenticatedUser();
		currentEvent = globalContents.getCurrentEvent();
        // Tracking data needs an event ID, so nothing is tracked when no event is selected.
        if (currentEvent != null) {
            tracking = Tracking.getInstance(getActivity());
            tracking.track(new Tracking.Data(
                    currentEvent.getEventID(), "action/profile/edit", user.getPersonID(), (new Date()).getTime()));
        }

		mainActivity.getSupportActionBar().setTitle(R.string.Profile);

		rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

		userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
		userName = (EditText) rootView.findViewById(R.id.editTextName);
		userRole = (EditText) rootView.findViewById(R.id.editTextUserRole);
		userCompany = (EditText) rootView.findViewById(R.id.editTextUserCompany);
		userCity = (EditText) rootView.findViewById(R.id.editTextUserCity);
		userEmail = (EditText) rootView.findViewById(R.id.editTextUserEmail);
		userPhone = (EditText) rootView.findViewById(R.id.editTextUserPhone);
		switchPrivate = (SwitchCompat) rootView.findViewById(R.id.switchPrivate);
		loadPrivate = (View) rootView.findViewById(R.id.loadPrivate);

		RowLayout layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
		View layoutInterests = rootView.findViewById(R.id.layoutInterests);
		View layoutPicture = rootView.findViewById(R.id.layoutPicture);

		// Privacy is handled per event, so without an event the whole privacy section is hidden
		// and no privacy request is made.
		if (currentEvent != null) {
			privacyManager = new PrivacyManager();
		} else {
			rootView.findViewById(R.id.layoutPrivacy).setVisibility(View.GONE);
		}

		if (!user.getImage().equals("")) {
			globalContents.getImageLoader(user.getImage(), userPicture);
		} else {
			// With no image URL, a bitmap of initials is drawn from the first letters of the first
			// and last words of the name. For example, "alpha beta gamma" gives "AG", and a
			// one-word name such as "alpha" gives "AA".
			String drawName, initials[] = user.getName().trim().split(" ");
			int len = initials.length;
			drawName = initials[0].isEmpty() ? "" : initials[0].substring(0, 1).toUpperCase() + initials[len-1].substring(0, 1).toUpperCase();
			userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity, drawName, true));
		}

		userName.setText(user.getName());
		if (!user.getRole().equals("")) userRole.setText(user.getRole());
		if (!user.getCompany().equals("")) userCompany.setText(user.getCompany());
		if (!user.getEmail().equals("")) userEmail.setText(user.getEmail());
		if (!user.getTelephone().equals("")) userPhone.setText(user.getTelephone());
		if (!user.getCity().equals("")) userCity.setText(user.getCity());

		layoutPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(1);
			}
		});

		// Both lists start empty, so SaveTags sees no tag changes when there is no current event.
		userTags = new ArrayList<Tag>();
		userTagsNew = new ArrayList<Tag>();
		if (globalContents.getCurrentEvent() != null) {
			try {
				userTags = user.getTags(mainActivity);
				userTagsNew = new ArrayList<Tag>();

				// Fetches this event's tags other than activity tags; these are the choices shown
				// as chips.
				List<Tag> tags = tagDao.queryBuilder().where().eq("eventID", globalContents.getCurrentEvent().getEventID())
						.and().ne("type", Tag.TYPE.activity).query();

				// With no tags to choose from, the interests section is hidden and the loop below
				// adds nothing.
				if (tags.size() == 0) {
					layoutInterests.setVisibility(View.GONE);
				}

				// userTagsNew begins as a copy of the saved selection, so taps edit it while
				// userTags keeps the original for comparison.
				for (Tag tag : userTags) {
					userTagsNew.add(tag);
				}

				for (Tag tag : tags) {

					NewTextView tagView = new NewTextView(getActivity(), 2, 10);
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					tagView.setHorizontallyScrolling(true);
					tagView.setPadding(8, 4, 8, 4);
					tagView.setEllipsize(TextUtils.TruncateAt.END);
					tagView.setSingleLine(true);
					tagView.setMaxLines(1);
					tagView.setLayoutParams(layoutParams);
					tagView.setText(tag.getName().toUpperCase());
					tagView.setBackgroundResource(R.drawable.tag_text);

					// Selected tags are drawn filled in the tag color with white text; unselected
					// ones are outlined in the tag color on a near-white fill with colored text.
					if (userTags.indexOf(tag) != -1) {

						tagView.setTextColor(Color.parseColor("#ffffff"));

						((GradientDrawable) tagView.getBackground()).setStroke(
								0, Color.parseColor(tag.getColor()));

						((GradientDrawable) tagView.getBackground()).setColor(Color.parseColor(tag.getColor()));

					} else {

						tagView.setTextColor(Color.parseColor(tag.getColor()));

						((GradientDrawable) tagView.getBackground()).setStroke(
								1, Color.parseColor(tag.getColor()));

						((GradientDrawable) tagView.getBackground()).setColor(Color.parseColor("#fefefe"));

					}

					// The Tag is stored on the view so the click handler can tell which tag was
					// tapped.
					tagView.setTag(tag);

					tagView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							Tag tag = (Tag) view.getTag();
							NewTextView tagView = (NewTextView) view;

							// Toggles the tag's membership in userTagsNew and restyles the chip to
							// match; userTags is left as loaded.
							if (userTagsNew.indexOf(tag) == -1) {

								tagView.setTextColor(Color.parseColor("#ffffff"));

								((GradientDrawable) tagView.getBackground()).setStroke(
										0, Color.parseColor(tag.getColor()));

								((GradientDrawable) tagView.getBackground()).setColor(Color.parseColor(tag.getColor()));

								userTagsNew.add(tag);

							} else {

								tagView.setTextColor(Color.parseColor(tag.getColor()));

								((GradientDrawable) tagView.getBackground()).setStroke(
										1, Color.parseColor(tag.getColor()));

								((GradientDrawable) tagView.getBackground()).setColor(Color.parseColor("#fefefe"));

								userTagsNew.remove(tag);

							}

						}
					});  
					layoutTags.addView(tagView);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// A failed tag query hides the whole interests section.
				layoutInterests.setVisibility(View.GONE);
			}
		}

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 9 passes the picked or captured image to the helper, and 10 passes the crop
		// result; the crop listener below produces the bytes used on save. A cancelled pick or
		// crop passes nothing.
		if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
			try {
                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromPicture(0, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			try {

                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromCrop(2, new TakePhotoOrPickImageHelper.ResultFromCropListener() {
                    @Override
                    public void run(Activity activity) {

                        // Reads the cropped file the helper left in the app's files directory and
                        // scales it to exactly 512 by 512, so a 1024 by 768 crop is stretched
                        // rather than letterboxed. The bytes are kept as a PNG at quality 100 for
                        // the upload.
                        File file1 = new File(getActivity().getFilesDir(), "temp_pic_to_up.png");
                        selectedImage = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file1.getAbsolutePath()), 512, 512, false);

                        imageBytes = new ByteArrayOutputStream();
                        selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);

                        userPicture.setImageBitmap(selectedImage);

                        // Marks the picture as changed so SaveProfile will store the uploaded URL.
                        changedPicture = true;
                    }
                });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu so only this fragment's edit menu shows.
		if (menu.hasVisibleItems()) 
			menu.clear(); 
		inflater.inflate(R.menu.edit_profile, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean err = false;
		switch (item.getItemId()) {
			case R.id.action_save:

				GlobalContents.dismissKeyboard(mainActivity);
				mainActivity.setResult(100);

				// Name, role and company each need at least three characters. Every check runs, so
				// all bad fields show their errors at once.
				if (userName.getText().toString().equals("") || userName.getText().length() < 3) {
					userName.setError(getString(R.string.errTextTooShort));
					err = true;
				}

				// Email must have at least three characters and must then match
				// isValidEmailAddress.
				if (userEmail.getText().toString().equals("") || userEmail.getText().length() < 3) {
					userEmail.setError(getString(R.string.errTextTooShort));
					err = true;
				} else if (!isValidEmailAddress(userEmail.getText().toString())) {
					userEmail.setError(getString(R.string.errUsernameInvalid));
					err = true;
				}

				if (userRole.getText().toString().equals("") || userRole.getText().length() < 3) {
					userRole.setError(getString(R.string.errTextTooShort));
					err = true;
				}

				if (userCompany.getText().toString().equals("") || userCompany.getText().length() < 3) {
					userCompany.setError(getString(R.string.errTextTooShort));
					err = true;
				}

				// Phone is optional: an empty value passes, but one or two characters fail. City
				// is not checked.
				if (userPhone.getText().length() < 3 && !userPhone.getText().toString().equals("")) {
					userPhone.setError(getString(R.string.errTextTooShort));
					err = true;
				}
				if (!err) {

					// save profile data

					class SavePicture extends Delegate {

						private ProgressDialog dialog;

						public SavePicture() {

							if (imageBytes == null) {

								new SaveProfile(ProfileEditFragment.this, "");

							} else {
								dialog = new ProgressDialog(mainActivity);
								dialog.setMessage(getString(R.string.progress_please_wait));
								dialog.setIndeterminate(true);
								dialog.setCanceledOnTouchOutside(false);
								dialog.show();

								// The upload's response arrives in requestResults below through
								// this delegate.
								user.updatePicture(imageBytes, new DefAPI(this));
							}
						}

						@Override
						public void requestResults(boolean hasInternet, HttpResponse http_response, 
								JSONObject json_obj, String json_str) {
							// The isAdded check keeps the dialog from being dismissed once the
							// fragment has left its activity.
							if (isAdded() && dialog.isShowing()) {
								dialog.dismiss();
							}
							if (hasInternet) {
								if (http_response != null) {
									try {
										// The new image URL is read from the first element of the
										// response's data array. A missing key or a different
										// shape falls back to an empty URL, so the rest of the
										// profile is still saved.
										String imageUrl = json_obj.getJSONArray("data").getJSONObject(0).getString("url");
										new SaveProfile(ProfileEditFragment.this, imageUrl);
									} catch (JSONException e) {
										e.printStackTrace();
										new SaveProfile(ProfileEditFragment.this, "");
									}
								} else {
									new SaveProfile(ProfileEditFragment.this, "");
								}
							} else {
								new SaveProfile(ProfileEditFragment.this, "");
							}
						}

						@Override
						public Context getContext() {
							return mainActivity;
						}
					}
					new SavePicture();
				}
				break;

			case R.id.action_cancel:

				GlobalContents.dismissKeyboard(mainActivity);
				mainActivity.finish();

				break;
		}
		if (!err) getActivity().onBackPressed();

		return true;
	}

	public static boolean isValidEmailAddress(String email) {
		String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
		java.util.regex.Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * Delegate for the current event's privacy switch: construction loads the setting at once, and
	 * SaveProfile later calls updatePrivacy with the switch state inverted.
	 */
	class PrivacyManager extends Delegate {

		private DefAPI api;
		/**
		 * 0 while a load is pending and 1 after an update is sent; requestResults acts only while
		 * it is 0.
		 */
		private int type = 0;

		public PrivacyManager() {
			api = new DefAPI(this);
			loadPrivacy();
		}

		public void loadPrivacy() {
			type = 0;
			user.loadPrivacy(currentEvent.getEventID(), api);
		}

		public void updatePrivacy(boolean checked) {
			type = 1;
			user.updatePrivacy(currentEvent.getEventID(), checked, api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse http_response, JSONObject json_obj, String json_str) {
			if (type == 0) {
				switchPrivate.setVisibility(View.VISIBLE);
				loadPrivate.setVisibility(View.GONE);

				// Checked is the state shown when the request fails or the response can't be read.
				switchPrivate.setChecked(true);

				if (hasInternet) {
					if (http_response.getStatusLine().getStatusCode() == 200) {
						try {
							JSONObject dataPrivacy = json_obj.getJSONArray("data").getJSONObject(0);
							// A nonzero private flag leaves the switch unchecked, so checked means
							// the profile is not private.
							switchPrivate.setChecked(dataPrivacy.getInt("private") != 0 ? false : true);
						} catch (JSONException e) {}
					}
				}
			}
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int order, int viewId) {
		}

		@Override
		public Context getContext() {
			return null;
		}
	}
}
