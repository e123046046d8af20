/*
 * Shows the profile of the person held by the hosting PersonActivity. onCreateView reads that
 * person, the signed-in user, the current event and the company settings from GlobalContents, then
 * fills the text and picture views. It hides each action whose data or feature flag is missing and
 * wires the rest to an Intent plus a tracking record under the current event. The favorite pair
 * swaps visibility and writes the person back through saveToBD. sendMessage shows a dialog whose
 * OK button builds a SendMessage delegate; the delegate posts the typed text through
 * News.createForPerson and turns the HTTP outcome into a toast.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.MeetingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PersonScheduleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking.Data;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class PersonFragment extends Fragment {
	
	/**
	 * The person whose profile is shown, taken from mainActivity.currentPerson in onCreateView.
	 * The click listeners read it at click time, so they see later changes to the same object,
	 * such as the favorite state.
	 */
	private Person user;
	private View rootView = null;
	private PersonActivity mainActivity = null;
	private Event currentEvent;
	
	private AlertDialog.Builder dialogBuilder = null;
	private AlertDialog dialog = null;
	/**
	 * Set only by sendMessage and read by the SendMessage constructor after the dialog has been
	 * dismissed, so it is null until sendMessage has run.
	 */
	private EditText message;
	/**
	 * Kept from onCreateView so sendMessage can inflate the dialog layout against a parent (with
	 * attach set to false) and get its layout params resolved.
	 */
	private ViewGroup container;
	private GlobalContents globalContents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the fragment takes part in the options menu and onOptionsItemSelected receives
		// the home item.
		setHasOptionsMenu(true);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.container = container;
		// The cast throws ClassCastException under any host other than PersonActivity;
		// currentPerson and tracking are read from it throughout.
		mainActivity = (PersonActivity) getActivity();
		mainActivity.getSupportActionBar().setTitle(R.string.Profile);
		rootView = inflater.inflate(R.layout.fragment_person, container, false);
		
		TextView userName = (TextView) rootView.findViewById(R.id.textName);
		ImageView userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
		TextView userEmail = (TextView) rootView.findViewById(R.id.textUserEmail);
		TextView userPhone = (TextView) rootView.findViewById(R.id.textUserPhone);
		TextView userHeadline = (TextView) rootView.findViewById(R.id.textUserHeadline);
		TextView userCity = (TextView) rootView.findViewById(R.id.textUserCity);
		
		View actionFacebook = rootView.findViewById(R.id.actionFacebook);
		View actionLinkedIn = rootView.findViewById(R.id.actionLinkedIn);
		View actionSendEmail = rootView.findViewById(R.id.actionSendEmail);
		View actionCall = rootView.findViewById(R.id.actionCall);
		View actionAddToContacts = rootView.findViewById(R.id.actionAddToContacts);
		View actionSeeMeetings = rootView.findViewById(R.id.actionSeeMeetings);
		View actionSeeSchedule = rootView.findViewById(R.id.actionSeeSchedule);
		View buttonChat = rootView.findViewById(R.id.buttonChat);
		final View buttonFavorite = rootView.findViewById(R.id.buttonFavorite);
		final View buttonFavoriteActive = rootView.findViewById(R.id.buttonFavoriteActive);
		RowLayout layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
		View layoutInterests = rootView.findViewById(R.id.layoutInterests);
		View layoutMeeting = rootView.findViewById(R.id.layoutMeeting);
		View layoutSchedule = rootView.findViewById(R.id.layoutSchedule);

		globalContents = GlobalContents.getGlobalContents(getActivity());
		user = mainActivity.currentPerson;
		currentEvent = globalContents.getCurrentEvent();
		
		Person loggedUser = globalContents.getAuthenticatedUser();
		
		userName.setText(user.getName());
		
		// Initials shown in place of a missing picture
		String name = "";
		// Initials take the first letter of the first and last space-separated words. For example,
		// "ana maria silva" splits into three parts and gives "AS", while "ana" gives "A". An
		// empty name leaves the string empty.
		if( user.getName().trim().length()>0 ){
			String[] initials = user.getName().trim().split(" ");
			int len = initials.length;
			if(len>1){
				name = initials[0].substring(0, 1).toUpperCase() + initials[len-1].substring(0, 1).toUpperCase();
			}else{
				name = initials[0].substring(0, 1).toUpperCase();
			}
		}
		
		// An empty image string means there is no picture, so a bitmap of the initials is drawn
		// instead. Tapping the picture opens the full-screen viewer only when a real image URL
		// exists.
		if(!user.getImage().equals("")){
			globalContents.getImageLoader(user.getImage(), userPicture);
			userPicture.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
					i.putExtra("photoUrl", user.getImage());
					i.putExtra("display", true);
					mainActivity.startActivity(i);
				}
			});
		}else{
			userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity, name, true));
		}
		final CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());
		
		// When the company blocks emails, the address is never written into userEmail and the
		// send-email action is hidden. The null check covers layouts that lack that view.
		if(!companyTool.isBlockEmails()){
			if(!user.getEmail().equals("")){
				userEmail.setText(user.getEmail());
			}
		}else{
			if(actionSendEmail!=null)
				actionSendEmail.setVisibility(View.GONE);
		}
		if(!user.getHeadline().equals("")){
			userHeadline.setText(user.getHeadline());
		}
		if(!user.getTelephone().equals("")){
			userPhone.setText(user.getTelephone());
		}
		
		if(!user.getCity().equals("")){
			userCity.setText(user.getCity());
		}
		else{
			userCity.setVisibility(View.GONE);
		}
		
		// Both "0" and "" are treated as no linked Facebook account, so the button is hidden
		// instead of wired.
		if(user.getFacebookID().equals("0") || user.getFacebookID().equals("")){
			actionFacebook.setVisibility(View.GONE);
		}else{
			actionFacebook.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {				
					Intent intent = user.getOpenFacebookIntent(mainActivity);
					mainActivity.startActivity(intent);
					// Every tracked action records the event ID, a path naming the action, the
					// viewed person's ID and the current time in milliseconds.
					mainActivity.tracking.track(new Data(currentEvent.getEventID(),
							"action/person/facebook", user.getPersonID(), 
							new Date().getTime()));
				}
			});
		}
		
		// Staff users get the schedule action and never the meeting one. Other users see the
		// meeting section only when companyTool.isMeeting() is true, and the schedule section
		// keeps its layout default.
		if(loggedUser.isStaff(mainActivity)){
			layoutMeeting.setVisibility(View.GONE);
			layoutSchedule.setVisibility(View.VISIBLE);
			
			actionSeeSchedule.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), PersonScheduleActivity.class);
					intent.putExtra("personID", user.getPersonID());
					getActivity().startActivity(intent);
					GlobalContents.slideTransitionBegin(getActivity());
					
					mainActivity.tracking.track(new Data(currentEvent.getEventID(),
							"action/person/schedule", user.getPersonID(), 
							new Date().getTime()));
				}
			});
			
		}else {
			if(!companyTool.isMeeting()){
				layoutMeeting.setVisibility(View.GONE);
			}else{
				layoutMeeting.setVisibility(View.VISIBLE);
				
				actionSeeMeetings.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(), MeetingActivity.class);
						intent.putExtra("hostID", user.getPersonID());
						getActivity().startActivity(intent);
						GlobalContents.slideTransitionBegin(getActivity());
						
						mainActivity.tracking.track(new Data(currentEvent.getEventID(),
								"action/person/meeting", user.getPersonID(), 
								new Date().getTime()));
					}
				});
			}
		}
		
		if(user.getLinkedInID().equals("0") || user.getLinkedInID().equals("")){
			actionLinkedIn.setVisibility(View.GONE);
		}else{
			actionLinkedIn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent linkedinProfile = user.getOpenLinkedinIntent(mainActivity);					
					startActivity(linkedinProfile);
					mainActivity.tracking.track(new Data(currentEvent.getEventID(),
							"action/person/linkedin", user.getPersonID(), 
							new Date().getTime()));
				}
			});
		}
		
		buttonChat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent chat = new Intent(getActivity(), ChatActivity.class);
				chat.putExtra("personID", user.getPersonID());
				getActivity().startActivity(chat);
				GlobalContents.slideTransitionBegin(getActivity());
				mainActivity.tracking.track(new Data(currentEvent.getEventID(),
						"action/person/message", user.getPersonID(), 
						new Date().getTime()));
			}
		});
		
		// The WhatsApp flag only controls visibility; the listener below is attached either way.
		if(!companyTool.isWhatsApp()){
			actionAddToContacts.setVisibility(View.GONE);
		}

		actionAddToContacts.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// ACTION_INSERT with the Contacts content type opens the contacts app's
				// new-contact editor, prefilled with name, phone and, unless emails are blocked, email.
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.NAME, user.getName());
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, user.getTelephone());
				if(!companyTool.isBlockEmails()){
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL, user.getEmail());
				}
				startActivity(intent);
				
				mainActivity.tracking.track(new Data(currentEvent.getEventID(),
						"action/person/contact", user.getPersonID(), 
						new Date().getTime()));
			}
		});
		
		actionSendEmail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Intent.setType clears the data set on the line before, so the chooser offers
				// apps that handle text/plain ACTION_SEND. The recipient travels in EXTRA_EMAIL as
				// a one-element array.
				Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setData(Uri.parse("mailto:"));
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{user.getEmail()});
		        intent.putExtra(Intent.EXTRA_SUBJECT, "");
		        intent.putExtra(Intent.EXTRA_TEXT, "");
		        startActivity(Intent.createChooser(intent, getString(R.string.buttonSendEmail)));
		        
		        mainActivity.tracking.track(new Data(currentEvent.getEventID(),
						"action/person/email", user.getPersonID(), 
						new Date().getTime()));
			}
		});
		
		if(!user.getTelephone().equals("")){
			actionCall.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// ACTION_DIAL only opens the dialer with the number filled in, so no
					// call-phone permission is needed.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:"+user.getTelephone()));
					startActivity(intent);
					mainActivity.tracking.track(new Data(currentEvent.getEventID(),
							"action/person/call", user.getPersonID(), 
							new Date().getTime()));
				}
			});
		}else{
			actionCall.setVisibility(View.GONE);
		}

		// Each tag becomes a single-line, uppercase white label, ellipsized at the end. Its
		// background is cast to GradientDrawable, so R.drawable.tag_text must be a shape drawable.
		// The fill comes from Color.parseColor(tag.getColor()), which throws
		// IllegalArgumentException on a string it cannot parse.
		if(user.getTags(mainActivity).size()==0){
			layoutInterests.setVisibility(View.GONE);
		}else{
			for (Tag tag : user.getTags()){
				NewTextView tagTextView = new NewTextView(getActivity(), 2, 10);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				
				tagTextView.setHorizontallyScrolling(true);
				tagTextView.setPadding(8, 4, 8, 4);
				tagTextView.setEllipsize(TextUtils.TruncateAt.END);
				tagTextView.setSingleLine(true);
				tagTextView.setMaxLines(1);
				tagTextView.setTextColor(Color.parseColor("#ffffff"));
				tagTextView.setLayoutParams(params);
				tagTextView.setText(tag.getName().toUpperCase());
				tagTextView.setBackgroundResource(R.drawable.tag_text);
				GradientDrawable drawable = (GradientDrawable) tagTextView.getBackground();
				drawable.setColor(Color.parseColor(tag.getColor()));
				layoutTags.addView(tagTextView);
			}
		}
		
		// Exactly one of the two favorite buttons is visible at a time, and each click swaps them.
		if(user.isFavorite()){
			buttonFavorite.setVisibility(View.GONE);
			buttonFavoriteActive.setVisibility(View.VISIBLE);
		}
		else{
			buttonFavorite.setVisibility(View.VISIBLE);
			buttonFavoriteActive.setVisibility(View.GONE);
		}
		buttonFavorite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the signed-in user and current event along with the new state, then calls
				// saveToBD with the activity before the buttons are swapped.
				user.setFavorite(true, globalContents.getAuthenticatedUser(), currentEvent);
				user.saveToBD(getActivity());
				buttonFavorite.setVisibility(View.GONE);
				buttonFavoriteActive.setVisibility(View.VISIBLE);
			}
		});
		buttonFavoriteActive.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				user.setFavorite(false, globalContents.getAuthenticatedUser(), currentEvent);
				user.saveToBD(getActivity());
				buttonFavorite.setVisibility(View.VISIBLE);
				buttonFavoriteActive.setVisibility(View.GONE);
			}
		});
		
		return rootView;
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the home item is handled, and it finishes the host activity. True is returned for
		// every item, so nothing falls through to other handlers.
		switch (item.getItemId()) {
			case android.R.id.home:
				mainActivity.finish();
				break;
		}
		
		return true;

	}
	
	
	/**
	 * Inflates dialog_send_message, shows the recipient's name prefixed with "- ", and wires the
	 * dialog's own buttons rather than AlertDialog's. The buttons are looked up after show(), but
	 * they come from the same innerLayout view.
	 */
	private void sendMessage(){
		
		View innerLayout = mainActivity.getLayoutInflater().inflate(R.layout.dialog_send_message, container,false);
		
		TextView personName = (TextView) innerLayout.findViewById(R.id.personName);
		message = (EditText) innerLayout.findViewById(R.id.editMessage);
		
		personName.setText("- "+user.getName());
		
		dialogBuilder = new AlertDialog.Builder(mainActivity);
		dialogBuilder.setView(innerLayout);

		dialog = dialogBuilder.create();
		// A tap outside the dialog will not close it and drop the typed text; only Cancel or OK
		// close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		Button buttonOk = (Button) innerLayout.findViewById(R.id.buttonOk);
		
		Button buttonCancel = (Button) innerLayout.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				dialog.dismiss();
			}
		});
		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// The dialog is dismissed before the request starts. The EditText stays referenced
				// through the message field, so SendMessage can still read its text.
				dialog.dismiss();
				new SendMessage();
			}
		});
		
	}
	
	
	/**
	 * Delegate subclass for a single request: getAPI and getContext supply the DefAPI and the
	 * activity, bitmapDelegate stays empty because no images are involved, and requestResults
	 * receives the reply. Building one starts the request at once.
	 */
	class SendMessage extends Delegate {

		private DefAPI api;

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {

		}

		public SendMessage() {
			// The DefAPI is bound to this delegate, so the reply to the request below comes back
			// to requestResults.
			api = new DefAPI(this);
			
			GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
			
			// Sends the signed-in user's token, plus the event ID and the target person ID
			// converted to strings, along with the text read from message. The target comes from
			// mainActivity.currentPerson, the same object that onCreateView stored in user.
			News.createForPerson(globalContents.getAuthenticatedUser().getTokenID(),
					String.valueOf(globalContents.getCurrentEvent().getEventID()),
					String.valueOf(mainActivity.currentPerson.getPersonID()),
					message.getText().toString(),
					api);
		}

		@Override
		public void requestResults(boolean internet, HttpResponse response,
				JSONObject result, String error) {

			// When internet is false there is no response to inspect, so the network-error toast
			// appears directly. With a response, only status 200 counts as sent; any other code,
			// such as 404 or 500, shows the same network-error toast.
			if(internet){
				
				switch(response.getStatusLine().getStatusCode()){
				case 200:
					ToastHelper.make(R.string.toastMessageSent, mainActivity);
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, mainActivity);
					break;
				}
				
				
			}else{
				
				ToastHelper.make(R.string.toastNetworkError, mainActivity);
				
			}
			
		}
		
	}

}
