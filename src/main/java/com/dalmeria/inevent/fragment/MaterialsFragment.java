/*
 * Shows the materials of the activity's current lecture, or of the whole event when there is no
 * lecture, and lets the user filter them by one activity tag and upload a new file. A refresh
 * sends a find request through a RefreshMaterial delegate, whose callback saves each returned
 * material locally and fills the adapter. An upload takes two requests in one delegate: the picked
 * file is turned into a local path and sent, then the returned URL is used to create the material
 * record, and the list is refreshed. The tag dialog stores the choice in selectedTag and hands it
 * to the adapter, so filtering happens in the adapter rather than in the request.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MaterialsAdapter;
import com.dalmeria.inevent.adapter.ScheduleTrackAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Event event;
    private Person user;
    private MaterialsAdapter adapter;
    /**
     * Null means the fragment lists and uploads event-level materials; it is read once in
     * onCreate, so later changes to the activity's currentLecture are not seen.
     */
    private Lecture lecture;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private View noMaterials;
    private View noNetwork;
    /**
     * Null means no filter. It is kept between dialog openings so the dialog can check the current
     * tag again.
     */
    private Tag selectedTag = null;
    /**
     * Saved when the options menu is built so the filter dialog's OK handler can swap the filter
     * icon.
     */
    private Menu menu;
    private MaterialsActivity mainActivity;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);

        // The host must be a MaterialsActivity, otherwise this cast throws ClassCastException.
        mainActivity = (MaterialsActivity)getActivity();
        lecture = mainActivity.currentLecture;
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_materials, null);

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        noMaterials = rootView.findViewById(R.id.noMaterials);
        noNetwork = rootView.findViewById(R.id.noNetwork);

        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);

        adapter = new MaterialsAdapter(mainActivity);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads the list as soon as the view exists; it must run after onCreateView because
        // onRefresh uses mPullToRefreshLayout and the adapter that it sets.
        onRefresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.materials, menu);

        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno = true;

        if (item.getItemId() == R.id.item_filter) {
            filterTags();
        } else if (item.getItemId() == R.id.item_upload) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 10);
        } else {
            retorno = super.onOptionsItemSelected(item);
        }
        return retorno;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 10:
                // A cancelled picker returns a result other than RESULT_OK and nothing happens.
                if(resultCode == Activity.RESULT_OK) {
                    // A file URI is used as it is; other content is copied to a local file named
                    // after its display name. The last segment after '/' becomes the material name.
                    String path = copyToCache(data.getData());
                    if (path != null) {
                        beginUpload(path);
                    } else {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                }
                break;
        }
    }

    /**
     * Returns a readable local path, or null when copying fails with IOException. The file name
     * comes from the provider's DISPLAY_NAME, then the URI's last segment, then "upload". A later
     * pick with the same name overwrites the earlier copy.
     */
    private String copyToCache(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "upload";
        Cursor cursor = mainActivity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // Slashes are replaced so the name cannot point into a subfolder; a display name
        // "notes/v2.pdf" becomes the cache file "notes_v2.pdf".
        File file = new File(mainActivity.getCacheDir(), name.replace('/', '_'));
        try {
            InputStream in = mainActivity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }

    private void beginUpload(String path) {
        final ProgressDialog progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Takes the text after the last '/' as the material name, so "/cache/report.pdf" gives
        // "report.pdf". For a path of only slashes, split returns an empty array and the whole
        // path is kept as the name.
        String[] str = path.split("/");

        String name = path;
        if (str.length > 0) {
            name = str[str.length - 1];
        }

        // Handles both requests of an upload. The uploading flag says which response is arriving:
        // true for the file upload and false for the create call. The constructor sends the upload
        // at once, so creating the object starts the whole flow.
        class UploadFile extends Delegate {
            private boolean uploading = true;
            private String name;

            public UploadFile(String name, String path) {
                this.name = name;
                DefAPI api = new DefAPI(this);

                Material.uploadFile(name, path, user.getTokenID(), api);
            }

            private void createMaterial(String url) {
                DefAPI api = new DefAPI(this);

                // The extension is the text after the last dot: "report.pdf" gives "pdf" and
                // "README" gives "README". "unknown" is kept only when split yields nothing, as
                // for the name ".".
                String[] type = name.split("\\.");
                String typename = "unknown";

                if (type.length > 0) {
                    typename = type[type.length - 1];
                }

                // Without a lecture, the material is attached to the activity's current event
                // instead of to a lecture.
                if (lecture == null) {
                    Material.createForEvent(mainActivity.currentEvent.getEventID(), name, typename, url, user.getTokenID(), api);
                } else {
                    Material.create(lecture.getActivityID(), name, typename, url, user.getTokenID(), api);
                }
            }

            public void requestResults(boolean isNetworkAvailable, HttpResponse httpResponse, JSONObject jsonResponse, String failReason) {

                // The dialog stays up through the upload and the create request. It closes here
                // only when the create response arrives, and is otherwise closed only on a failure
                // below.
                if (!uploading) {
                    progressDialog.dismiss();
                }

                if (uploading) {
                    if (isNetworkAvailable) {
                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                            // The flag is flipped before createMaterial so the next callback is
                            // handled as the create response.
                            uploading = false;
                            try {
                                // Expects a "data" array whose first object has a "url"; a missing
                                // key or an empty array throws JSONException and shows the error.
                                JSONArray responseData = jsonResponse.getJSONArray("data");
                                String url = responseData.getJSONObject(0).getString("url");
                                createMaterial(url);
                            } catch (JSONException e) {
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                progressDialog.dismiss();
                            }
                        } else if (httpResponse.getStatusLine().getStatusCode() == 413) {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            progressDialog.dismiss();
                        } else {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            progressDialog.dismiss();
                        }
                    } else {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        progressDialog.dismiss();
                    }

                } else {
                    if (isNetworkAvailable) {
                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                            // Reloads the list so the new material appears; the dialog was already
                            // dismissed at the top of this callback.
                            onRefresh();
                        } else {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            progressDialog.dismiss();
                        }
                    } else {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public Context getContext() {
                return null;
            }
        }
        new UploadFile(name, path);
    }

    /**
     * Reads the event's activity-type tags from the local database. With no tags, it shows an
     * error and no dialog. On SQLException, the list stays empty and the dialog opens with no
     * rows.
     */
    private void filterTags() {
        List<Tag> list = new ArrayList<>();
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(mainActivity);
            Dao<Tag, Integer> tagDao = dh.getTagDao();
            list = tagDao.queryBuilder().where().eq("eventID", event.getEventID()).and().eq("type", Tag.TYPE.activity).query();

            if(list.size() == 0) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // cria um layout para ser utilizado pelo dialog
        LayoutInflater factory = LayoutInflater.from(mainActivity);
        final View layout = factory.inflate(R.layout.dialog_select_tags, null);


        final ListView listView = (ListView) layout.findViewById(R.id.list);
        final ScheduleTrackAdapter adapter = new ScheduleTrackAdapter(mainActivity, list);

        AlertDialog askTags = new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.tagsDialogTitle)
                .setView(layout)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // In single-choice mode, the loop takes the first position marked true; if
                        // nothing is checked, selectedTag keeps its earlier value.
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        for (int i = 0; i < checked.size(); i++) {
                            int position = checked.keyAt(i);
                            if (checked.valueAt(i)) {
                                selectedTag = adapter.getItem(position);
                                break;
                            }
                        }

                        MenuItem item = menu.findItem(R.id.item_filter);
                        // A tag whose id is -1 clears the filter and shows the empty icon; any
                        // other choice shows the filled icon.
                        if(selectedTag != null && selectedTag.getId() == -1) {
                            selectedTag = null;
                            item.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_empty));
                        } else {
                            item.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_filled));
                        }

                        // The outer instance is named because the local ScheduleTrackAdapter
                        // called adapter hides the field.
                        MaterialsFragment.this.adapter.setSelectedTag(selectedTag);
                    }

                })
                .setCancelable(false)
                .create();

        // Single choice keeps at most one tag checked, which the OK handler's loop relies on.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        // Pre-checks the current filter tag, or position 0 when there is no filter.
        if (selectedTag != null) {
            listView.setItemChecked(adapter.getItemPosition(selectedTag), true);
        } else {
            listView.setItemChecked(0, true);
        }

        askTags.show();
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);

        new RefreshMaterial();
    }


    /**
     * The constructor sends the request as soon as it is created. The callback first stops the
     * refresh spinner, whatever the outcome.
     */
    private class RefreshMaterial extends Delegate {
        public RefreshMaterial() {
            DefAPI api = new DefAPI(this);

            if(lecture == null) {
                Material.findForEvent(mainActivity.currentEvent.getEventID(), user.getTokenID(), api);
            } else {
                Material.find(lecture.getActivityID(), user.getTokenID(), api);
            }

        }

        public void requestResults(boolean isNetworkAvailable, HttpResponse httpResponse, JSONObject jsonResponse, String failReason) {

            mPullToRefreshLayout.setRefreshing(false);
            if (isNetworkAvailable) {
                if (httpResponse.getStatusLine().getStatusCode() == 200) {

                    try {
                        JSONArray list = jsonResponse.getJSONArray("data");
                        List<Material> materialList = new ArrayList<>();

                        for(int i = 0; i < list.length(); i++){
                            // Each material is saved to the local database while the list is
                            // built. A malformed item throws JSONException, which leaves the
                            // adapter unchanged and shows the network error.
                            Material material = new Material(list.getJSONObject(i));
                            material.saveToBD(mainActivity);
                            materialList.add(material);
                        }

                        adapter.setDataList(materialList);
                        // An empty "data" array shows the no-materials view instead of an empty
                        // list.
                        if (materialList.size() == 0) {
                            noMaterials.setVisibility(View.VISIBLE);
                        } else {
                            noMaterials.setVisibility(View.GONE);
                        }

                        // The no-network view is hidden only after a response is parsed
                        // successfully.
                        noNetwork.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        noNetwork.setVisibility(View.VISIBLE);
                    }

                } else {
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                    noNetwork.setVisibility(View.VISIBLE);
                }
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                noNetwork.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Context getContext() {
            // Returns the fragment's current activity, which is null once the fragment is
            // detached.
            return getActivity();
        }
    }
}
