/*
 * Robolectric tests for the per-student screens. Before each test, the app is pointed at
 * StandInServer and one student row for AMOS is stored. The tests go from the students card to
 * each screen, and through the results screen: its filter dialog, marks list, chart, remarks tab,
 * PDF menu and rebuild. They also cover the fees, feedback, library and detail screens. Screens
 * that load from the server are awaited with idleUntil before their lists are read. The helper
 * texts turns a ListView into comparable strings, and filter and findChart reach the latest dialog
 * and the chart view.
 */
package ug.ac.greenhillacademy.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ug.ac.greenhillacademy.StandInServer.idleUntil;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.StandInServer;
import ug.ac.greenhillacademy.adapters.MarksArrayAdapter;
import ug.ac.greenhillacademy.models.Student;

@RunWith(RobolectricTestRunner.class)
public class StudentScreensTest {
    /**
     * The same object seeds the students table in setUp and is sent as the serializable "student"
     * extra to the fees and library screens.
     */
    static final Student AMOS = new Student("Amos Kato", "GHA2024001", "P5", "East", "", "kibuli-primary");

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.pointAppAt(app);
        ContentValues values = new ContentValues();
        values.put("name", AMOS.getName());
        values.put("studentid", AMOS.getStudentid());
        values.put("form", AMOS.getForm());
        values.put("stream", AMOS.getStream());
        values.put("campus", AMOS.getCampus());
        values.put("photo", "");
        // The photo is stored empty. studentScreenShowsTheStoredStudent expects the students
        // drawable for this row.
        new DbUtils(app).insert("students", values);
    }

    /**
     * Each row is built through adapter.getView with no view to reuse, so the result does not
     * depend on what is on screen. The visible texts of title, subtitle, text and value are
     * trimmed and each is followed by '|', and hidden ones are skipped. A heading row with only
     * its title visible therefore gives "MID TERM TEST|". A null adapter yields an empty list.
     * Every row layout must hold all four ids, or getVisibility fails on null.
     */
    static List<String> texts(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.row_title, R.id.row_subtitle, R.id.row_text, R.id.row_value}) {
                TextView tv = row.findViewById(id);
                if (tv.getVisibility() == View.VISIBLE) {
                    text.append(tv.getText().toString().trim()).append('|');
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    @Test
    public void cardButtonsOpenTheStudentsScreens() {
        StudentsActivity students = Robolectric.setupActivity(StudentsActivity.class);
        RecyclerView rv = students.findViewById(R.id.student_recycler_view);
        View card = rv.getChildAt(0);
        assertEquals("Amos Kato", ((TextView) card.findViewById(R.id.student_name)).getText().toString());

        // Buttons and screens are paired by index. Academics and chat pass the id as the string
        // "id" extra. Library and fees, at i of 2 and 3, pass the whole Student as "student", so
        // its getStudentid is compared instead.
        int[] buttons = {R.id.btn_academics, R.id.btn_chat, R.id.btn_library, R.id.btn_fees};
        Class<?>[] screens = {StudentTabActivity.class, FeedbackActivity.class, LibraryActivity.class, TuitionActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            card.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(students).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Object student = i < 2 ? intent.getStringExtra("id") : ((Student) intent.getSerializableExtra("student")).getStudentid();
            assertEquals("GHA2024001", student);
        }
    }

    /**
     * setup runs create, start and resume with the id, name and campus extras, which is what makes
     * the results screen show its filter dialog.
     */
    ActivityController<StudentTabActivity> startResults() {
        Intent intent = new Intent(app, StudentTabActivity.class)
                .putExtra("id", "GHA2024001").putExtra("name", "Amos Kato").putExtra("campus", "kibuli-primary");
        return Robolectric.buildActivity(StudentTabActivity.class, intent).setup();
    }

    /**
     * Takes whatever dialog was shown last, which after startResults is the filter. It fills in
     * only the year and leaves the term as it was.
     */
    static Dialog filter(String year) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.year)).setText(year);
        return dlg;
    }

    @Test
    public void resultsFilterRefusesAMissingTermOrABadYear() {
        startResults();
        Dialog dlg = filter("2026");
        // The term is still empty, so OK must raise the "Invalid inputs" alert even with a
        // four-digit year.
        dlg.findViewById(R.id.btnOk).performClick();
        assertEquals("Invalid inputs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ((EditText) dlg.findViewById(R.id.term)).setText("I");
        // With the term now set, years of two and five digits are each refused. Resetting first
        // makes sure the checked alert is a new one and not the earlier one.
        for (String year : new String[]{"26", "20266"}) {
            ShadowAlertDialog.reset();
            ((EditText) dlg.findViewById(R.id.year)).setText(year);
            dlg.findViewById(R.id.btnOk).performClick();
            assertEquals("Invalid inputs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        // Refused inputs leave the filter dialog open.
        assertTrue(dlg.isShowing());
    }

    @Test
    public void resultsShowMarksChartAndRemarksAndThePdfReport() throws Exception {
        ActivityController<StudentTabActivity> screen = startResults();
        final StudentTabActivity tab = screen.get();
        Dialog dlg = filter("2026");
        // Tapping the term field opens a three-choice list. Item 0 writes "I" into the field.
        dlg.findViewById(R.id.term).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, terms.getListView().getAdapter().getCount());
        shadowOf(terms).clickOnItem(0);
        assertEquals("I", ((EditText) dlg.findViewById(R.id.term)).getText().toString());
        ((Switch) dlg.findViewById(R.id.all_marks)).setChecked(true);
        dlg.findViewById(R.id.btnOk).performClick();
        // Waits until the screen's json holds the response. The main looper is then idled so the
        // tabs are filled from it.
        idleUntil(() -> tab.json.length() > 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ViewPager pager = tab.findViewById(R.id.viewPager);
        assertEquals("RESULTS", pager.getAdapter().getPageTitle(0));
        List<Fragment> fragments = tab.getSupportFragmentManager().getFragments();
        ListView marks = fragments.get(0).getView().findViewById(R.id.lv_results);
        List<String> rows = texts(marks);
        // The seven rows mix headings and subjects. The English row shows its remark and a value
        // of mark and grade separated by two spaces.
        assertEquals(7, rows.size());
        assertTrue(rows.toString(), rows.contains("English|Good work! Keep it up.|84  D2|"));
        assertTrue(rows.toString(), rows.contains("MID TERM TEST|"));

        // The chart sits somewhere inside the second tab's view, so findChart searches the view
        // tree for it.
        BarChart chart = findChart(fragments.get(1).getView());
        assertNotNull(chart);
        assertEquals(2, chart.getData().getDataSets().size());
        assertEquals(3, ((BarDataSet) chart.getData().getDataSets().get(1)).getEntries().size());
        // each bar stands over its own subject, though the categories hold different subjects
        List<String> bars = new ArrayList<>();
        for (Object set : chart.getData().getDataSets()) {
            for (BarEntry bar : ((BarDataSet) set).getEntries()) {
                // Each bar is named by the x label at its index and its value cut to an int. An
                // entry of 90 at the index of "Mathematics" gives "Mathematics 90".
                bars.add(chart.getData().getXVals().get(bar.getXIndex()) + " " + (int) bar.getVal());
            }
        }
        assertTrue(bars.toString(), bars.containsAll(java.util.Arrays.asList("Mathematics 85", "Mathematics 90", "Science 87")));

        // Moving to the third tab and idling makes sure that fragment's view exists before the
        // remarks list is read.
        pager.setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView remarks = tab.getSupportFragmentManager().getFragments().get(2).getView().findViewById(R.id.lv_remarks);
        // The remarks row shows heading, author with date, then the comment.
        assertEquals("Class teacher's comment|Jane Sample 2026-04-02|Amos works hard and helps others.|", texts(remarks).get(0));

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // One download request has already been queued by the time the results show.
        assertEquals(1, shadowOf(dm).getRequestCount());
        RoboMenu menu = new RoboMenu(tab);
        // The menu is filled by calling onCreateOptionsMenu directly. Item 1 is the PDF action and
        // item 0 starts a new search.
        tab.onCreateOptionsMenu(menu);
        // Robolectric's DownloadManager only records requests and writes nothing. The test
        // therefore creates the report file itself, with a PDF header, so the menu finds a report
        // at pdfReportLocation.
        File report = new File(tab.pdfReportLocation);
        report.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(report)) {
            out.write("%PDF-1.4");
        }
        ((RoboMenuItem) menu.getItem(1)).click();
        Intent chooser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The report opens through a chooser whose inner intent carries the application/pdf type.
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // a new search keeps the all-marks scope, and its switch shows it
        ((RoboMenuItem) menu.getItem(0)).click();
        assertTrue(((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.all_marks)).isChecked());
        // the system rebuilds the tabs through their no-argument constructors
        screen.recreate();
        // All three tabs come back after the rebuild.
        assertEquals(3, screen.get().getSupportFragmentManager().getFragments().size());
    }

    /**
     * Depth-first search that returns the first BarChart found, or null when the tree has none.
     */
    static BarChart findChart(View view) {
        if (view instanceof BarChart) {
            return (BarChart) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                BarChart chart = findChart(((android.view.ViewGroup) view).getChildAt(i));
                if (chart != null) {
                    return chart;
                }
            }
        }
        return null;
    }

    @Test
    public void pdfMenuWithNoReportSaysSo() {
        // No filter has been submitted and no report file exists, so the PDF item only shows a
        // toast.
        StudentTabActivity tab = startResults().get();
        RoboMenu menu = new RoboMenu(tab);
        tab.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(1)).click();
        assertEquals("There is no PDF report.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marksListTellsHeadingsFromSubjects() {
        // Row 0 has empty strings in every array but the first and must count as a heading. Row 1
        // has a mark, remark and grade and must not.
        MarksArrayAdapter adapter = new MarksArrayAdapter(app, new String[]{"End of term exam", "English"},
                new String[]{"", "84"}, new String[]{"", "Good"}, new String[]{"", "D2"});
        assertTrue(adapter.isHeading(0));
        assertTrue(!adapter.isHeading(1));
    }

    @Test
    public void feesShowEntriesAndTheBalance() throws Exception {
        Intent intent = new Intent(app, TuitionActivity.class).putExtra("student", AMOS);
        final TuitionActivity fees = Robolectric.buildActivity(TuitionActivity.class, intent).setup().get();
        final ListView list = fees.findViewById(R.id.lvTuition);
        // The adapter is only set once the server's answer has arrived, so waiting for it also
        // waits for the data.
        idleUntil(() -> list.getAdapter() != null);

        assertEquals(3, list.getAdapter().getCount());
        // Amounts are shown in UGX with thousands separators, after the description, date and
        // kind.
        assertEquals("Bank deposit|2026-02-01|payment|UGX 300,000|", texts(list).get(1));
        // invoices 500,000 + 50,000 less the payment of 300,000
        assertEquals("BAL: UGX 250,000", ((TextView) fees.findViewById(R.id.tuitionBalance)).getText().toString());
    }

    @Test
    public void feedbackListsTheStudentsStoredMessages() {
        DbUtils db = new DbUtils(app);
        // Two messages for different students are stored. Only the one whose studentid matches the
        // "id" extra may be listed.
        String[][] messages = {{"GHA2024001", "Jane Sample", "2026-11-30 16:00", "Well done"}, {"GHA2024102", "Peter Okello", "2026-12-01 10:00", "Other"}};
        for (String[] m : messages) {
            ContentValues values = new ContentValues();
            values.put("studentid", m[0]);
            values.put("sender", m[1]);
            values.put("date", m[2]);
            values.put("message", m[3]);
            db.insert("messages", values);
        }
        Intent intent = new Intent(app, FeedbackActivity.class).putExtra("id", "GHA2024001");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();

        List<String> rows = texts(feedback.findViewById(R.id.lv_messages));
        assertEquals(1, rows.size());
        assertEquals("Jane Sample|2026-11-30 16:00|Well done|", rows.get(0));
    }

    @Test
    public void libraryListsTheStudentsRecordFromTheServer() throws Exception {
        Intent intent = new Intent(app, LibraryActivity.class).putExtra("student", AMOS);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
        // The library screen lists its rows in a view with the id lvTuition.
        final ListView list = library.findViewById(R.id.lvTuition);
        idleUntil(() -> list.getAdapter() != null);

        List<String> rows = texts(list);
        assertEquals(2, rows.size());
        // A borrowed book shows its due date in the value column.
        assertEquals("Things Fall Apart|2026-11-20|borrowed|Due 2026-12-04|", rows.get(0));
    }

    @Test
    public void studentScreenShowsTheStoredStudent() {
        Intent intent = new Intent(app, StudentActivity.class).putExtra("id", "GHA2024001").putExtra("name", "Amos Kato");
        StudentActivity screen = Robolectric.buildActivity(StudentActivity.class, intent).setup().get();

        assertEquals("Amos Kato", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        assertEquals("GHA2024001", ((TextView) screen.findViewById(R.id.tvCode)).getText().toString());
        // Form and stream are joined with a single space.
        assertEquals("P5 East", ((TextView) screen.findViewById(R.id.tvForm)).getText().toString());
        assertEquals(R.drawable.students, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.iv_logo)).getDrawable()).getCreatedFromResId());
        // Selecting the home item must finish the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
