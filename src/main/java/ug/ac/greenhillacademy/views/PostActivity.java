/*
 * Shows one notice-board post passed in the intent: its title, its HTML details in a WebView and a
 * list of its attachments. Attachments with no local file are queued with DownloadManager, and
 * each request's id is mapped to its Upload in downloadRefIds. A receiver registered in onCreate
 * turns each download-complete broadcast into onDownloadComplete. That method records the result
 * through Utils and, once nothing is pending, hands the list to UploadView. An Upload with id -1
 * is the post's cover: its file path goes on the Post, and its completion updates the post instead
 * of an upload.
 */
package ug.ac.greenhillacademy.views;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.UploadView;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.models.Post;
import ug.ac.greenhillacademy.models.Upload;

public class PostActivity extends AppCompatActivity {


    Post post;
    ProgressDialog pdialog;
    DbUtils dbutils;
    Utils utils;
    String post_id;
    /**
     * Downloads still pending, keyed by the id DownloadManager.enqueue returned; entries are
     * removed as their completions arrive.
     */
    HashMap<Long, Upload> downloadRefIds;
    DownloadManager downloadManager;
    BroadcastReceiver receiver;
    UploadView uploadView;
    /**
     * Attachments shown in uploadView; entries waiting for a download are taken out and put back
     * when it completes.
     */
    ArrayList<Upload> uploads;
    /**
     * loadUploads proceeds only if all three of these are granted.
     */
    private String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        utils = new Utils(this);
        dbutils = new DbUtils(this);
        pdialog = new ProgressDialog(this);
        pdialog.setMessage("Please wait...");
        downloadRefIds = new HashMap<>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        ActionBar actionBar;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id is the one enqueue returned, which is how onDownloadComplete finds the
                // matching Upload.
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                onDownloadComplete(referenceId);
            }
        };

        // Registered before setupViews, which may enqueue downloads, so their completions are not
        // missed.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        setupViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;

            default:
                // Every other item is also reported as handled, with no action.
                return true;
        }
    }

    // Paired with registerReceiver in onCreate, so downloads that finish while the screen is
    // stopped still reach it.
    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the catch keeps onDestroy
        // going on to super.onDestroy.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    public void onDownloadComplete(long downloadId) {
        Upload u = downloadRefIds.get(downloadId);
        // Completions of downloads this screen did not enqueue (such as HomeActivity's covers)
        // find no Upload and are ignored.
        if (u == null) {
            return;
        }
        // The cover's path was already set on the post in downloadResource, so the post is what
        // gets passed to updatePost.
        if (u.getId() == -1) {
            utils.updatePost(post);
        } else {
            utils.updateUpload(u);
            // Puts the finished attachment back into the list it was removed from in loadUploads,
            // now with its location set.
            uploads.add(downloadRefIds.get(downloadId));
        }
        downloadRefIds.remove(downloadId);
        // The view is refreshed only when the last pending download completes; with two pending
        // files it is updated once, after the second.
        if (downloadRefIds.isEmpty()) {
            uploadView.setUploads(uploads);
        }
    }

    public void setupViews() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Without a post extra, post stays null, the next access to it throws, and the
                // catch leaves the screen with no content.
                post = (Post) extras.getSerializable("post");
            }
            getSupportActionBar().setTitle("Notice Board");
            TextView tvTitle = findViewById(R.id.post_title);
            WebView details = findViewById(R.id.post_details);
            tvTitle.setText(post.getTitle());


            details.requestFocus();
            details.getSettings().setLightTouchEnabled(true);
            details.getSettings().setJavaScriptEnabled(true);
            details.getSettings().setGeolocationEnabled(true);
            details.setSoundEffectsEnabled(true);
            // The details are wrapped as a page body, so the post's HTML is rendered rather than
            // shown as text.
            String html = "<html><body>" + post.getDetails() + "</body></html>";
            details.loadData(html, "text/html", "UTF-8");
            // show the progress dialog while the page is loading
            details.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // The wait dialog is shown for every progress report under 100 and dismissed
                    // at 100.
                    if (progress < 100) {
                        pdialog.show();
                    }
                    if (progress == 100) {
                        pdialog.dismiss();
                    }
                }
            });


            loadUploads(post.getId());

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void loadUploads(int id) {

        if (hasPermissions(PostActivity.this, PERMISSIONS)) {
            // A list the post already holds is used first; otherwise it is fetched for this id
            // under the posts type and kept on the post.
            uploads = post.getUploads();
            if (uploads == null) {
                uploads = utils.getUploads(id, "posts");
                post.setUploads(uploads);
            }
            if (uploads == null) {
                uploads = new ArrayList<>();
            }
            for (int i = 0; i < uploads.size(); i++) {
                Upload u = uploads.get(i);
                Log.e("UPLOAD", u.toString());
                // An attachment with no location has no local file yet, so it is queued for
                // download and dropped from the list until its completion adds it back.
                if (u.getLocation() == null) {
                    downloadResource(u);
                    uploads.remove(u);
                    // Stepping back keeps the element that slid into slot i from being skipped:
                    // with [a, b] and a lacking a file, a is removed at i = 0, i goes to -1 then
                    // 0, and b is checked.
                    i--;
                } else {
                    Log.e("FILE", u.getLocation());
                }
            }
            uploadView = findViewById(R.id.uploads);
            uploadView.setUploads(uploads);

        }


    }

    public void downloadResource(Upload u) {
        Uri Download_Uri = Uri.parse(u.getWebUrl());
        // Files go under Greenhill in the public Downloads folder, named by the current time in
        // milliseconds, a random digit from 0 to 9 and the extension, e.g. 12345_7.pdf.
        String path = "/Greenhill/" + System.currentTimeMillis() + "_" + new Random().nextInt(10) + "." + u.getExtension();
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        request.setTitle(u.getTitle());
        request.setDescription("Downloading file ");
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path);
        // The local path is set before the request is queued, so it points where DownloadManager
        // will write even before the file exists.
        if (u.getId() == -1) {
            post.setCoverPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + path);
        } else {
            u.setLocation(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + path);
        }

        Long refid = downloadManager.enqueue(request);
        // Recorded under the id enqueue returned, so the completion handler can map the broadcast
        // back to this Upload.
        downloadRefIds.put(refid, u);

    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or permission list counts as granted; otherwise the first permission not
        // granted returns false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
