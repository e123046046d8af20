/*
 * Shows the signed-in user's profile: picture or generated initials, contact fields, tags, a QR
 * code for scanner companies, sign-out, and links to Facebook and LinkedIn. onCreateView caches
 * the company settings, then onViewCreated reads the authenticated user from GlobalContents, fills
 * the views and wires the click handlers. Facebook linking is a chain: SimpleFacebook login, a
 * profile fetch, a DefAPI edit of facebookID through UpdateUser, and on HTTP 200 an access-token
 * upload through UpdateFacebook, which saves the user and swaps in a fresh copy of this fragment.
 * The user, host activity and progress dialog are fields because those nested callbacks share
 * them. Returning from profile editing or LinkedIn linking restarts ProfileActivity.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.LinkLinkedInActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.ProfileEditActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ProfileFragment extends Fragment {

    public static String TAG = "EventActivity$ProfileFragment";

    /**
     * Set in onViewCreated, so it stays null until the view exists; the menu handler and
     * onActivityResult use it and rely on that having happened.
     */
    private ToolbarActivity mainActivity = null;
    private GlobalContents globalContents;

    /**
     * The same Person object that the Facebook callbacks mutate and that UpdateFacebook later
     * saves and re-registers as the authenticated user.
     */
    private Person user;
    /**
     * Shown by onLogin and dismissed in the requestResults of both UpdateUser and UpdateFacebook,
     * which is why it is a field rather than a local.
     */
    private AlertDialog dialog = null;

    /**
     * Read in onCreateView, which the fragment lifecycle runs before onViewCreated uses it.
     */
    private CompanyTool companyTool;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework would not call onCreateOptionsMenu, and the edit action
        // would never appear.
        setHasOptionsMenu(true);
    }

    @SuppressLint({"DefaultLocale", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        companyTool = GlobalContents.getCompanyTool(getActivity());

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View rootView,
            Bundle savedInstanceState) {

        // The cast requires the host to be a ToolbarActivity, which supplies mSimpleFacebook,
        // currentFragment and the support action bar used below.
        mainActivity = (ToolbarActivity) getActivity();

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        final ImageView userPicture = (ImageView) rootView
                .findViewById(R.id.userPicture);

        final TextView userName = (TextView) rootView
                .findViewById(R.id.textName);

        final TextView userEmail = (TextView) rootView
                .findViewById(R.id.textUserEmail);

        final TextView userHeadline = (TextView) rootView
                .findViewById(R.id.textUserHeadline);

        final TextView userPhone = (TextView) rootView
                .findViewById(R.id.textUserPhone);

        final TextView userCity = (TextView) rootView
                .findViewById(R.id.textUserCity);

        final TextView facebookID = (TextView) rootView
                .findViewById(R.id.facebookID);

        final TextView linkedInID = (TextView) rootView
                .findViewById(R.id.linkedInID);

        final View facebookProfile = rootView.findViewById(R.id.facebookProfile);

        final View linkedinProfile = rootView.findViewById(R.id.linkedinProfile);

        RowLayout layoutTags = (RowLayout) rootView
                .findViewById(R.id.layoutTags);

        final View layoutInterests = rootView.findViewById(R.id.layoutInterests);

        final View layoutQRCode = rootView.findViewById(R.id.layoutQRCode);

        final View actionMyCode = rootView.findViewById(R.id.actionMyCode);

        final ImageView qrCodeImage = (ImageView) rootView.findViewById(R.id.qrCode);

        // Every getter call below dereferences this user and its strings without a null check, so
        // an authenticated user with non-null fields is a precondition of this screen.
        user = globalContents.getAuthenticatedUser();

        // The QR section is visible only for scanner companies, but the QR image at the line after
        // this block is loaded in either case.
        if (!companyTool.isScanner()) {
            layoutQRCode.setVisibility(View.GONE);
        } else {
            actionMyCode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-screen viewer gets the QR code URL as photoUrl along with the
                    // display flag.
                    Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", user.getQRCode());
                    intent.putExtra("display", true);

                    mainActivity.startActivity(intent);
                }
            });
        }

        globalContents.getImageLoader(user.getQRCode(), qrCodeImage);

        View actionSignOut = rootView.findViewById(R.id.actionSignOut);

        if (actionSignOut != null) {
            if (GlobalContents.getCompanyTool(getActivity()).isBlockLogout()) {
                actionSignOut.setVisibility(View.GONE);
            } else {
                actionSignOut.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(mainActivity)
                            .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                            .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Sign-out only posts UnauthorizedEvent on the default
                                    // EventBus; the confirmation dialog is dismissed after
                                    // posting.
                                    EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.buttonNo), null)
                            .show();
                    }
                });
            }
        }

        // An empty image string means there is no photo, so a bitmap drawn from the name's
        // initials is shown instead.
        if (!user.getImage().equals("")) {
            globalContents.getImageLoader(user.getImage(), userPicture);

        } else {
            // Initials come from the first and last space-separated words of the name; a single
            // word yields its first letter twice, e.g. "Ana" gives "AA". An empty name yields no
            // initials.
            String[] initials = user.getName().trim().split(" +");

            // split always returns at least one element, so len is at least 1 and initials[len -
            // 1] is in range; for "Maria da Silva" it is "Silva", giving "MS".
            int len = initials.length;

            String name = firstLetter(initials[0])
                    + firstLetter(initials[len - 1]);

            userPicture
                    .setImageBitmap(Picture.drawTextToBitmap(mainActivity,
                            name, true));
        }

        userName.setText(user.getName());

        // An empty email, headline or phone leaves the layout's default text in place, while an
        // empty city hides its view entirely.
        if (!user.getEmail().equals("")) {
            userEmail.setText(user.getEmail());
        }

        if (!user.getHeadline().equals("")) {
            userHeadline.setText(user.getHeadline());
        }

        if (!user.getTelephone().equals("")) {
            userPhone.setText(user.getTelephone());
        }

        if (!user.getCity().equals("")) {
            userCity.setText(user.getCity());
        } else {
            userCity.setVisibility(View.GONE);
        }

        // A Facebook ID of "0" or "" means the account is not linked, so tapping starts linking;
        // otherwise the label reads as linked and has no click handler.
        if (user.getFacebookID().equals("0") || user.getFacebookID().equals("")) {
            facebookProfile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Permission[] permissions = new Permission[] {
                            Permission.EMAIL
                    };

                    // The configuration is set globally before getInstance, so the instance stored
                    // on the host uses this app id and requests only the EMAIL permission;
                    // UpdateFacebook later reads its session token.
                    SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                            .setAppId(getString(R.string.fb_id))
                            .setNamespace("com.dalmeria.inevent")
                            .setPermissions(permissions)
                            .build();
                    SimpleFacebook.setConfiguration(configuration);
                    mainActivity.mSimpleFacebook = SimpleFacebook.getInstance(mainActivity);


                    mainActivity.mSimpleFacebook.login(new OnLoginListener() {
                        @Override
                        public void onLogin() {
                            // Shown as soon as login succeeds, and it stays up through the profile
                            // fetch and the edit request until UpdateUser's requestResults
                            // dismisses it.
                            dialog = ProgressDialog.show(mainActivity, "",
                                    getString(R.string.progress_linking_facebook), true);

                            // Constructing UpdateUser starts the profile fetch; the edit request
                            // sent from that callback delivers its response to requestResults
                            // here.
                            class UpdateUser extends Delegate
                            {
                                private DefAPI api;
                                public UpdateUser()
                                {


                                    OnProfileListener onProfileListener = new OnProfileListener() {

                                        @Override
                                        public void onComplete(Profile profile) {

                                            // The DefAPI is bound to this delegate, so the result
                                            // of the edit below arrives in
                                            // UpdateUser.requestResults.
                                            UpdateUser.this.api = new DefAPI(UpdateUser.this);

                                            // The ID is written onto the shared user before the
                                            // edit is sent, and fields names the only field the
                                            // edit sends.
                                            user.setFacebookID(profile.getId());

                                            String[] fields = { new String("facebookID") };

                                            try {
                                                // The caught exceptions are reflection failures on
                                                // the field names; they are only printed, and no
                                                // request result follows.
                                                user.edit(fields, api);
                                            } catch (NoSuchFieldException e) {
                                                e.printStackTrace();
                                            } catch (IllegalAccessException e) {
                                                e.printStackTrace();
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };

                                    mainActivity.mSimpleFacebook.getProfile(onProfileListener);
                                }

                                @Override
                                public void requestResults(boolean hasInternet,HttpResponse responseBody,JSONObject json, String errorMessage) {

                                    dialog.dismiss();

                                    if(hasInternet)
                                    {
                                        // When hasInternet is true, responseBody is expected to be
                                        // non-null, because its status line is read without a
                                        // check.
                                        final StatusLine status = responseBody.getStatusLine();

                                        switch(status.getStatusCode())
                                        {
                                        case HttpStatus.SC_OK:
                                        {
                                            // The constructor does all the work by sending the
                                            // access token, so the instance is not used after this
                                            // line.
                                            UpdateFacebook uploadImage = new UpdateFacebook();

                                            break;
                                        }
                                        // A 406 response shows the already-linked toast and stops
                                        // the chain, leaving facebookID set locally on the user.
                                        case HttpStatus.SC_NOT_ACCEPTABLE:
                                        {
                                            ToastHelper.make(R.string.toastFacebookAlreadyLinked, mainActivity);

                                            break;
                                        }
                                        default:
                                        {
                                            ToastHelper.make(R.string.toastNetworkError, mainActivity);

                                            break;
                                        }
                                        }
                                    }
                                    else
                                    {
                                        ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                    }
                                }

                                @Override
                                public DefAPI getAPI() {
                                    return null;
                                }

                                @Override
                                public Context getContext() {
                                    return mainActivity;
                                }

                                @Override
                                public void bitmapDelegate(Bitmap bm, int position, int id) {

                                }
                            }

                            // Creating the instance is what starts the profile fetch; no reference
                            // to it is kept.
                            UpdateUser updateUser = new UpdateUser();

                        }

                        @Override
                        public void onNotAcceptingPermissions(Permission.Type type) {
                            // Shown when the user declines a requested permission, such as EMAIL.
                            ToastHelper.make(R.string.toastAcceptPermissions, mainActivity);
                        }

                        @Override
                        public void onThinking() {

                        }

                        @Override
                        public void onException(Throwable throwable) {
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        }

                        @Override
                        public void onFail(String reason) {
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        }

                    });

                }
            });
        } else {

            facebookID.setText(R.string.profileLinked);
        }

        Log.d("UserLinkedIn", user.getLinkedInID());

        // Mirrors the Facebook check: "0" or "" means unlinked, and only then is the linking
        // screen wired up.
        if (!user.getLinkedInID().equals("0") && !user.getLinkedInID().equals("")) {
            linkedInID.setText(R.string.profileLinked);
        } else {
            linkedinProfile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, LinkLinkedInActivity.class);
                    // Launched through the host activity with request code 5, the same code that
                    // onActivityResult here treats as a reason to reload the profile.
                    mainActivity.startActivityForResult(intent, 5);
                    // Replaces the default transition with a fade-in of the new screen.
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none);
                }
            });
        }

        // Tags render only when the user has some and an event is selected; otherwise the whole
        // interests section is hidden.
        if (user.getTags().size() != 0 && globalContents.getCurrentEvent() != null) {

            for (Tag tag : user.getTags()) {
                NewTextView tagText = new NewTextView(getActivity(), 2, 10);

                LayoutParams Params = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                // The following calls keep each tag on one line and cut long names with a trailing
                // ellipsis.
                tagText.setHorizontallyScrolling(true);
                tagText.setPadding(8, 4, 8, 4);
                tagText.setEllipsize(TextUtils.TruncateAt.END);
                tagText.setSingleLine(true);
                tagText.setMaxLines(1);
                tagText.setTextColor(Color.parseColor("#ffffff"));
                tagText.setLayoutParams(Params);
                tagText.setText(tag.getName().toUpperCase());
                tagText.setBackgroundResource(R.drawable.tag_text);

                // The cast requires the tag_text drawable to be a shape, so it can be recoloured
                // per tag.
                GradientDrawable drawable = (GradientDrawable) tagText
                        .getBackground();

                // The tag colour string is used for both border and fill; Color.parseColor throws
                // IllegalArgumentException on a string it cannot parse, such as an empty one.
                drawable.setStroke(1, Color.parseColor(tag.getColor()));
                drawable.setColor(Color.parseColor(tag.getColor()));

                layoutTags.addView(tagText);
            }
        } else {
            layoutInterests.setVisibility(View.GONE);
        }

        // Only hosts other than MainActivity get their toolbar title set to the profile label
        // here.
        if (!(mainActivity instanceof MainActivity)){
            mainActivity.getSupportActionBar().setTitle(R.string.Profile);
        }

    }

    /**
     * Returns "" for an empty word, so a blank name yields an empty initials string; otherwise it
     * returns the uppercased first character, e.g. "ana" gives "A", using the default locale.
     */
    private static String firstLetter(String word) {
        return word.isEmpty() ? "" : word.substring(0, 1).toUpperCase();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies action_edit, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit:
                // Request code 1 marks a return from editing, which onActivityResult handles.
                Intent intent = new Intent(mainActivity, ProfileEditActivity.class);
                startActivityForResult(intent, 1);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d("RESULT", "ENTERING");

        // Both codes reload the profile whatever resultCode is: a new ProfileActivity is started
        // and the host is finished, so the screen is rebuilt from the stored user.
        if (requestCode == 1 || requestCode ==5) {

                    Log.d("RESULT", "OK");
                    Intent intent = new Intent(mainActivity, ProfileActivity.class);
                    startActivity(intent);
                    mainActivity.finish();
        }
    }

    /**
     * Sends the Facebook access token for the user; it must be built only after a successful
     * login, since it reads the session from mSimpleFacebook.
     */
    class UpdateFacebook extends Delegate
    {
        private DefAPI api;
        public UpdateFacebook()
        {
            this.api = new DefAPI(this);
            user.updateFacebook(mainActivity.mSimpleFacebook.getSession().getAccessToken(), this.api);
        }

        @Override
        public void requestResults(boolean hasInternet,HttpResponse responseBody,JSONObject response, String errorMessage) {

            // Dismisses the same progress dialog that onLogin showed.
            dialog.dismiss();

            if(hasInternet)
            {
                final StatusLine status = responseBody.getStatusLine();

                switch(status.getStatusCode())
                {
                case HttpStatus.SC_OK:
                {
                    // For a linked account the picture becomes the Graph API picture URL for the
                    // ID, requested at 300 by 300 pixels.
                    if(!user.getFacebookID().equals("0"))
                    {
                        user.setImage("http://graph.facebook.com/" + user.getFacebookID() + "/picture?width=300&height=300");
                    }

                    // For fbcdn URLs two fragments are replaced as literal text; if a fragment is
                    // not present, replace leaves the URL unchanged.
                    if(user.getImage().contains("https://fbcdn"))
                    {
                        user.setImage(user.getImage().replace("/c13.0.50.50", "/c30.0.120.120"));

                        user.setImage(user.getImage().replace("_t.jpg", "_a.jpg"));
                    }

                    // The user is persisted and set as the authenticated user after the image URL
                    // is rewritten above, so the rewritten image is part of what is saved here.
                    user.saveToBD(mainActivity);

                    GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(user);

                    // The old fragment is removed and a new ProfileFragment is added in separate
                    // transactions, so the new view is built from the updated authenticated user.
                    mainActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(mainActivity.currentFragment).commit();

                    mainActivity.currentFragment = new ProfileFragment();

                    mainActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,
                            mainActivity.currentFragment)
                            .commit();

                    ToastHelper.make(R.string.toastAccountLinked, mainActivity);

                    break;
                }
                default:
                {
                    ToastHelper.make(R.string.toastNetworkError, mainActivity);
                    break;
                }
                }
            }
            else
            {
                ToastHelper.make(R.string.toastNetworkError, mainActivity);
            }
        }

        @Override
        public DefAPI getAPI() {
            // Returns the DefAPI created in the constructor, through which the token upload was
            // sent.
            return api;
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }
    }

}
