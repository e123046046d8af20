/*
 * Shows the current event taken from GlobalContents: its dates, location, description, wifi,
 * ticket link, email, cover image, a map marker and one advertisement, with actions for calendar,
 * sharing, materials, feedback and the staff tools. onResume reads the user and the event, binds
 * the layout through elaborateView, starts a silent refresh when UpdateManager asks for one, and
 * sets up the nested map. A refresh, whether silent or from pull-to-refresh, builds a
 * RefreshEventInformation request. On success it stores the new event, binds the view again, then
 * fetches tags and the user. Ads travel over EventBus: elaborateView posts a request, and
 * onAdFoundEvent shows the reply while the fragment is registered between onResume and onStop.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventInformationActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.AdvertisementService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class EventInformationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	// Set in onResume by casting the host activity, so the host must be a ToolbarActivity. It
	// supplies the action bar, tracking, the snackbar's coordinatorLayout and the context for
	// every intent and request.
	private ToolbarActivity mainActivity = null;
	// The app's own SwipeRefreshLayout subclass. It is looked up again on each elaborateView call,
	// and requestResults turns its spinner off.
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	// Listeners read this field when they fire, not when they are created, so after a refresh they
	// act on the newest event.
	private Event currentEvent;
	// Null when nobody is signed in. Requests then go out without a token, and the staff, feedback
	// and tag features are skipped. refreshUser replaces it with the newly fetched Person.
	private Person user;
	private GlobalContents globalContents;
	// The TextView that was long-pressed last. onCreateContextMenu sets it and
	// onContextItemSelected copies its text.
	private TextView forCopy = null;
	// Kept from onCreateView; every view lookup in elaborateView and onAdFoundEvent goes through
	// it.
	private View rootView;
	private CompanyTool companyTool;
	// Fetched only while still null. Once a map is obtained, the marker and camera move happen
	// only once for this fragment instance, not on every resume.
	private GoogleMap mMap;
	private SupportMapFragment mapF;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    // Inflates without attaching, because the fragment manager adds the view itself, and keeps
	    // the result in rootView.
	    return rootView = inflater.inflate(R.layout.fragment_event_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
	    super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume()
	{      
	    super.onResume();
	    // EventBus throws if an object registers twice, so the check guards resumes that were not
	    // preceded by onStop.
	    if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}
	    setHasOptionsMenu(true);
	    // The next four reads must come before elaborateView, which uses all of them.
	    companyTool = GlobalContents.getCompanyTool(getActivity());
		globalContents = GlobalContents.getGlobalContents(getActivity());
		user = globalContents.getAuthenticatedUser();
		currentEvent = globalContents.getCurrentEvent();
		mainActivity = (ToolbarActivity) getActivity();
		// The title comes from companyTool.getTabText for the "event" key, which is also given the
		// event name.
		mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("event", currentEvent.getName()));
		mainActivity.getSupportActionBar().setDisplayUseLogoEnabled(true);
		elaborateView();
		// refresh(false) does not show the spinner; the request itself is the same one a pull
		// starts.
		boolean shouldUpdate = UpdateManager.shouldUpdate("event", mainActivity);
		if (shouldUpdate)
		{
			refresh(false);
		}
		// The map is a child fragment. Reusing the one found by id after a recreation keeps a
		// second map fragment from being added to the same container.
		FragmentManager fm = getChildFragmentManager();
	    mapF = ((SupportMapFragment) fm.findFragmentById(R.id.map));
	    if (mapF == null)
	    {
	    	mapF = SupportMapFragment.newInstance();
	        fm.beginTransaction().replace(R.id.map, mapF).commit();
	    }
	    if (mMap == null) 
	    {
	        // Try to obtain the map from the SupportMapFragment.
	        mMap = mapF.getMap();
	        // Check if we were successful in obtaining the map.
	        if (mMap != null) 
	        {
	            // The event's latitude and longitude are strings here and must parse as doubles.
	            // The same point is used for the marker and for the camera, at zoom level 15.
	            mMap.addMarker( new MarkerOptions()
	            		.position( new LatLng( Double.parseDouble(currentEvent.getLatitude()), Double.parseDouble(currentEvent.getLongitude()) ) ) 
	            		.title( currentEvent.getName() ) );
	            mMap.animateCamera( CameraUpdateFactory.newLatLngZoom( new LatLng( Double.parseDouble(currentEvent.getLatitude()), Double.parseDouble(currentEvent.getLongitude()) ), 15 ) );
	        }
	    }
	}

	// Binds every field of currentEvent to the layout and wires the click and touch handlers. It
	// runs again after each successful refresh, so each call replaces the listeners and visibility
	// set by the previous call. Views are never turned back to VISIBLE, except the wifi,
	// description, URL and email rows and the feedback button.
	private void elaborateView()
	{
		if (user != null)
		{
			user.isStaff(mainActivity);
		}
		// The refresh listener and the colours are set again on every call. This is harmless,
		// because the same layout and the same listener are used.
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		TextView eventDateBegin = (TextView) rootView.findViewById(R.id.eventDateBegin);
		TextView eventDateEnd = (TextView) rootView.findViewById(R.id.eventDateEnd);
		TextView eventLocation = (TextView) rootView.findViewById(R.id.eventLocation);
		TextView eventDescription = (TextView) rootView.findViewById(R.id.eventDescription);
		View layoutDescription = rootView.findViewById(R.id.layoutDescription);
		TextView eventWifi = (TextView) rootView.findViewById(R.id.eventWifi);
		
		View layoutInteractions = rootView.findViewById(R.id.layoutInteractions);
		View layoutWifi = rootView.findViewById(R.id.layoutWifi);
		
		// Long-pressing any of these five TextViews opens the copy menu built in
		// onCreateContextMenu.
		registerForContextMenu(eventLocation);
		registerForContextMenu(eventDescription);
		registerForContextMenu(eventDateBegin);
		registerForContextMenu(eventDateEnd);
		registerForContextMenu(eventWifi);
		
		// This local hides the field of the same name, so the material and feedback checks below
		// use a fresh lookup.
		CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());
		TextView eventFugleman = (TextView) rootView.findViewById(R.id.eventFugleman);
		TextView eventURL = (TextView) rootView.findViewById(R.id.eventURL);
		TextView eventEmail = (TextView) rootView.findViewById(R.id.eventEmail);
		ImageView eventCover = (ImageView) rootView.findViewById(R.id.eventCover);
		View actionSendFeedback = rootView.findViewById(R.id.actionSendFeedback);
		View actionSeeMaterials = rootView.findViewById(R.id.actionSeeMaterials);
		View actionSaveToCalendar = rootView.findViewById(R.id.actionSaveToCalendar);
		View actionShare = rootView.findViewById(R.id.actionShare);
		View actionSendMessage = rootView.findViewById(R.id.actionSendMessage);
		View actionEdit = rootView.findViewById(R.id.actionEdit);
		View layoutURL = rootView.findViewById(R.id.layoutURL);
		View layoutEmail = rootView.findViewById(R.id.layoutEmail);

		if(currentEvent == null)
		{
			currentEvent = globalContents.getCurrentEvent();
		}
		
		// Only signed-in staff get the message and edit actions. Everyone else has the whole
		// actionStaff container hidden, so those two buttons never get listeners.
		if (user != null && user.isStaff(getActivity()))
		{
			actionSendMessage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
					Intent intent = new Intent(mainActivity, SendMessageActivity.class);
					intent.putExtra("TARGET", 0);
					// Started on the activity rather than on the fragment, so request code 4 comes
					// back to the activity's onActivityResult.
					mainActivity.startActivityForResult(intent, 4);
					mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
				}
			});
			actionEdit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
					// Inside EventActivity the edit screen is swapped in as a fragment. Any other
					// host is cast to EventInformationActivity, which throws for a host of another
					// type.
					if (mainActivity instanceof EventActivity)
					{
						((EventActivity) mainActivity).loadFragment(EventActivity.Type.EVENT_EDIT, false);
					}
					else
					{
						((EventInformationActivity) mainActivity).loadEdit();
					}
					
				}
			});
		}
		else
		{
			rootView.findViewById(R.id.actionStaff).setVisibility(View.GONE);
		}
		
		actionSaveToCalendar.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// Opens a calendar insert screen. Event times are stored in seconds, and the
				// calendar expects milliseconds: for example, 1500000000 becomes 1500000000000.
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", Long.parseLong(currentEvent.getDateBegin()) * 1000);
				intent.putExtra("allDay", false);
				intent.putExtra("endTime", Long.parseLong(currentEvent.getDateEnd()) * 1000);
				intent.putExtra("title", currentEvent.getName());
				intent.putExtra("description", currentEvent.getDescription());
				intent.putExtra("eventLocation", currentEvent.getAddress() + " - "+ currentEvent.getCity() + ", " + currentEvent.getState());
				startActivity(intent);
			}
		});
		
		actionShare.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				((ToolbarActivity)mainActivity).tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/share/event", 0, new Date().getTime()));
				
				// Both texts are built once per tap. The Twitter text puts the account handle and
				// the nickname hashtag into its template, and the Facebook text puts the hashtag
				// and the event's page link into its own.
				String twitterText = String.format(mainActivity.getString(R.string.twitter_event_share), "@sampleapp", "#" + currentEvent.getNickname());
				String facebookText = String.format(mainActivity.getString(R.string.facebook_event_share), "#" + currentEvent.getNickname(), "http://app.example/" + currentEvent.getNickname() + "/#front");
				
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				// The image/jpeg type is only used to find apps that accept ACTION_SEND. The
				// intents actually sent are text/plain, so an app that takes text but not images
				// is not offered.
				intent.setType("image/jpeg");
				
				PackageManager packManager = mainActivity.getPackageManager();
				List<ResolveInfo> resInfo = packManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				
				int count = 0;
				
				// If no app matches at all, nothing happens and no toast is shown. The toast only
				// covers apps that were found but are not among the three targets.
				if(!resInfo.isEmpty())
				{
				    // Only Facebook, Twitter and WhatsApp are offered as share targets
				    for (ResolveInfo resolveInfo : resInfo)
				    {
				        String packageName = resolveInfo.activityInfo.packageName;
				        
				        Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				        targetedShareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				        targetedShareIntent.setType("text/plain");
				        // Facebook and WhatsApp are matched by a substring of the package name,
				        // Twitter by its package prefix. WhatsApp gets the Facebook text, because
				        // that text carries the link.
				        if(packageName.contains("facebook"))
				        {
				            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, facebookText);
				        }
				        else if (packageName.startsWith("com.twitter.android"))
				        {
				        	targetedShareIntent.putExtra(Intent.EXTRA_TEXT, twitterText);
				        }
				        else if (packageName.contains("whatsapp"))
				        {
				        	targetedShareIntent.putExtra(Intent.EXTRA_TEXT, facebookText);
				        }
				        else
				        {
				            continue;
				        }
				        targetedShareIntent.setPackage(packageName);
				        targetedShareIntents.add(targetedShareIntent);
				        
				        count++;
				    }
				    
				    if(count == 0)
				    {
				    	ToastHelper.make(R.string.toastNoAppToShare, mainActivity);
				    }
				    else
				    {
					    // The first targeted intent becomes the chooser's main entry and the rest
					    // go in EXTRA_INITIAL_INTENTS. With three matches, that is one main entry
					    // plus two extras.
					    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.action_share));
					    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
					    startActivity(chooserIntent);
				    }
				}
				
			}
			
		});
		
		// The materials action is hidden unless the company turns materials on.
		if(! companyTool.isMaterial())
		{
			actionSeeMaterials.setVisibility(View.GONE);
		}
		else
		{
			actionSeeMaterials.setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(mainActivity, MaterialsActivity.class);
					mainActivity.startActivity(intent);
					GlobalContents.slideTransitionBegin(mainActivity);
				}
				
			});
		}
		// The bundled cover is set first, so the placeholder shows while the loader works, or
		// stays when the event uses the default cover path.
		eventCover.setImageResource(R.drawable.event_cover);
		if (!currentEvent.getCover().equals("images/512-InEvent-iOS.png"))
		{
			globalContents.getImageLoader(currentEvent.getCover(), eventCover);
		}
		eventFugleman.setText(getString(R.string.organizedBy) + " " + currentEvent.getFugleman());
		
		// Both dates are stored in seconds. Any exception here, such as a date that is not a
		// number, leaves the two date texts as they were, with no message.
		try
		{
			Calendar dateBeginC = Calendar.getInstance();
			dateBeginC.setTimeInMillis(Long.parseLong(currentEvent.getDateBegin()) * 1000);
			
			Calendar dateEndC = Calendar.getInstance();
			dateEndC.setTimeInMillis(Long.parseLong(currentEvent.getDateEnd()) * 1000);
			
			Locale current = getResources().getConfiguration().locale;
			SimpleDateFormat formatterDateTime;
	
			// The pattern depends on the device language. Portuguese gets day, month name and a
			// 24-hour time; every other language gets month name, day and a 12-hour time with
			// AM/PM.
			if(current.getLanguage().equals("pt"))
		    {
				formatterDateTime = UTCDate.format("dd 'de' MMMM '\u00e0s' HH:mm");
		    }
			else
		    {
				formatterDateTime = UTCDate.format("MMMM, dd 'at' hh:mm a");
		    }
			
			SpannableString dateBegin = new SpannableString(formatterDateTime.format(dateBeginC.getTime()));
			// A span flag of 0 is enough, because the text is never edited after the underline is
			// set.
			dateBegin.setSpan(new UnderlineSpan(), 0, dateBegin.length(), 0);
			
			SpannableString dateEnd = new SpannableString(formatterDateTime.format(dateEndC.getTime()));
			dateEnd.setSpan(new UnderlineSpan(), 0, dateEnd.length(), 0);
			
			eventDateBegin.setText(dateBegin);
			eventDateEnd.setText(dateEnd);
		}
		catch (Exception e)
		{
			
		}
		
		
		
		// An empty wifi string hides the whole wifi row.
		if (currentEvent.getWireless().equals(""))
		{
			layoutWifi.setVisibility(View.GONE);
		}
		else
		{
			layoutWifi.setVisibility(View.VISIBLE);
			eventWifi.setText(currentEvent.getWireless());
		}
		
		// The description is shown as HTML. Whether the row is visible depends on the raw string,
		// so markup that renders as nothing still keeps the row.
		eventDescription.setText(Html.fromHtml(currentEvent.getDescription()));
		
		if(currentEvent.getDescription().equals(""))
		{
			layoutDescription.setVisibility(View.GONE);
		}
		else
		{
			layoutDescription.setVisibility(View.VISIBLE);
		}
		
		SpannableString address = new SpannableString(currentEvent.getAddress() + " - " + currentEvent.getCity() + ", " + currentEvent.getState());
		address.setSpan(new UnderlineSpan(), 0, address.length(), 0);
		eventLocation.setText(address);
		
		SpannableString url = new SpannableString(currentEvent.getTicketURL());
		url.setSpan(new UnderlineSpan(), 0, url.length(), 0);
		eventURL.setText(url);
		
		// An empty ticket URL hides its row. The text and the listener are still set, for the next
		// time the row is shown.
		if(currentEvent.getTicketURL().length() == 0)
		{
			layoutURL.setVisibility(View.GONE);
		}
		else
		{
			layoutURL.setVisibility(View.VISIBLE);
		}
		
		// Only ACTION_UP opens the link and consumes the event. Returning false for the other
		// actions leaves them to the view's own handling.
		eventURL.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentEvent.getTicketURL()));
					mainActivity.startActivity(intent);
				}
				else
				{
					return false;
				}
				return true;
			}
			
		});
		
		SpannableString email = new SpannableString(currentEvent.getEmail());
		email.setSpan(new UnderlineSpan(), 0, email.length(), 0);
		eventEmail.setText(email);
		
		if(currentEvent.getEmail().length() == 0)
		{
			layoutEmail.setVisibility(View.GONE);
		}
		else
		{
			layoutEmail.setVisibility(View.VISIBLE);
		}
		
		eventEmail.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// The address goes in as a one-element EXTRA_EMAIL array, and a chooser lets
					// the user pick the mail app.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setData(Uri.parse("mailto:"));
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { currentEvent.getEmail() });
					mainActivity.startActivity(Intent.createChooser(intent, getString(R.string.buttonSendEmail)));
				}
				else
				{
					return false;
				}
				return true;
			}
			
		});
		
		eventLocation.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// Locale.ENGLISH keeps the %d zoom value in ASCII digits whatever the device
					// locale. The address is URL encoded, all but its spaces and commas, before it is
					// inserted, so a '&' or '#' in it cannot end the query.
					String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%s&z=%d", Uri.encode(currentEvent.getAddress() + ", " + currentEvent.getCity() + " - " + currentEvent.getState(), " ,"), 15);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					mainActivity.startActivity(intent);
				}
				else
				{
					return false;
				}
				return true;
			}
			
		});
		
		// Tapping either date opens the same calendar insert screen as actionSaveToCalendar.
		// Because DOWN returns false, the view still detects a long press for the copy menu.
		eventDateBegin.setOnTouchListener(new View.OnTouchListener()
		{
			
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					intent.putExtra("beginTime", Long.parseLong(currentEvent.getDateBegin()) * 1000);
					intent.putExtra("allDay", false);
					intent.putExtra("endTime", Long.parseLong(currentEvent.getDateEnd()) * 1000);
					intent.putExtra("title", currentEvent.getName());
					intent.putExtra("description", currentEvent.getDescription());
					intent.putExtra("eventLocation", currentEvent.getAddress() + " - "+ currentEvent.getCity() + ", " + currentEvent.getState());
					startActivity(intent);
				}
				else
				{
					return false;
				}
				return true;
			}
			
		});
		
		eventDateEnd.setOnTouchListener(new View.OnTouchListener()
		{
			
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					intent.putExtra("beginTime", Long.parseLong(currentEvent.getDateBegin()) * 1000);
					intent.putExtra("allDay", false);
					intent.putExtra("endTime", Long.parseLong(currentEvent.getDateEnd()) * 1000);
					intent.putExtra("title", currentEvent.getName());
					intent.putExtra("description", currentEvent.getDescription());
					intent.putExtra("eventLocation", currentEvent.getAddress() + " - "+ currentEvent.getCity() + ", " + currentEvent.getState());
					startActivity(intent);
				}
				else
				{
					return false;
				}
				return true;
			}
			
		});
		
		// The tap is tracked first, then the feedback screen opens with the event's id.
		actionSendFeedback.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				((ToolbarActivity)mainActivity).tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/event/feedback", 0, new Date().getTime()));
				Intent intent = new Intent(getActivity(), DialogFeedbackActivity.class);
				intent.putExtra("eventID", currentEvent.getEventID());
				startActivity(intent);
			}
		});
		
		
		// Feedback needs both a signed-in user and the company setting.
		if (user != null && companyTool.isFeedback())
		{
			actionSendFeedback.setVisibility(View.VISIBLE);
		}
		else
		{
			actionSendFeedback.setVisibility(View.GONE);
		}
		
		// With no user and no materials, the interaction row is hidden.
		if (user == null && ! companyTool.isMaterial())
		{
			layoutInteractions.setVisibility(View.GONE);
		}
				
		View layoutMainAd = rootView.findViewById(R.id.layoutMainAd);
		ImageView mainAdView = (ImageView) rootView.findViewById(R.id.mainAd);
		// The reply comes back through onAdFoundEvent, and only while this fragment is registered
		// on the bus.
		EventBus.getDefault().post(new AdvertisementService.AdFindEvent(currentEvent));
	}

	// Runs on the main thread, so it may touch views directly.
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAdFoundEvent(AdvertisementService.AdFoundEvent event)
	{
		View layoutMainAd = rootView.findViewById(R.id.layoutMainAd);
		ImageView mainAd = (ImageView) rootView.findViewById(R.id.mainAd);
		if (event.response != null && event.response.body() != null)
		{
			// The first entry whose "main" field is "1" is shown: its image is loaded, a click
			// opens its link when the link is not empty, and its adID is tracked. Then the loop
			// stops. If no entry qualifies, the ad layout is left unchanged. Each entry needs a
			// "main" string, and the chosen one also needs "image", "link" and "adID".
			JsonArray jsonArray = event.response.body().getAsJsonArray("data");
			for (int i = 0; i < jsonArray.size(); i++)
			{
				JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
				String main = jsonObject.get("main").getAsString();
				if (!main.isEmpty()) {
					if (main.equals("1")) {
						layoutMainAd.setVisibility(View.VISIBLE);
						String image = jsonObject.get("image").getAsString();
						globalContents.getImageLoader(image, mainAd);
						String link = jsonObject.get("link").getAsString();
						if (!link.equals("")) {
							mainAd.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
									startActivity(intent);
								}
							});
						}
						int adID = jsonObject.get("adID").getAsInt();
						((ToolbarActivity) mainActivity).tracking
								.track(new Tracking.Data(currentEvent.getEventID(), "passive/ad/event", adID, new Date().getTime()));
						break;
					}
				}
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// This pairs with the registration in onResume. Replies posted after onStop are not
		// delivered to this fragment.
		EventBus.getDefault().unregister(this);
	}

	private void refresh(boolean loud)
	{
		// A loud refresh shows the spinner; requestResults hides it again.
		if (loud) mPullToRefreshLayout.setRefreshing(true);
		onRefresh();
	}

	public void refreshWithDelay()
	{
		// A Handler built with no argument posts to the calling thread's looper. After 250 ms it
		// runs a loud refresh.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				refresh(true);
			}
		}, 250);
	}

	@Override
	public void onRefresh()
	{
		// The constructor sends the request, and DefAPI delivers the reply to requestResults on
		// this instance.
		new RefreshEventInformation();
	}

	class RefreshEventInformation extends Delegate
	{

		public RefreshEventInformation()
		{
			// A signed-in user refreshes with a token; otherwise the tokenless refresh is used.
			if (user != null)
			{
				currentEvent.refresh(user.getTokenID(), new DefAPI(this));
			}
			else
			{
				currentEvent.refresh(new DefAPI(this));
			}
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value)
		{
			if (hasInternet)
			{
				switch (response.getStatusLine().getStatusCode())
				{
				case HttpStatus.SC_OK:
					try
					{
						// The first element of "data" becomes the new event. It is saved, made
						// current both here and in GlobalContents, and stored for the session
						// before the view is bound again.
						JSONObject obj = result.getJSONArray("data").getJSONObject(0);
						Event event = new Event(obj);
						event.saveToBD(mainActivity);
						currentEvent = event;
						globalContents.setCurrentEvent(event);
						globalContents.storeCurrentEventForSession();
						// An IllegalStateException, such as one from getString while the fragment
						// is detached, returns from the method. refreshTags, refreshUser and the
						// setRefreshing(false) below are then not reached.
						try
						{
							elaborateView();
							refreshTags();
							refreshUser();
							// This break ends the switch, so tags and user are only fetched after
							// the view was rebuilt without error.
							break;
						}
						catch (IllegalStateException e)
						{
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
					}
					break;
	
				default:
					SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
				}
			}
			else
			{
				SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
			}
			// Reached on every path except the early return above, and it stops the spinner for
			// both loud and silent refreshes.
			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public Context getContext()
		{
			return mainActivity;
		}
		
		/**
		 * Fetches the user for this event. Each tag gets the event id, is bound to the old user
		 * and is saved. A new Person is then built with the same token and replaces the user both
		 * in GlobalContents and in this fragment.
		 */
		private void refreshUser()
		{
			if (user != null)
			{
				user.refresh(String.valueOf(currentEvent.getEventID()), new DefAPI(new Delegate()
				{
					
					@Override
					public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value)
					{
						if (hasInternet)
						{
							switch (response.getStatusLine().getStatusCode())
							{
							case HttpStatus.SC_OK:
								try
								{
									JSONObject userJson = result.getJSONArray("data").getJSONObject(0);
									// The token is written into the JSON and set again on the new
									// Person, so the new user keeps the token sent with the
									// request.
									userJson.put("tokenID", user.getTokenID());
									JSONArray tags = userJson.getJSONArray("tags");
									for (int i = 0; i < tags.length(); i++)
									{
										JSONObject tagJson = tags.getJSONObject(i);
										tagJson.put("eventID", currentEvent.getEventID());
										Tag tag = new Tag(tagJson);
										user.bindTag(tag, mainActivity);
										tag.saveToBD(mainActivity);
									}
									Person newUser = new Person(userJson);
									newUser.setTokenID(user.getTokenID());
									globalContents.setAuthenticatedUser(newUser);
									user = newUser;
								}
								catch (JSONException e)
								{
									e.printStackTrace();
									SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
								}
								break;

							default:
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							}
						}
						else
						{
							SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						}
					}
					
					@Override
					public Context getContext()
					{
						return mainActivity;
					}
				}));
			}
		}
		
		/**
		 * Saves each tag from the event's tag list. Unlike refreshUser, it adds no event id to the
		 * JSON. The two requests start one after the other, and nothing sets the order of their
		 * replies.
		 */
		private void refreshTags()
		{
			if (user != null)
			{
				currentEvent.getTags(user.getTokenID(), new DefAPI(new Delegate()
				{
					
					@Override
					public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value)
					{
						if (hasInternet)
						{
							switch (response.getStatusLine().getStatusCode())
							{
							case HttpStatus.SC_OK:
								try
								{
									JSONArray tags = result.getJSONArray("data");
									for (int i = 0; i < tags.length(); i++)
									{
										Tag tag = new Tag(tags.getJSONObject(i));
										tag.saveToBD(mainActivity);
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
									SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
								}
								break;

							default:
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							}
						}
						else
						{
							SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						}
					}
					
					@Override
					public Context getContext()
					{
						return mainActivity;
					}
				}));
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The menu is cleared before inflating so that repeated opens do not add duplicate items.
		// The cast holds because only TextViews are registered for this menu.
		menu.clear();
		mainActivity.getMenuInflater().inflate(R.menu.copy_share, menu);
		forCopy = (TextView) v;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_copy:
			{
				ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				// Only the copy item has handling here; every other item falls to default. super's
				// result is returned in both cases.
				clipboard.setText(forCopy.getText());
				ToastHelper.make(R.string.toastTextCopied, mainActivity);
				break;
			}
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

}
