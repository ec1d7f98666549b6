/*
 * Runs the home screen: it loads the students saved on the device, fetches their events, chats and
 * posts from the server on a five-minute timer, and shows students, posts and events in horizontal
 * lists, or a splash layout when no student exists. loadStudents fills mStudents and the parallel
 * student_ids and student_campuses arrays, which loadItems and fetchPost pass to utils.fetchData
 * on a background task whose onPostExecute redraws through setupViews, queues cover downloads and
 * posts notifications. Each queued cover is recorded in downloadRefIds, and the broadcast receiver
 * hands finished ids back to onDownloadComplete, which saves the cover path. Adding a student runs
 * from the addStudent dialog through handleNewStudent to processStudentRequest, which stores the
 * row and restarts the activity. The receiver and the timer started here are released in
 * onDestroy.
 */
package ug.ac.greenhillacademy.views;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.DoInFuture;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.adapters.EventsAdapter;
import ug.ac.greenhillacademy.adapters.FavOptionArrayAdapter;
import ug.ac.greenhillacademy.adapters.PostsAdapter;
import ug.ac.greenhillacademy.models.Event;
import ug.ac.greenhillacademy.models.Post;
import ug.ac.greenhillacademy.models.Student;
import ug.ac.greenhillacademy.models.Upload;

public class HomeActivity extends AppCompatActivity {
    private RecyclerView rvStudents;
    private RecyclerView.Adapter rvStudentsAdapter;

    private RecyclerView rvEvents;
    private RecyclerView.Adapter rvEventsAdapter;

    private RecyclerView rvPosts;
    private RecyclerView.Adapter rvPostsAdapter;

    private RecyclerView.Adapter rvSlidersAdapter;

    /**
     * Rebuilt as a new list by loadStudents and reloadStudents; its size decides between the
     * splash layout and the lists, and whether the drawer shows logout and students.
     */
    public List<Student> mStudents;
    public List<Event> mEvents;
    public List<Post> mPosts;
    /**
     * Filled by populateSliders with three fixed introductory slides.
     */
    public List<Post> mSliders;

    private DrawerLayout mDrawerLayout;
    Utils utils;
    DbUtils dbutils;
    ProgressDialog pdialog;
    
