package ug.ac.greenhillacademy.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ug.ac.greenhillacademy.StandInServer.idleUntil;
import static ug.ac.greenhillacademy.views.HomeActivityTest.title;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.DoInFuture;
import ug.ac.greenhillacademy.EditPreferences;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.StandInServer;
import ug.ac.greenhillacademy.Utils;

@RunWith(RobolectricTestRunner.class)
public class LoginMainTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.pointAppAt(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    LoginActivity signIn(String email, String password) {
        // Each call builds a new activity, so a test can inspect the screens started by that
        // instance alone.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.emailTxt)).setText(email);
        ((EditText) login.findViewById(R.id.passwordTxt)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        return login;
    }

    @Test
    public void signInRefusesAnEmptyEmailOrPasswordAndShowsTheServersError() throws Exception {
        LoginActivity login = signIn("", "secret1");
        // An empty field is refused with a toast before anything is sent, and nothing is started.
        assertEquals(app.getString(R.string.pemail), ShadowToast.getTextOfLatestToast());
        login = signIn("parent@example.com", "");
        assertEquals(app.getString(R.string.ppassword), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        signIn("parent@example.com", "wrong");
        // String.valueOf turns a missing toast text into "null", so the condition can be polled
        // before any toast has appeared.
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ERROR"));
        assertEquals("ERROR: Wrong e-mail or password.", ShadowToast.getTextOfLatestToast());
        // A refused sign-in stores no account.
        assertEquals("", prefs.getString("account_id", ""));
    }

    @Test
    public void signUpThenSignInStoresTheAccountAndOpensMain() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.signupBtn).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Each pair is a field id written as text and the value to type; the id is parsed back to
        // find the field.
        String[][] fields = {{"" + R.id.signupName, "Grace Auma"}, {"" + R.id.signupEmail, "grace@example.com"},
                {"" + R.id.signupPhone, "+256700000009"}, {"" + R.id.signupPassword, "grace1"}};
        for (String[] f : fields) {
            ((EditText) form.findViewById(Integer.parseInt(f[0]))).setText(f[1]);
        }
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new account must exist before the sign-in below can succeed.
        idleUntil(() -> "success".equals(ShadowToast.getTextOfLatestToast()));

        final LoginActivity signedIn = signIn("grace@example.com", "grace1");
        // A successful sign-in finishes the login screen and starts MainActivity, with the
        // account's e-mail, name and phone saved from sign-up.
        idleUntil(() -> signedIn.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
        assertEquals("grace@example.com", prefs.getString("account_id", ""));
        assertEquals("Grace Auma", prefs.getString("name", ""));
        assertEquals("+256700000009", prefs.getString("phone", ""));
    }

    @Test
    public void mainMenusShowTheirTexts() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        assertEquals("About Us", title(ShadowAlertDialog.getLatestAlertDialog()));
        ((RoboMenuItem) menu.getItem(1)).click();
        assertEquals("Contact", title(ShadowAlertDialog.getLatestAlertDialog()));
        main.ibFinancial.performClick();
        assertEquals("Financial", title(ShadowAlertDialog.getLatestAlertDialog()));
        // Feedback with no student stored opens the add-student dialog
        main.ibFeedback.performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.studentid).isShown());
    }

    @Test
    public void myChildrenRegistersTheStudentAtThePickedCampusAndFeedbackListsIt() throws Exception {
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The children dialog from MainActivity hides the campus buttons and uses the campus field
        // instead.
        main.ibStudents.performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dlg.findViewById(R.id.campus_buttons).getVisibility());
        dlg.findViewById(R.id.campus).performClick();
        // Clicking the field opens a list; item 2 puts kibuli-secondary in the field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("kibuli-secondary", ((EditText) dlg.findViewById(R.id.campus)).getText().toString());
        ((EditText) dlg.findViewById(R.id.studentid)).setText("GHA2024102");
        ((EditText) dlg.findViewById(R.id.password)).setText("ruth2024");

        dlg.findViewById(R.id.btnPass).performClick();
        // Here the password alert is titled in capitals, unlike the home screen's "Password".
        idleUntil(() -> "PASSWORD".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        dlg.findViewById(R.id.btnOk).performClick();
        final DbUtils db = new DbUtils(app);
        // The student is stored once the server accepts the id and password, with the picked
        // campus and the server's name.
        idleUntil(() -> db.checkIfExists("studentid", "GHA2024102", "students"));
        Cursor c = db.select_query_raw("SELECT campus, name FROM students");
        c.moveToFirst();
        assertEquals("kibuli-secondary", c.getString(0));
        assertEquals("Ruth Namara", c.getString(1));
        c.close();

        MainActivity restarted = Robolectric.setupActivity(MainActivity.class);
        // With a student stored, Feedback opens a picker listing students by name instead of the
        // add-student dialog.
        restarted.ibFeedback.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select a student", title(picker));
        assertEquals("Ruth Namara", picker.getListView().getAdapter().getItem(0));
        shadowOf(picker).clickOnItem(0);
        Intent feedback = shadowOf(restarted).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // Picking a name starts the feedback screen with that student's id.
        assertEquals("GHA2024102", feedback.getStringExtra("id"));
    }

    @Test
    public void bottomPanelShowsTheLatestStoredEvent() {
        // Fetching events for this student and campus stores them before the screen opens, and the
        // panel is read without waiting.
        new Utils(app).fetchData(new String[]{"events"}, new String[]{"GHA2024102"}, new String[]{"kibuli-secondary"});
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The panel's first three children hold the event's title, time and description in that
        // order.
        assertEquals("Science fair", ((TextView) main.llHistory.getChildAt(0)).getText().toString());
        assertEquals("2030-03-20 14:00", ((TextView) main.llHistory.getChildAt(1)).getText().toString());
        assertEquals("S1 to S4 projects on show.", ((TextView) main.llHistory.getChildAt(2)).getText().toString());
    }

    @Test
    public void settingsOpenFromMainAndTheServerAddressSetThereIsUsed() throws Exception {
        String server = prefs.getString("server_url", "");
        // The saved address is removed, so the request below can only reach the server through the
        // address set in the settings screen.
        prefs.edit().remove("server_url").commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The menu item with id home opens the settings screen.
        main.onOptionsItemSelected(menu.findItem(R.id.home));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(EditPreferences.class.getName(), settings.getComponent().getClassName());

        EditPreferences edit = Robolectric.buildActivity(EditPreferences.class, settings).setup().get();
        ((EditTextPreference) edit.findPreference("server_url")).setText(server);
        // A one-element array lets the anonymous callback store the reply where the polling lambda
        // can read it.
        final String[] reply = new String[1];
        new Utils(app).signIn(new DoInFuture() {
            @Override
            public void onComplete(Object response) {
                reply[0] = (String) response;
            }
        }, "parent@example.com", "secret1", "device");
        idleUntil(() -> reply[0] != null);
        // A successful sign-in reply starts with "success:".
        assertTrue(reply[0], reply[0].startsWith("success:"));
    }
}
