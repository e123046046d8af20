/*
 * Shows one sponsor's logo, website, email, phone and bio, taken from the hosting
 * SponsorActivity's currentSponsor. An empty field hides its action button or, for the bio, its
 * whole section. Tapping an action opens a browser, a mail chooser or the dialer, then records a
 * tracking entry made of the current event ID, an action path, the sponsor ID and the current time
 * in milliseconds. Tapping the logo opens it full screen.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SponsorActivity;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class SponsorFragment extends Fragment {

	private View rootView = null;
	private SponsorActivity mainActivity = null;
	private ViewGroup container;
	private GlobalContents globalContents;
	private AlertDialog.Builder dialogBuilder = null;
	private AlertDialog dialog = null;
	private EditText message;
	private Sponsor sponsor;
	private Event currentEvent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Yes, we have options menu.
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.container = container;
		// The host must be a SponsorActivity, because the sponsor and the tracking object are read
		// from it.
		this.mainActivity = (SponsorActivity) getActivity();

		this.rootView = inflater.inflate(R.layout.fragment_sponsor, container,
				false);

		ImageView sponsorLogo = (ImageView) this.rootView
				.findViewById(R.id.sponsorLogo);
		TextView sponsorWebsite = (TextView) this.rootView
				.findViewById(R.id.sponsorWebsite);
		TextView sponsorEmail = (TextView) this.rootView
				.findViewById(R.id.sponsorEmail);
		TextView sponsorTelephone = (TextView) this.rootView
				.findViewById(R.id.sponsorTelephone);
		TextView sponsorBio = (TextView) this.rootView
				.findViewById(R.id.sponsorBio);

		View actionSendEmail = this.rootView.findViewById(R.id.actionSendEmail);
		View actionCall = this.rootView.findViewById(R.id.actionCall);
		View actionOpenWebsite = this.rootView
				.findViewById(R.id.actionOpenWebsite);

		View layoutInformation = this.rootView
				.findViewById(R.id.layoutInformation);
		View layoutBio = this.rootView.findViewById(R.id.layoutBio);

		this.globalContents = GlobalContents
				.getGlobalContents(getActivity());
		this.sponsor = this.mainActivity.currentSponsor;
		this.currentEvent = this.globalContents.getCurrentEvent();

		// Logo loading and the full-screen tap are set up only when a logo URL exists, so an empty
		// logo leaves the image untouched and not clickable.
		if (!this.sponsor.getLogo().equals("")) {
			this.globalContents.getImageLoader(this.sponsor.getLogo(),
					sponsorLogo);

			sponsorLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SponsorFragment.this.mainActivity,
							FullScreenSinglePhotoActivity.class);
					intent.putExtra("photoUrl",
							SponsorFragment.this.sponsor.getLogo());
					intent.putExtra("display", true);
					SponsorFragment.this.mainActivity.startActivity(intent);
				}

			});
		}

		if (!this.sponsor.getWebsite().equals("")) {
			sponsorWebsite.setText(this.sponsor.getWebsite());
		} else {
			actionOpenWebsite.setVisibility(View.GONE);
		}

		if (!this.sponsor.getEmail().equals("")) {
			sponsorEmail.setText(this.sponsor.getEmail());
		} else {
			actionSendEmail.setVisibility(View.GONE);
		}

		if (!this.sponsor.getTelephone().equals("")) {
			sponsorTelephone.setText(this.sponsor.getTelephone());
		} else {
			actionCall.setVisibility(View.GONE);
		}

		// The bio is registered for a context menu on the host activity; with no bio, both the
		// section and the text view are hidden.
		if (!this.sponsor.getBio().equals("")) {
			sponsorBio.setText(this.sponsor.getBio());
			this.mainActivity.registerForContextMenu(sponsorBio);
		} else {
			layoutBio.setVisibility(View.GONE);
			sponsorBio.setVisibility(View.GONE);
		}

		actionOpenWebsite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String url = SponsorFragment.this.sponsor.getWebsite();
				if (!url.contains("http")) {
					url = "http://" + url;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
				// Tracking runs after startActivity; the action path tells website, email and call
				// apart.
				SponsorFragment.this.mainActivity.tracking
						.track(new Tracking.Data(SponsorFragment.this.currentEvent
								.getEventID(), "action/sponsor/website",
								SponsorFragment.this.sponsor.getSponsorID(), new Date()
										.getTime()));
			}

		});

		actionSendEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mail is addressed to the sponsor's email, with an empty subject and body,
				// and is sent through a chooser so the user picks the app.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setData(Uri.parse("mailto:"));
				sendIntent.setType("text/plain");
				sendIntent
						.putExtra(
								android.content.Intent.EXTRA_EMAIL,
								new String[] { SponsorFragment.this.sponsor
										.getEmail() });
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(sendIntent,
						getString(R.string.buttonSendEmail)));
				SponsorFragment.this.mainActivity.tracking
						.track(new Tracking.Data(SponsorFragment.this.currentEvent
								.getEventID(), "action/sponsor/email",
								SponsorFragment.this.sponsor.getSponsorID(), new Date()
										.getTime()));
			}

		});

		actionCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent dial = new Intent(Intent.ACTION_DIAL);
				// ACTION_DIAL only fills the dialer with the number; the user still places the
				// call.
				dial.setData(Uri.parse("tel:"
						+ SponsorFragment.this.sponsor.getTelephone()));
				startActivity(dial);
				SponsorFragment.this.mainActivity.tracking
						.track(new Tracking.Data(SponsorFragment.this.currentEvent
								.getEventID(), "action/sponsor/call",
								SponsorFragment.this.sponsor.getSponsorID(), new Date()
										.getTime()));
			}

		});

		return this.rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The Home/Up button closes the activity
		switch (item.getItemId()) {

		case android.R.id.home:

			this.mainActivity.finish();
			break;
		default:
			break;

		}
		// Every item is reported as handled, including ones other than Home, so nothing else in
		// the chain receives them.
		return true;
	}
}
