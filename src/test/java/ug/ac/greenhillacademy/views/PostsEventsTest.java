/*
 * Robolectric tests for the posts and events screens, run against the app as StandInServer points
 * it. Most tests first call refresh, which stores the fetched posts and events in the app
 * database. They then start an activity and read its RecyclerView rows, or capture the intent a
 * click fires and build the next activity from it. The post test goes on to follow the attachment
 * download: it sends completion broadcasts, idles the main looper and then checks the uploads
 * table and the attachment view.
 */
package ug.ac.greenhillacademy.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.StandInServer;
import ug.ac.greenhillacademy.UploadView;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.models.Post;

@RunWith(RobolectricTestRunner.class)
public class PostsEventsTest {
    Application app;
    DbUtils db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants the permission set that HomeActivityTest uses before any screen is started, so
        // each test opens its screens with those permissions already held.
        shadowOf(app).grantPermissions(HomeActivityTest.PERMISSIONS);
        StandInServer.pointAppAt(app);
        db = new DbUtils(app);
    }

    /** Stores the posts and events of kibuli-primary as a refresh does. */
    void refresh() {
        // The three arrays are tables, a student id and a campus. The tests read the database and
        // the screens right after this returns, so they rely on the rows being stored by then.
        new Utils(app).fetchData(new String[]{"events", "posts"}, new String[]{"GHA2024001"}, new String[]{"kibuli-primary"});
    }

    /**
     * Casts the found view to TextView. A missing id fails with a NullPointerException and a
     * non-text view with a ClassCastException.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void postsListIsEmptyWithNoPostStored() {
        // No refresh is done here, so the posts table holds nothing and the adapter should report
        // zero rows.
        PostsActivity posts = Robolectric.setupActivity(PostsActivity.class);
        assertEquals(0, ((RecyclerView) posts.findViewById(R.id.post_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void aPostOpensWithItsDetailsAndDownloadsItsAttachment() {
        refresh();
        PostsActivity posts = Robolectric.setupActivity(PostsActivity.class);
        RecyclerView rv = posts.findViewById(R.id.post_recycler_view);
        // The refresh stores two posts. The first row is "P5 trip", and the second row is the one
        // clicked below, whose Post travels as the serializable "post" extra.
        assertEquals(2, rv.getAdapter().getItemCount());
        View first = rv.getChildAt(0);
        assertEquals("P5 trip", text(first, R.id.post_title));
        rv.getChildAt(1).performClick();
        Intent open = shadowOf(posts).getNextStartedActivity();
        assertEquals("Term I opens", ((Post) open.getSerializableExtra("post")).getTitle());

        // The post screen is built from the captured intent, so it receives the same Post. The
        // controller is kept so the lifecycle can be cycled below.
        ActivityController<PostActivity> screen = Robolectric.buildActivity(PostActivity.class, open).setup();
        PostActivity post = screen.get();
        assertEquals("Term I opens", text(post.getWindow().getDecorView(), R.id.post_title));
        WebView details = post.findViewById(R.id.post_details);
        assertTrue(shadowOf(details).getLastLoadData().data.contains("School opens on <b>2 February</b>"));
        UploadView uploads = post.findViewById(R.id.uploads);
        // The attachment is not listed yet, and one download request has been queued.
        assertEquals(0, uploads.getChildCount());

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // the user leaves the screen and comes back while the download runs
        screen.pause().stop().restart().start().resume();
        // Completion is broadcast for id 99 and for id 0. Idling the main looper then lets the
        // receiver's queued work finish before the table and view are checked.
        post.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        post.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Cursor c = db.select_query_raw("SELECT fs_location FROM uploads WHERE title = 'Requirements list'");
        c.moveToFirst();
        // The stored path is passed as the failure message, so a wrong location shows up in the
        // report.
        assertTrue(c.getString(0), c.getString(0).contains("/Download/Greenhill/"));
        assertTrue(c.getString(0).endsWith(".txt"));
        c.close();
        // After the completion, the single attachment row appears with its title as the view's
        // text.
        assertEquals(1, uploads.getChildCount());
        assertEquals("Requirements list", ((TextView) uploads.getChildAt(0)).getText().toString());

        // Opening the attachment goes through a chooser that wraps an ACTION_VIEW intent.
        uploads.getChildAt(0).performClick();
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_VIEW, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void eventListsShowUpcomingStoredEventsOnly() {
        refresh();
        ContentValues past = new ContentValues();
        past.put("title", "Last year's prize day");
        past.put("date", "2020-11-01 10:00");
        past.put("location", "Main hall");
        past.put("details", "Past");
        // The inserted event is dated 2020, so it must not raise the count. The list still shows
        // only the two events from the refresh.
        db.insert("events", past);

        EventListActivity list = Robolectric.setupActivity(EventListActivity.class);
        RecyclerView rv = list.findViewById(R.id.event_recycler_view);
        assertEquals(2, rv.getAdapter().getItemCount());
        View first = rv.getChildAt(0);
        assertEquals("Visiting day", text(first, R.id.event_title));
        // The stored date comes out as a weekday, day, month, year and time.
        assertEquals("Thu 14 Feb 2030, 10:00", text(first, R.id.event_date));
        assertEquals("Main hall", text(first, R.id.event_location));
        assertEquals("Parents visit the boarding section.", text(first, R.id.event_details));
    }

    @Test
    public void mainActivitysEventsIconOpensTheEventsList() {
        refresh();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The events icon starts EventsActivity, which is then built from that intent and shows
        // the same two events as the list screen.
        main.ibEvents.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), intent.getComponent().getClassName());

        EventsActivity events = Robolectric.buildActivity(EventsActivity.class, intent).setup().get();
        assertEquals(2, ((RecyclerView) events.findViewById(R.id.event_recycler_view)).getAdapter().getItemCount());
    }
}
