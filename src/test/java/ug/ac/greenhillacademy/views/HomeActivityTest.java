package ug.ac.greenhillacademy.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ug.ac.greenhillacademy.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.INTERNET};

    @Test
    public void startWithNoStudentShowsSplashAndAddStudentPrompt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        assertEquals(View.VISIBLE, home.findViewById(R.id.splash).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.student_recycler_view).getVisibility());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Add student", shadowOf(prompt).getTitle());
    }
}