    /**
     * hasPermissions requires every entry here, but onRequestPermissionsResult decides using only
     * the first result, which is READ_EXTERNAL_STORAGE.
     */
    private String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.INTERNET};
    /**
     * Stays null when the default notification sound cannot be loaded in onCreate.
     */
    Ringtone ringtone = null;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to requestPermission.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    NavigationView navigationView;
    Display display;
    Dialog dlg,listPickerDialog;
    /**
     * Starts true and is set to true again whenever setupViews finds no students; while true,
     * loadItems shows the progress dialog, setupViews cancels it, and fetchPost redraws the home
     * screen.
     */
    private boolean reDrawHomeScreen = true;
    Button btnPrimary,btnSecondary,btnBuwaate;
    EditText campus;
    /**
     * Cancelled by setupViews once students exist, if it is set.
     */
    Timer sliderTimer;

    /**
     * Sets up the toolbar, drawer, progress dialog and download receiver, then loads students
     * before any drawing, because setupViews, toggleMenuItemVisibility and createFcmSubscriptions
     * all read what loadStudents builds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        utils = new Utils(this);
        dbutils = new DbUtils(HomeActivity.this);
        // Must exist before the receiver is registered and before loadStudents can queue any cover
        // download, since both read or write this map.
        downloadRefIds = new HashMap<>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the drawer indicator in the action bar
        ActionBar ab = getSupportActionBar();
        // Replaces the up arrow with the menu icon; tapping it reaches onOptionsItemSelected as
        // android.R.id.home, which opens the drawer.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_menu);

        // Every launch joins the shared "all" topic, separately from the per-campus topics that
        // createFcmSubscriptions adds.
        FirebaseMessaging.getInstance().subscribeToTopic("all");

        // One dialog is shared by the fetches, the student add and the password request; it is
        // cancelable, so the back key can dismiss it.
        pdialog = new ProgressDialog(HomeActivity.this);
        pdialog.setCancelable(true);
        pdialog.setMessage(getResources().getString(R.string.wait));
        WindowManager mWinMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = mWinMgr.getDefaultDisplay();

        //setup downloads
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // The extra falls back to -1 when absent; onDownloadComplete ignores any id that has no
        // entry in downloadRefIds.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                //pass the id of the finished download on
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                onDownloadComplete(referenceId);
            }
        };

        // Registered here and unregistered in onDestroy, so these two calls must stay paired with
        // the activity's lifecycle.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // A failure only leaves ringtone null; startup continues.
        try{
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // With saved students this also starts the first fetch; with none it prompts the user to
        // add one.
        loadStudents();

      // From Android 6.0, permissions are granted at runtime, so when any is missing the lists are
      // drawn only after the user answers; older versions draw them at once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (!hasPermissions(this, PERMISSIONS)) {
              requestPermission();
          } else {
              setupViews();
          }
      } else {
            setupViews();
        }

        handleMenuSelection();
        toggleMenuItemVisibility();

        createFcmSubscriptions();

        // Schedules loadItems with no initial delay, so a fetch starts at once and again every
        // five minutes, unless setupViews has already started the timer.
        if (timer == null) {
            startTimer();
        }

        // The floating button opens the same add-student dialog as the toolbar action.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               addStudent();
            }
        });

        // When the activity is opened with a "messageId" extra, the post is fetched and then
        // opened in PostActivity; any exception while reading the extras is ignored.
        try{
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                if(extras.containsKey("messageId")){
                    notificationMessageType = "post";
                    notificationMessageId = extras.getString("messageId");
                    fetchPost();
                }
            }
        }catch (Exception ex){

        }

    }

    /**
     * Adds two action items in code rather than from a menu resource, so they have no resource
     * ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false lets the click also reach onOptionsItemSelected, where no case matches
        // an item added without an id, so it passes to the superclass.
        menu.add("New Student")
                .setIcon(R.drawable.ic_person_add_white)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        addStudent();
                        return false;
                    }
                })
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add("Help")
                .setIcon(R.drawable.ic_help_outline_white)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        startActivity(new Intent(getApplicationContext(),HelpActivity.class));
                        return false;
                    }
                })
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action opens the drawer.
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            // From the options menu this id opens HelpActivity, while the same id in the drawer
            // opens AboutActivity.
            case R.id.nav_about_us:
                displayHelp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the download receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // A finished home (logout, or the restart after adding a student) fetches no more.
        stoptimertask();
    }

    /**
     * Fetches events, chats and posts (without studentinfo) for the students loaded in onCreate,
     * then redraws, queues missing covers and opens the post named by notificationMessageId.
     */
    public void fetchPost() {
        pdialog.show();
        new AsyncTask<Void, Void, HashMap<String, String>>() {

            @Override
            protected HashMap<String, String> doInBackground(Void... voids) {
                return utils.fetchData(
                        new String[]{"events", "chats", "posts"},
                        student_ids, student_campuses);
            }

            @Override
            protected void onPostExecute(HashMap<String, String> notifications) {
                if (reDrawHomeScreen) {
                    setupViews();
                }

                downloadPostCovers();
                downloadEventCovers();

                // The post is read from the local database only after the fetch, so a post that
                // just arrived by push can be found; if it is still absent, loadPostActivity only
                // closes the dialog.
                Post post = dbutils.getPost(notificationMessageId);
                loadPostActivity(post);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parallel arrays: index i holds the id and campus of the same student. Both stay null until
     * loadStudents finds at least one student.
     */
    String student_ids[], student_campuses[];
    
    /**
     * Each student's campus string becomes a topic, so two students on one campus subscribe to the
     * same topic twice.
     */
    public void createFcmSubscriptions() {
        if (student_campuses != null && student_campuses.length > 0) {
            for (int i = 0; i < student_campuses.length; i++) {
                final String channel = student_campuses[i];
                fcmSubscription(channel);
            }
        }
    }

    /**
     * Subscribes and logs the channel name once the subscription task completes, whether it
     * succeeded or failed.
     */
    public void fcmSubscription(final String channel) {
        if (!isSubscribed(channel)) {
            FirebaseMessaging.getInstance().subscribeToTopic(channel)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.e("Subscription", "Created " + channel);
                        }
                    });
        }
    }

    /**
     * Returns false for every channel, so fcmSubscription subscribes on every call.
     */
    public boolean isSubscribed(String channel) {
        return false;
    }

    /**
     * Cancels the dialog that fetchPost showed in every case, and starts PostActivity only when a
     * post was found.
     */
    public void loadPostActivity(Post post) {
        pdialog.cancel();
        if (post != null) {
            Intent intent = new Intent(HomeActivity.this, PostActivity.class);
            intent.putExtra("post", post);
            startActivity(intent);
        }
    }

    /**
     * Hides logout and the students list, which have nothing to act on while no student is saved.
     */
    public void hideMenuItems(){
        Menu navMenu = navigationView.getMenu();
        navMenu.findItem(R.id.logout).setVisible(false);
        navMenu.findItem(R.id.nav_students).setVisible(false);
    }

    public void showMenuItems(){
        Menu navMenu = navigationView.getMenu();
        navMenu.findItem(R.id.logout).setVisible(true);
        navMenu.findItem(R.id.nav_students).setVisible(true);
    }

    /**
     * Reads mStudents, so it must run after loadStudents has assigned it.
     */
    public void toggleMenuItemVisibility(){
        if(mStudents.size() > 0){
            showMenuItems();
        }else{
            hideMenuItems();
        }
    }

    /**
     * Maps each DownloadManager id to the Upload it fetches; downloadResource adds entries and
     * onDownloadComplete removes them, so the map holds only downloads still pending.
     */
    HashMap<Long,Upload> downloadRefIds;
    /**
     * Example: covers queued with ids 7 and 8. When 7 completes, its path is saved and the entry
     * removed, but 8 is still pending, so nothing is redrawn; when 8 completes the map is empty
     * and both lists are rebuilt.
     */
    public void onDownloadComplete(long id){
        Upload upload = downloadRefIds.get(id);
        if(upload != null) {
            Log.e("Download", "Progress "+upload.getEntityType());
            if (upload.getEntityType().equalsIgnoreCase("posts")) {
                Post post = upload.getPost();
                post.setCoverPath(upload.getLocation());
                // Hands the post, now carrying its local cover path, to utils.updatePost so later
                // list rebuilds can show the saved file.
                utils.updatePost(post);
            } else if (upload.getEntityType().equalsIgnoreCase("events")) {
                Event event = upload.getEvent();
                event.setCoverPath(upload.getLocation());
                utils.updateEvent(event);
            }

            downloadRefIds.remove(id);

            // Both lists are rebuilt when the last pending download finishes, so post and event
            // covers alike show.
            if (downloadRefIds.isEmpty()) {
                Log.e("DOwnload", "Complete "+upload.getEntityType());
                setupPostsRecyclerView();
                setupEventsRecyclerView();
            }
        }
    }

    DownloadManager downloadManager;
    BroadcastReceiver receiver;
    /**
     * Queues one file download into the public Downloads directory and records its id in
     * downloadRefIds; any exception while building or queuing the request is printed and no entry
     * is added, so nothing waits on it.
     */
    public void downloadResource(Upload upload){
        try{
            Uri uri = Uri.parse(upload.getWebUrl());
            String extension = upload.getExtension();
            String downloadFolder = "/Greenhill/";
            // The name is the current time in milliseconds, an underscore, a random digit from 0
            // to 9 and the extension; for example, 12345 ms, digit 7 and extension "jpg" give the
            // folder plus "12345_7.jpg".
            String filename = downloadFolder + System.currentTimeMillis() + "_" + new Random().nextInt(10) + "." + extension;
            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                request.setAllowedOverMetered(true);
            }
            request.setTitle(upload.getTitle());
            request.setDescription("Downloading file ");
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            // The filename already begins with a slash, so this joins the external storage root,
            // the Downloads directory name and the file to match the destination set on the
            // request.
            upload.setLocation(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + filename);

            // The id is stored only after enqueue returns it, and it becomes the key that the
            // completion broadcast later delivers.
            Long downloadId = downloadManager.enqueue(request);
            Log.e("Download", "Started "+downloadId);
            downloadRefIds.put(downloadId,upload);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns false at the first permission not granted; with a null context or a null array
     * nothing is checked and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * When the system asks for a rationale for storage writes, only a toast is shown and no
     * request is made on this path.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(HomeActivity.this, "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * On denial only a log line is written; the lists can still be drawn later, because loadItems'
     * onPostExecute calls setupViews.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupViews();
                } else {
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }
                break;
        }
    }

    public void populateEvents(){
        mEvents = utils.getEvents();
    }
    
    /**
     * Called from onCreate, the permission result, fetchPost and every fetch in loadItems, so the
     * lists are rebuilt each time new data arrives.
     */
    public void setupViews(){
        if(reDrawHomeScreen) {
            try {
                pdialog.cancel();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

       rvStudents = findViewById(R.id.student_recycler_view);
       rvPosts = findViewById(R.id.post_recycler_view);
       rvEvents = findViewById(R.id.event_recycler_view);

        // Students and posts or events appear together; with no student only the splash layout is
        // shown, whatever is stored locally.
        if(mStudents.size() > 0){
            hideSplashScreen();

            if(sliderTimer != null) {
                sliderTimer.cancel();
            }

            // startTimer's first run is immediate and its loadItems calls setupViews again; that
            // call sees a non-null timer, so no second timer is created.
            if(timer == null) {
                startTimer();
            }

            Log.e("Students", "Redrawing UI");

            setupPostsRecyclerView();
            setupStudentsRecyclerView();
            setupEventsRecyclerView();
        }else{
            reDrawHomeScreen = true;
            setupSplashScreen();
        }
    }

    /**
     * Removes the splash layout and restores the white background of the scroll area.
     */
    public void hideSplashScreen(){
        ScrollView scroller = findViewById(R.id.main_scroll_view);
        LinearLayout splashScreen = findViewById(R.id.splash);

        splashScreen.setVisibility(View.GONE);
        scroller.setBackgroundColor(utils.white());
    }

    /**
     * Uses the list fields, so it relies on setupViews having looked them up first; it hides the
     * lists and their section headers.
     */
    public void setupSplashScreen(){
       ScrollView scroller = findViewById(R.id.main_scroll_view);
       scroller.setBackgroundColor(utils.ghaLighBlue());
       rvStudents.setVisibility(View.GONE);
       rvPosts.setVisibility(View.GONE);
       rvEvents.setVisibility(View.GONE);
       findViewById(R.id.post_section).setVisibility(View.GONE);
       findViewById(R.id.event_section).setVisibility(View.GONE);
    }

    public void displayHelp(){
        startActivity(new Intent(this,HelpActivity.class));
    }

    public void populatePosts(){
        mPosts = utils.getPosts();
    }

    /**
     * Builds three fixed slides, each with its own title, text, background and text colours, and a
     * drawable cover.
     */
    public void populateSliders(){
        mSliders = new ArrayList<>();

        Post post1 = new Post();
        post1.setTitle("Extend Your Horizons");
        post1.setDetails("A regional household name in the education sector with two campuses in Kibuli and Buwaate and; over 5000 students in the Nursery, Primary and Secondary sections.");
        post1.setBackgroundColor(utils.white());
        post1.setTextColor(utils.ghaBlue());
        post1.setCover(R.drawable.round_cover1);
        mSliders.add(post1);

        Post post2 = new Post();
        post2.setTitle("Christian Based Values");
        post2.setDetails("Courtesy, being result oriented, Integrity, transparency and accountability, Team work, Professionalism, Social and environmental responsibility.");
        post2.setBackgroundColor(utils.ghaBlue());
        post2.setTextColor(utils.white());
        post2.setCover(R.drawable.round_cover2);
        mSliders.add(post2);

        Post post3 = new Post();
        post3.setTitle("Parents and Alumni");
        post3.setDetails("Greenhill Academy recognizes the high social and communal worth of a well-run educational institution, and expects to interact beneficially with parents and the local community.");
        post3.setBackgroundColor(utils.ghaPurple());
        post3.setTextColor(utils.white());
        post3.setCover(R.drawable.round_cover3);
        mSliders.add(post3);
    }
    
    /**
     * The adapter wraps mStudents itself, so a later reloadStudents is shown only after this runs
     * again and builds a new adapter.
     */
    public void setupStudentsRecyclerView(){
       findViewById(R.id.main_scroll_view).setBackgroundColor(Color.WHITE);
       rvStudents.setVisibility(View.VISIBLE);

       rvStudentsAdapter = new StudentsAdapter(mStudents, utils);
          rvStudents.setAdapter(rvStudentsAdapter);
          try{
              rvStudents.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
          }catch (Exception ex){
              Toast.makeText(this, "Your device may be out of memory",Toast.LENGTH_LONG);
          }
    }

    /**
     * Re-reads posts from local storage on each call, so cover paths saved by onDownloadComplete
     * appear when the list is rebuilt.
     */
    public void setupPostsRecyclerView(){
        populatePosts();
        rvPosts.setVisibility(View.VISIBLE);
        findViewById(R.id.post_section).setVisibility(View.VISIBLE);
        rvPostsAdapter = new PostsAdapter(mPosts);
        rvPosts.setAdapter(rvPostsAdapter);
        rvPosts.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Re-reads events from local storage and builds a new adapter using the event_summary item
     * layout.
     */
    public void setupEventsRecyclerView(){
        populateEvents();
        rvEvents.setVisibility(View.VISIBLE);
        findViewById(R.id.event_section).setVisibility(View.VISIBLE);
        rvEventsAdapter = new EventsAdapter(mEvents, R.layout.event_summary);
        rvEvents.setAdapter(rvEventsAdapter);
        rvEvents.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Queues a download for each post that has a cover URL but no local cover path yet; posts that
     * already have a path, or have no URL, are skipped.
     */
    public void downloadPostCovers(){
        if(mPosts == null){
            mPosts =  utils.getPosts();
        }

        if (mPosts != null && mPosts.size() > 0) {
            for (int i = 0; i < mPosts.size(); i++) {
                Post post = mPosts.get(i);
                if (post.getCoverPath().length() == 0 && post.getCoverUrl().length() > 0) {
                    Upload upload = new Upload("", post.getCoverUrl(), null);
                    upload.setEntityId(post.getId());
                    upload.setEntityType("posts");
                    upload.setPost(post);
                    // The upload id is the item's index in mPosts, not the post's own id, which
                    // goes into the entity id.
                    upload.setId(i);
                    downloadResource(upload);
                }
            }
        }
    }

    /**
     * Same rule as downloadPostCovers, applied to events: only events with a URL and an empty
     * local path are queued.
     */
    public void downloadEventCovers(){
        if(mEvents == null){
            mEvents =  utils.getEvents();
        }

        if (mEvents != null && mEvents.size() > 0) {
            for (int i = 0; i < mEvents.size(); i++) {
                Event event = mEvents.get(i);

                if (event.getCoverPath().length() == 0 && event.getCoverUrl().length() > 0) {
                    Upload upload = new Upload("", event.getCoverUrl(), null);
                    upload.setEntityId(event.getId());
                    upload.setEntityType("events");
                    upload.setEvent(event);
                    upload.setId(i);
                    downloadResource(upload);
                }
            }
        }
    }

    /**
     * Every branch, including the default, returns true, so any tapped item stays checked; the
     * drawer closes before the chosen screen starts.
     */
    public void handleMenuSelection(){
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Set item in checked state
                        menuItem.setChecked(true);
                        mDrawerLayout.closeDrawers();

                        switch(menuItem.getItemId()) {
                            case R.id.nav_students:
                                startActivity(new Intent(getApplicationContext(), StudentsActivity.class));
                                return true;
                            case R.id.nav_posts:
                                startActivity(new Intent(getApplicationContext(), PostsActivity.class));
                                return true;
                            case R.id.nav_events:
                                startActivity(new Intent(getApplicationContext(), EventListActivity.class));
                                return true;
                            case R.id.nav_contact_us:
                                startActivity(new Intent(getApplicationContext(), ContactActivity.class));
                                return true;
                            case R.id.nav_about_us:
                                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                                return true;
                            case R.id.logout:
                                logout();
                                return true;
                            default:
                                return true;
                        }

                    }
                });
    }

    /**
     * Posts one notification per non-empty value, titled by the upper-cased key; for example, a
     * key "posts" with text gives a notification titled "POSTS".
     */
    private void addNotification(HashMap<String, String> notifications) {
        for (Map.Entry<String, String> entry : notifications.entrySet()) {
            if (entry.getValue().length() > 0) {
                showNotification(this.getApplicationContext(), entry.getKey().toUpperCase(), entry.getValue());
            }
        }
    }

    /**
     * Tapping the notification reopens HomeActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static void showNotification(Context context, String title, String body) {
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);
        // Below Android 8.0 this is null, which NotificationCompat ignores because channels do not
        // exist there.
        String channelId = createNotificationChannel(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(R.drawable.ic_menu)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                .setVibrate(new long[]{1000, 1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses whole seconds since the epoch as the notification id, e.g. 1,000,500 ms gives id
        // 1000, and the title as its tag, so the types posted in the same second each keep their
        // own notification.
        int unique_id = (int) ((System.currentTimeMillis() / 1000L) % Integer.MAX_VALUE);
        notificationManager.notify(title, unique_id, notificationBuilder.build());
    }

    /**
     * Creates or updates the single app channel on each call; creating a channel with an existing
     * id does not add a second one.
     */
    public static String createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Channel_id";
            CharSequence name = "Application_name";
            String Description = "Application_name Alert";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);
            mChannel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            return CHANNEL_ID;
        }
        return null;
    }

    /**
     * Deletes all local data through utils.deleteAll and restarts the same intent, so the new
     * instance starts with no students and shows the splash layout and the add prompt.
     */
    public void logout(){
        utils.deleteAll();
        finish();
        startActivity(getIntent());
    }

    /**
     * Builds a new dialog on each call; the campus comes from the three buttons, OK submits the
     * student, and the password button asks the server to send a password.
     */
    public void addStudent(){
        dlg = new Dialog(HomeActivity.this);
        dlg.setContentView(R.layout.newstudent);
        dlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dlg.setTitle("Student's Details");

        final EditText sid   = dlg.findViewById(R.id.studentid);
        final EditText pass  = dlg.findViewById(R.id.password);
        Button btnOk  = dlg.findViewById(R.id.btnOk);
        Button btnPass  = dlg.findViewById(R.id.btnPass);

        btnPrimary  = dlg.findViewById(R.id.btnPrimary);
        btnSecondary  = dlg.findViewById(R.id.btnSecondary);
        btnBuwaate  = dlg.findViewById(R.id.btnBuwaate);
        // This home picks the campus with the three buttons; MainActivity uses the campus field.
        dlg.findViewById(R.id.campus).setVisibility(View.GONE);

        // A new dialog starts with no campus chosen, as its buttons show.
        selectedCampus = "";
        clearButton(btnPrimary);

        // Each campus button stores its campus string and clears the other two, so at most one
        // button is highlighted and selectedCampus matches it.
        btnPrimary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedCampus = "kibuli-primary";
                clearButton(btnBuwaate);
                clearButton(btnSecondary);
                highlightButton(btnPrimary);
            }
        });

        btnSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedCampus = "kibuli-secondary";
                clearButton(btnBuwaate);
                clearButton(btnPrimary);
                highlightButton(btnSecondary);
            }
        });

        btnBuwaate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedCampus = "buwaate-primary";
                clearButton(btnSecondary);
                clearButton(btnPrimary);
                highlightButton(btnBuwaate);
            }
        });
        dlg.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before validation; each failed check in handleNewStudent
                // cancels it again.
                pdialog.show();
                handleNewStudent(sid.getText().toString(),pass.getText().toString(), selectedCampus);
            }
        });

        btnPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPassword(sid.getText().toString(), selectedCampus);
            }
        });
    }

    /**
     * Returns a campus button to its unselected look: bordered background and blue text.
     */
    public void clearButton(Button btn){
        btn.setBackgroundResource(R.drawable.blue_border);
        btn.setTextColor(utils.ghaBlue());
    }

    /**
     * Marks the chosen campus button with a solid blue background and white text.
     */
    public void highlightButton(Button btn){
        btn.setBackgroundColor(utils.ghaBlue());
        btn.setTextColor(utils.white());
    }

    /**
     * Shows the three campus strings in an alert list; picking one writes it into campus, and
     * Cancel only closes the list.
     */
    public void selectCampus(){
        listPickerDialog = new Dialog(HomeActivity.this);
        listPickerDialog.setContentView(R.layout.list_item);
        listPickerDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final String options[] = new String[]{"buwaate-primary", "kibuli-primary", "kibuli-secondary"};
        FavOptionArrayAdapter adapter = new FavOptionArrayAdapter(HomeActivity.this, options);

        new AlertDialog.Builder(HomeActivity.this)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        campus.setText(options[which]);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                    }
                })
        .setTitle("Choose Campus")
                .setCancelable(false)
                .show();
    }

    /**
     * Checks in order: already stored locally, id shorter than 10 characters, empty password, no
     * campus; the first failure cancels the dialog and shows a single message.
     */
    public void handleNewStudent(String studentid, final String password, final String campus){
        if (dbutils.checkIfExists("studentid", studentid, "students")) {
            // Display a message to the user that the student has already been added to this phone
            pdialog.cancel();
            msgDialog("Invalid", "The student has already been added.");
        } else if (studentid.length() < 10) {
            pdialog.cancel();
            msgDialog("Invalid Student ID", "Please provide a valid Student ID.");
        } else if (password.length() == 0) {
            pdialog.cancel();
            msgDialog("Invalid Password", "Please provide a password.");
        } else if(selectedCampus.length() == 0){
            pdialog.cancel();
            msgDialog("Missing campus", "Please specify the campus that your child goes to by tapping on one of the three buttons.");
        } else {
            // addStudent passes selectedCampus as campus, so the campus check above and the value
            // sent here are the same string.
            List<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("type", "student"));
            data.add(new BasicNameValuePair("password", password));
            data.add(new BasicNameValuePair("campus", campus));
            data.add(new BasicNameValuePair("studentid", studentid));

            pdialog.show();
            utils.postRecord(new DoInFuture() {
                @Override
                public void onComplete(Object result) {
                    pdialog.cancel();
                    processStudentRequest((String) result, campus);
                }
            }, data, campus);
        }
    }

    /**
     * Only the campus is checked here; the entered id is sent as typed, with type "code", and the
     * server's reply goes to processStudentPassword.
     */
    public void getPassword(String studentid, final String campus){
        if(selectedCampus.length() == 0){
            pdialog.cancel();
            msgDialog("Missing campus", "Please specify the campus that your child goes to by tapping on one of the three buttons.");
        }else {
            pdialog.show();
            List<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("type", "code"));
            data.add(new BasicNameValuePair("campus", campus));
            data.add(new BasicNameValuePair("studentid", studentid));

            utils.postRecord(new DoInFuture() {
                @Override
                public void onComplete(Object result) {
                    pdialog.cancel();
                    processStudentPassword((String) result, campus);
                }
            }, data, campus);
        }
    }

    /**
     * The default message stays when the reply is not JSON or lacks a "message" field.
     */
    public void processStudentPassword(final String result, String campus){
        Log.e("ADD STUDENT", result);
        String message = "A password has been sent to your registered phone number(s) and email address(es)";

       try{
           JSONObject response = new JSONObject(result);
           message = response.getString("message");
       }catch (Exception ex){
           ex.printStackTrace();
       }
        msgDialog("Password", message);
    }

    /**
     * A 404 status shows the server's message; any other status stores the returned fields, with
     * the chosen campus, as a new row and restarts the activity so onCreate redraws from the
     * database.
     */
    public void processStudentRequest(final String result, String campus){
        // The add dialog and the progress dialog are closed before parsing, so every outcome,
        // including a parse error, leaves neither open.
        dlg.cancel();
        pdialog.cancel();

        Log.e("Rs", result);

        try{
            JSONObject response = new JSONObject(result);
            if(response.getInt("status") == 404){
                msgDialog("ERROR", response.getString("message"));
            }else {
                ContentValues values = new ContentValues();
                values.put("name", response.getString("name"));
                values.put("form", response.getString("form"));
                values.put("stream", response.getString("stream"));
                values.put("studentid", response.getString("studentid"));
                values.put("photo", response.getString("photo"));
                values.put("campus", campus);
                // A missing field makes getString throw before this insert, and the catch below
                // tells the user that nothing was saved.
                dbutils.insert("students", values);

                // refresh the page content
                loadStudents();
                finish();
                startActivity(getIntent());
            }
        }catch (Exception ex){
            ex.printStackTrace();
            msgDialog("ERROR", "The student could not be added. Please try again.");
        }
    }

    /**
     * Skipped while the activity is finishing, such as after logout or a successful add has called
     * finish, since a dialog cannot be shown for a closing window.
     */
    public void msgDialog(String title, String message){
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(android.R.string.yes, null)
                    .show();
        }
    }

    /**
     * Two-button variant: the positive button runs the listener, and "Later" only dismisses the
     * dialog.
     */
    public void msgDialog(String title, String message, final DialogInterface.OnClickListener listener){
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, listener)
                    .setNegativeButton("Later", null)
                    .show();
        }
    }

    /**
     * Shown by loadStudents when no student is stored; accepting opens the add-student dialog.
     */
    public void promptUserAddStudent(){
        msgDialog("Add student", "You have not yet added any students to the app. Would you like to do that now?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                addStudent();
            }
        });
    }

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Runs loadItems at once and then every 300000 ms, which is five minutes.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, to wake up every 5 minutes
        timer.schedule(timerTask, 0, 300000);
    }

    /**
     * A new task is built for each start because a TimerTask that has been scheduled cannot be
     * scheduled again.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {
                loadItems();
            }
        };
    }

    /**
     * Setting timer to null lets the checks in onCreate and setupViews start a new timer later.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Rebuilds mStudents from stored rows and fills the parallel id and campus arrays, then starts
     * a fetch; with no rows the arrays are left as they were and the user is asked to add a
     * student.
     */
    public void loadStudents(){
        ArrayList<String[]> studentsData = utils.getStudents();
        mStudents = new ArrayList<>();

        if(studentsData != null && studentsData.size() > 0){
            student_ids = new String[studentsData.size()];
            student_campuses = new String[studentsData.size()];

            for(int i = 0; i < studentsData.size(); i++){
                String studentData[] = studentsData.get(i);
                // The Student constructor takes the row's columns in the order 0, 4, 1, 2, 3, 6,
                // and getStudentid and getCampus then read back the values for the arrays.
                Student student = new Student(studentData[0], studentData[4],studentData[1],studentData[2],studentData[3],studentData[6]);
                mStudents.add(student);
                student_ids[i] = student.getStudentid();
                student_campuses[i] = student.getCampus();
            }
            loadItems();
        }else{
            promptUserAddStudent();
        }
    }

    /**
     * Same rebuild as loadStudents but with no fetch and no prompt, so it can run after each fetch
     * without starting another one.
     */
    public void reloadStudents(){
        ArrayList<String[]> studentsData = utils.getStudents();
        mStudents = new ArrayList<>();

        if(studentsData != null && studentsData.size() > 0){
            student_ids = new String[studentsData.size()];
            student_campuses = new String[studentsData.size()];

            for(int i = 0; i < studentsData.size(); i++){
                String studentData[] = studentsData.get(i);
                Student student = new Student(studentData[0], studentData[4],studentData[1],studentData[2],studentData[3],studentData[6]);
                mStudents.add(student);
                student_ids[i] = student.getStudentid();
                student_campuses[i] = student.getCampus();
            }
        }
    }

    /**
     * Fetches only when loadStudents has filled both arrays; otherwise it just closes the progress
     * dialog.
     */
    public void loadItems(){
        if(reDrawHomeScreen) {
            try {
                pdialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Unlike fetchPost, this fetch also asks for "studentinfo", which is why the students are
        // reloaded before redrawing.
        if(student_ids != null && student_campuses != null) {
            new AsyncTask<Void, Void, HashMap<String, String>>() {
                @Override
                protected HashMap<String, String> doInBackground(Void... voids) {
                    return utils.fetchData(
                            new String[]{"events", "chats", "posts","studentinfo"},
                            student_ids, student_campuses);
                }

                @Override
                protected void onPostExecute(HashMap<String, String> notifications) {
                    // Order matters: students are reloaded first so setupViews shows updated rows,
                    // and the lists are rebuilt before covers are queued, so the download loops
                    // see freshly read posts and events.
                    reloadStudents();
                    setupViews();
                    downloadPostCovers();
                    downloadEventCovers();
                    addNotification(notifications);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            pdialog.cancel();
        }
    }

    int sliderPosition = 0;
    /**
     * Set by the campus buttons, reset to empty for each new dialog, and tested by
     * handleNewStudent and getPassword.
     */
    String selectedCampus = "";
    /**
     * notificationMessageId comes from the launching intent's extras and is the id fetchPost looks
     * up after its fetch.
     */
    String notificationMessageType = "post";
    String notificationMessageId = "";
}
