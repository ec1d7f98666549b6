package ug.ac.greenhillacademy.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ug.ac.greenhillacademy.StandInServer.idleUntil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.StandInServer;
import ug.ac.greenhillacademy.models.Post;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Granted before every test as a user would grant them.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.INTERNET};

    Application app;
    DbUtils db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        StandInServer.pointAppAt(app);
        db = new DbUtils(app);
    }

    /** Stores a student as the add-student job does; the refresh then fills in the details. */
    static void storeStudent(Context context, String studentid, String campus) {
        ContentValues values = new ContentValues();
        values.put("studentid", studentid);
        values.put("campus", campus);
        values.put("name", "");
        values.put("photo", "");
        new DbUtils(context).insert("students", values);
    }

    /**
     * Closes the cursor after counting, so polling count inside idleUntil does not leave a cursor
     * open on each try.
     */
    int count(String sql) {
        Cursor c = db.select_query_raw(sql);
        int n = c.getCount();
        c.close();
        return n;
    }

    static int items(HomeActivity home, int id) {
        // The adapter is null until the activity sets one; counting that as 0 lets idleUntil poll
        // before the data has loaded.
        RecyclerView.Adapter adapter = ((RecyclerView) home.findViewById(id)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    static AlertDialog latestAlert() {
        // Tests read the newest alert after each action, so the checks see whichever alert the
        // last click raised.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        // Also used by LoginMainTest for its dialog titles.
        return shadowOf(dialog).getTitle().toString();
    }

    static HomeActivity refreshedHome() throws InterruptedException {
        final HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Waits on both lists because posts and events are filled by separate replies; the student
        // list alone is not enough.
        idleUntil(() -> items(home, R.id.post_recycler_view) > 0 && items(home, R.id.event_recycler_view) > 0);
        return home;
    }

    @Test
    public void startWithNoStudentShowsSplashAndAddStudentPrompt() {
        // With no stored student the home shows the splash, hides the student list and opens the
        // add-student prompt at once.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        assertEquals(View.VISIBLE, home.findViewById(R.id.splash).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.student_recycler_view).getVisibility());
        assertTrue(latestAlert().isShowing());
        assertEquals("Add student", title(latestAlert()));
    }

    @Test
    public void startWithStudentsShowsTheirCardsPostsAndEvents() throws Exception {
        storeStudent(app, "GHA2024001", "kibuli-primary");
        HomeActivity home = refreshedHome();

        assertEquals(View.GONE, home.findViewById(R.id.splash).getVisibility());
        assertEquals(1, items(home, R.id.student_recycler_view));
        assertEquals(2, items(home, R.id.post_recycler_view));
        assertEquals(2, items(home, R.id.event_recycler_view));
    }

    /** Opens the add-student dialog from the FAB and fills it in. */
    static android.app.Dialog fillNewStudent(HomeActivity home, String id, String password, int campusButton) {
        // The FAB's dialog starts with the campus buttons shown and the free-text campus field
        // hidden; the campus is chosen by clicking a button.
        home.findViewById(R.id.fab).performClick();
        android.app.Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.btnPrimary).getVisibility());
        assertEquals(View.GONE, dlg.findViewById(R.id.campus).getVisibility());
        ((EditText) dlg.findViewById(R.id.studentid)).setText(id);
        ((EditText) dlg.findViewById(R.id.password)).setText(password);
        // campusButton 0 means no campus is chosen, which the tests use to reach the "Missing
        // campus" refusal.
        if (campusButton != 0) {
            dlg.findViewById(campusButton).performClick();
        }
        return dlg;
    }

    @Test
    public void addStudentStoresItWithTheChosenCampusAndRestartsHome() throws Exception {
        final HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // btnSecondary stands for the kibuli-secondary campus, as the stored row below confirms.
        android.app.Dialog dlg = fillNewStudent(home, "GHA2024102", "ruth2024", R.id.btnSecondary);
        dlg.findViewById(R.id.btnOk).performClick();
        // The row appears only after the server accepts the student, so the test waits for it
        // rather than checking at once.
        idleUntil(() -> count("SELECT * FROM students") == 1);

        Cursor c = db.select_query_raw("SELECT name, form, stream, campus FROM students");
        c.moveToFirst();
        // Name, form and stream were not typed; they come from the server's reply for GHA2024102.
        assertEquals("Ruth Namara", c.getString(0));
        assertEquals("S2 West", c.getString(1) + " " + c.getString(2));
        assertEquals("kibuli-secondary", c.getString(3));
        c.close();
        // After adding, the home finishes itself and starts a new HomeActivity; building that
        // intent shows the new card.
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());

        final HomeActivity again = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        idleUntil(() -> items(again, R.id.student_recycler_view) == 1);
    }

    @Test
    public void addStudentRefusalsShowTheirMessageAndSendNothing() throws Exception {
        storeStudent(app, "GHA2024001", "kibuli-primary");
        HomeActivity home = refreshedHome();
        // Each case is a student id, a password and the expected alert title: an id already
        // stored, an id too short, and an empty password.
        String[][] cases = {
                {"GHA2024001", "amos2024", "Invalid"},
                {"GHA20", "amos2024", "Invalid Student ID"},
                {"GHA2024102", "", "Invalid Password"},
        };
        for (String[] c : cases) {
            fillNewStudent(home, c[0], c[1], R.id.btnPrimary).findViewById(R.id.btnOk).performClick();
            // The title is checked without waiting, so these refusals are raised before any server
            // call.
            assertEquals(c[2], title(latestAlert()));
        }
        fillNewStudent(home, "GHA2024102", "ruth2024", 0).findViewById(R.id.btnOk).performClick();
        assertEquals("Missing campus", title(latestAlert()));
        // Only the seeded row exists, so none of the refused entries was stored.
        assertEquals(1, count("SELECT * FROM students"));
    }

    @Test
    public void aDestroyedHomeStopsItsRefreshTimer() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The timer is a private field read by reflection.
        Timer timer = ReflectionHelpers.getField(controller.get(), "timer");
        controller.destroy();
        // A java.util.Timer that has been cancelled refuses new tasks with IllegalStateException,
        // so the throw shows destroy stopped the timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void addStudentWithAWrongPasswordShowsTheServersMessage() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        fillNewStudent(home, "GHA2024102", "wrong", R.id.btnSecondary).findViewById(R.id.btnOk).performClick();
        // The refusal comes back from the server, so the test waits for the ERROR alert and then
        // compares the server's own message.
        idleUntil(() -> "ERROR".equals(title(latestAlert())));

        assertEquals("Wrong password for student GHA2024102.", shadowOf(latestAlert()).getMessage().toString());
        assertEquals(0, count("SELECT * FROM students"));
    }

    @Test
    public void passButtonShowsTheServersMessageAndNeedsACampus() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The password is left empty because the pass button only needs an id and a campus.
        android.app.Dialog dlg = fillNewStudent(home, "GHA2024001", "", 0);
        dlg.findViewById(R.id.btnPass).performClick();
        assertEquals("Missing campus", title(latestAlert()));

        dlg.findViewById(R.id.btnPrimary).performClick();
        dlg.findViewById(R.id.btnPass).performClick();
        // Once a campus is chosen, the press reaches the server, whose reply names the student and
        // the phone the password was sent to.
        idleUntil(() -> "Password".equals(title(latestAlert())));
        assertEquals("The password of Amos Kato has been sent to +256700000001.",
                shadowOf(latestAlert()).getMessage().toString());
    }

    @Test
    public void refreshStoresNewRowsOnceNotifiesAndRecordsDownloadedCovers() throws Exception {
        storeStudent(app, "GHA2024001", "kibuli-primary");
        final HomeActivity home = refreshedHome();
        // The refresh overwrites the seeded row's empty name with the server's details, including
        // form P5.
        idleUntil(() -> count("SELECT * FROM students WHERE name = 'Amos Kato' AND form = 'P5'") == 1);

        assertEquals(2, count("SELECT * FROM events"));
        assertEquals(2, count("SELECT * FROM posts"));
        assertEquals(2, count("SELECT * FROM messages"));
        // One post has an upload row recorded.
        assertEquals(1, count("SELECT * FROM uploads WHERE entity_type = 'posts'"));
        List<String> titles = new ArrayList<>();
        // The refresh raises a notification for each kind of new content, titled EVENTS, POSTS and
        // CHATS.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(shadowOf(n).getContentTitle().toString());
        }
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("EVENTS", "POSTS", "CHATS")));

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // At least one cover download is requested for a post and one for an event.
        int covers = shadowOf(dm).getRequestCount();
        assertTrue(covers >= 2);
        // Sends a download-complete broadcast for each id from 0 below the request count, standing
        // in for the system finishing each download.
        for (long id = 0; id < covers; id++) {
            home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Each completion records the file's path under Download/Greenhill on the matching post or
        // event row.
        idleUntil(() -> count("SELECT * FROM posts WHERE cover_path LIKE '%/Download/Greenhill/%'") == 1
                && count("SELECT * FROM events WHERE cover_path LIKE '%/Download/Greenhill/%'") == 1);

        final RecyclerView.Adapter before = ((RecyclerView) home.findViewById(R.id.post_recycler_view)).getAdapter();
        // A second load must replace the adapter and keep every count the same, showing that rows
        // already stored are not added again.
        home.loadItems();
        idleUntil(() -> ((RecyclerView) home.findViewById(R.id.post_recycler_view)).getAdapter() != before);
        assertEquals(2, count("SELECT * FROM events"));
        assertEquals(2, count("SELECT * FROM posts"));
        assertEquals(2, count("SELECT * FROM messages"));
        assertEquals(1, count("SELECT * FROM uploads"));
    }

    @Test
    public void openedFromAPushMessageFetchesAndOpensThatPost() throws Exception {
        storeStudent(app, "GHA2024001", "kibuli-primary");
        // The messageId extra makes the home fetch that post and open it.
        Intent intent = new Intent(app, HomeActivity.class).putExtra("messageId", "2");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // peekNextStartedActivity does not consume the intent, so the condition can be polled;
        // getNextStartedActivity below then takes it.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null
                && PostActivity.class.getName().equals(shadowOf(home).peekNextStartedActivity().getComponent().getClassName()));

        Post post = (Post) shadowOf(home).getNextStartedActivity().getSerializableExtra("post");
        assertEquals("P5 trip", post.getTitle());
    }

    @Test
    public void drawerHelpAndLogoutOpenTheirScreensAndTopicsAreSubscribed() throws Exception {
        storeStudent(app, "GHA2024001", "kibuli-primary");
        HomeActivity home = refreshedHome();
        List<String> topics = new ArrayList<>();
        // Topic subscriptions are read back from log entries under the FirebaseMessaging tag, one
        // for all users and one for the student's campus.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            topics.add(item.msg);
        }
        assertTrue(topics.toString(), topics.containsAll(java.util.Arrays.asList("subscribed to all", "subscribed to kibuli-primary")));

        NavigationView nav = home.findViewById(R.id.nav_view);
        // entries and screens are paired by index: each drawer item must start the screen at the
        // same position.
        int[] entries = {R.id.nav_students, R.id.nav_posts, R.id.nav_events, R.id.nav_contact_us, R.id.nav_about_us};
        Class<?>[] screens = {StudentsActivity.class, PostsActivity.class, EventListActivity.class, ContactActivity.class, AboutActivity.class};
        for (int i = 0; i < entries.length; i++) {
            nav.getMenu().performIdentifierAction(entries[i], 0);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        ((org.robolectric.fakes.RoboMenuItem) menu.getItem(1)).click();
        assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Logout clears the stored students and posts and restarts the home, which then behaves as
        // on a first start.
        nav.getMenu().performIdentifierAction(R.id.logout, 0);
        assertEquals(0, count("SELECT * FROM students"));
        assertEquals(0, count("SELECT * FROM posts"));
        Intent restart = shadowOf(home).getNextStartedActivity();
        HomeActivity empty = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.splash).getVisibility());
        assertEquals("Add student", title(latestAlert()));
    }
}
