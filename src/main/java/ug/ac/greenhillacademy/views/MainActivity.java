/*
 * The home screen for parents, built in code: a top row of four icon buttons, a bottom card
 * showing the latest stored event, and dialogs for adding a student, picking a term or campus, and
 * filtering results. Each request goes out through utils.postRecord with a list of name/value
 * pairs, and a DoInFuture callback handles the reply on completion. A reply to the add-student
 * request is parsed as JSON and inserted into the local students table. studentList then rebuilds
 * the parallel id, name and campus arrays and restarts a Timer that calls loadItems once a minute.
 * The dialogs, progress dialog, term and campus fields and marks_scope are activity fields shared
 * between builders and callbacks, so they must be set before the callbacks that read them run.
 */
package ug.ac.greenhillacademy.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.DoInFuture;
import ug.ac.greenhillacademy.EditPreferences;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.adapters.FavOptionArrayAdapter;

public class MainActivity extends AppCompatActivity {
    /**
     * Created by startTimer and nulled by stoptimertask; studentList always stops the old one
     * before starting a new one, so at most one is running.
     */
    private Timer timer;
    /**
     * Rebuilt for every startTimer call by initializeTimerTask, because a TimerTask that has been
     * scheduled once cannot be scheduled again.
     */
    private TimerTask timerTask;
    /**
     * rl is the content view; mrl is the menu row pinned to its top and llHistory is the event
     * card pinned to its bottom.
     */
    RelativeLayout rl, mrl, llHistory;
    ListView lvStudents;
    /**
     * term and campus point at fields inside whichever filter or add-student dialog was built
     * last; selectTerm and selectCampus write into them, so those dialogs must be created first.
     */
    EditText term, name, campus;
    /**
     * dlg holds the last filter or add-student dialog, and processStudentRequest cancels it;
     * favPlaceOptions is rebuilt by each picker.
     */
    Dialog dlg = null, favPlaceOptions;
    /**
     * student_ids, insHeading and student_campuses are parallel: index i of each describes the
     * same stored student, in the order utils.getStudents returns them.
     */
    String[] student_ids, insHeading, insCaption, student_campuses;
    Drawable[] insIcon;
    ProgressBar pbTimer;
    Ringtone ringtone = null;
    Utils utils;
    DbUtils dbutils;
    ImageButton ibStudents, ibEvents, ibFeedback, ibFinancial;
    int waitCount = 0;
    int totalCount = 15;
    /**
     * Either "exam" or "all"; the filter dialog's switch sets it, and fetchResults sends it as the
     * marks_scope parameter.
     */
    String marks_scope = "exam";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are created before anything else because navMenuButton, parentMenu, recentEvent
        // and studentList all call into them, directly or for dp-to-pixel sizes.
        utils = new Utils(this);
        dbutils = new DbUtils(this);
        super.onCreate(savedInstanceState);
        // parentMenu computes its column margins once from screenWidth, so the row only fits the
        // width the screen had when it was built.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.parseColor("#E5E5E5"));

        setContentView(rl);

        ActionBar ab = this.getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#010230")));

        // Must exist before any request is sent, since every postRecord caller shows it and every
        // callback cancels it; being cancellable lets the user dismiss it while waiting.
        pdialog = new ProgressDialog(this);
        pdialog.setCancelable(true);
        pdialog.setMessage(getResources().getString(R.string.wait));
        try {
            // If the lookup throws, ringtone stays null and msgDialog skips the sound.
            Uri ringtoneadr = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(
                    getApplicationContext(), ringtoneadr);
        } catch (Exception e) {
            e.printStackTrace();

        }
        // parentMenu adds mrl aligned to the top of rl and recentEvent adds llHistory aligned to
        // the bottom, so the two do not overlap.
        navMenuButton();
        parentMenu();
        recentEvent();
        // The stored students fill student_ids, insHeading and student_campuses for Feedback and
        // the timer's reloads.
        studentList();

        lvStudents = new ListView(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(999);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem aboutItem = menu.add("About Us");
        // Returning false lets the framework go on to onOptionsItemSelected, where this item's id
        // does not match R.id.home and nothing more happens.
        aboutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showInfo("about");
                return false;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem contactItem = menu.add("Contact");
        contactItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showInfo("contact");
                return false;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // onOptionsItemSelected opens the settings for this id.
        menu.add(Menu.NONE, R.id.home, Menu.NONE, "Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the Settings item carries this id; About and Contact also arrive here and fall
        // through to return true.
        if (id == R.id.home) {
            Intent s = new Intent(this, EditPreferences.class);
            startActivity(s);
            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The timer would otherwise keep fetching for the closed screen.
        stoptimertask();
        super.onDestroy();
    }

    /**
     * Any value other than "about", compared ignoring case, gets the contact text. msgDialog also
     * plays the notification sound.
     */
    public void showInfo(String which) {
        String title = "";
        String msg = "";
        if (which.equalsIgnoreCase("about")) {
            title = "About Us";
            msg = "Lakeside School started as a private, Christian founded school in February 1994 with 35 students. There are now over 2500 boys and girls, in nursery, primary and secondary schools. The school occupies 7 acres on its original site including the secondary building that is two storied and many primary and nursery buildings. Boarding facilities were opened in 2007 on the adjacent 6 acre site. Students of all nationalities, races, religions and backgrounds are welcome to Lakeside.";
        } else {
            title = "Contact";
            msg = "P.o.Box 0000, Sample Town. Tel: +000(0)-000-000000 Email: info@school.example";
        }
        msgDialog(title, msg);
    }

    /**
     * Runs on the Timer's thread. Before the first student list has been read the arrays are null
     * and each tick only logs; if getStudents returned an empty list they are empty arrays, and
     * the fetch still runs.
     */
    public void loadItems() {
        if (student_ids == null || student_campuses == null) {
            Log.e("FETCH DATA", "Student IDs list is empty");
            return;
        }

        Log.e("Load items", " Loading items");

        // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of queuing
        // behind them. onPostExecute is empty, so this activity does not read anything fetchData
        // produces.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String types[] = {
                        "events", "chats", "studentinfo"};
                utils.fetchData(types, student_ids, student_campuses);
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * The list actually shown is the AlertDialog. Tapping row which copies options[which] into the
     * campus field, and setCancelable(false) means only a row or Cancel closes it.
     */
    public void selectCampus() {
        favPlaceOptions = new Dialog(this);
        favPlaceOptions.setContentView(R.layout.list_item);
        favPlaceOptions.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        final String options[] = {"buwaate-primary", "kibuli-primary", "kibuli-secondary"};
        FavOptionArrayAdapter optionsAdapter=new FavOptionArrayAdapter(this, options);
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(this).setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                campus.setText(options[which]);
            }
        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setTitle("Choose Campus").setCancelable(false);
        //show the popup
        myBuilder.show();
    }

    /**
     * Writes "I", "II" or "III" into the term field of the open filter dialog; resultsFilter only
     * checks that the field is non-empty.
     */
    public void selectTerm() {
        favPlaceOptions = new Dialog(this);
        favPlaceOptions.setContentView(R.layout.list_item);
        favPlaceOptions.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        final String options[] = {"I", "II", "III"};
        FavOptionArrayAdapter optionsAdapter=new FavOptionArrayAdapter(this, options);
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(this).setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                term.setText(options[which]);
            }
        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setTitle("Choose Term").setCancelable(false);
        //show the popup
        myBuilder.show();
    }

    /**
     * Plays the notification tone when one was found, then shows an alert whose single button has
     * no listener and just closes it.
     */
    public void msgDialog(String title, String message) {
        if (ringtone != null) {
            ringtone.play();
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, null)
                .show();
    }

    /**
     * If getStudents returns null, the arrays keep their previous values, which are null on the
     * first call. With two stored students the arrays get length 2, and insHeading[1] holds the
     * second student's name.
     */
    public void studentList() {
        // Each call restarts the Timer with the students now stored.
        ArrayList<String[]> students = utils.getStudents();
        if (students != null) {
            student_ids = new String[students.size()];
            insHeading = new String[students.size()];
            student_campuses = new String[students.size()];
            for (int i = 0; i < students.size(); i++) {
                // columns: name, form, stream, photo, studentid, _id, campus
                insHeading[i] = students.get(i)[0];
                student_ids[i] = students.get(i)[4];
                student_campuses[i] = students.get(i)[6];
            }
        }
        // Stopping first keeps a second call from leaving the old Timer still firing; the new one
        // runs loadItems at once because its first delay is 0.
        stoptimertask();
        startTimer();
    }

    /**
     * A non-empty string is Base64-decoded with Base64.DEFAULT, which accepts line breaks, and
     * decoded into a bitmap. A null or empty string gives the generic students drawable.
     */
    public Drawable displayPhoto(String photo_data){
        Drawable defaultPhoto = getResources().getDrawable(R.drawable.students);
        if ( photo_data != null && photo_data.length() > 0 ) {
            byte[] ba = Base64.decode(photo_data.getBytes(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(ba, 0, ba.length);
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            return d;
        }
        return defaultPhoto;
    }

    /**
     * Passes the server's raw reply as the "json" extra along with the id, name and campus the
     * results were requested for.
     */
    public void loadStudent(String studentid, String sname, String campus, String json) {
        Intent student = new Intent(getBaseContext(), StudentTabActivity.class);
        student.putExtra("id", studentid);
        student.putExtra("name", sname);
        student.putExtra("campus", campus);
        student.putExtra("json", json);
        startActivity(student);
    }

    ProgressDialog pdialog;

    /**
     * The request has six fields; the marks_scope parameter shadows the field and carries the
     * value it had when OK was pressed. The final copies exist because the anonymous callback
     * captures them.
     */
    public void fetchResults(String studentid, String campus, final String sname, String term, String year, String marks_scope) {
        pdialog.show();
        final String studentID = studentid;
        final String cam = campus;
        List<NameValuePair> l = new ArrayList<NameValuePair>();
        l.add(new BasicNameValuePair("type", "results"));
        l.add(new BasicNameValuePair("campus", cam));
        l.add(new BasicNameValuePair("studentid", studentid));
        l.add(new BasicNameValuePair("term", term));
        l.add(new BasicNameValuePair("year", year));
        l.add(new BasicNameValuePair("marks_scope", marks_scope));
        utils.postRecord(new DoInFuture() {
            @Override
            public void onComplete(Object result) {
                // The progress dialog is cancelled before the student screen opens; the filter
                // dialog is left open underneath.
                pdialog.cancel();
                String sres = (String) result;
                loadStudent(studentID, sname, cam, sres);
            }
        }, l, campus);
    }

    /**
     * Reads the event with the highest stored web id for "events" and builds the 80 dp card: title
     * top-left, time below it at 40 dp, message at the same height on the right.
     */
    public void recentEvent() {
        String event_title = "No events at the moment";
        String event_time = "----/--/--";
        String event_message;
        int lastWebId = dbutils.getLastWebId("events");

        try {
            // Event fields are read by position: 0 is the title, 1 the message and 3 the time. If
            // the array is too short, the title may already be replaced while the time keeps its
            // placeholder.
            String[] event = utils.getEvent(lastWebId);
            event_title = event[0];
            event_time = event[3];
            event_message = event[1];
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message gets a fallback here; the title and time keep whatever they held
            // when getEvent or the indexing threw.
            event_message = "---------";
        }

        llHistory = new RelativeLayout(this);
        llHistory.setBackgroundColor(Color.WHITE);

        TextView display = new TextView(this);
        RelativeLayout.LayoutParams lp;
        display.setBackground(null);
        display.setTextColor(Color.RED);
        display.setText(event_title);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, utils.dpToPix(30));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.topMargin = utils.dpToPix(5);
        lp.leftMargin = utils.dpToPix(5);
        llHistory.addView(display, lp);

        display = new TextView(this);
        display.setTextColor(Color.parseColor("#1432da"));
        try {
            display.setText(event_time);
        } catch (Exception e) {
            display.setText("0000-00-00");
            e.printStackTrace();
        }

        display.setBackground(null);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, utils.dpToPix(35));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.topMargin = utils.dpToPix(40);
        lp.leftMargin = utils.dpToPix(5);
        llHistory.addView(display, lp);

        display = new TextView(this);
        display.setBackground(null);
        // The message can still be null if the event array holds null at index 1; the view is then
        // left with no text.
        if (event_message != null) {
            display.setText(event_message);
        }
        display.setTextColor(Color.parseColor("#1432da"));
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, utils.dpToPix(45));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.topMargin = utils.dpToPix(40);
        lp.rightMargin = utils.dpToPix(5);
        llHistory.addView(display, lp);

        llHistory.setPadding(3, 3, 3, 3);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, utils.dpToPix(80));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.leftMargin = utils.dpToPix(2);
        lp.rightMargin = utils.dpToPix(2);
        lp.bottomMargin = utils.dpToPix(0);
        rl.addView(llHistory, lp);
    }

    /**
     * Tints the custom_background drawable with color c using SRC_ATOP, so only its drawn pixels
     * take the color. Color.parseColor throws IllegalArgumentException for a string it cannot
     * read, such as one without a leading '#'.
     */
    public Drawable getCircle(String c) {
        Drawable d = getResources().getDrawable(R.drawable.custom_background);
        d.setColorFilter(Color.parseColor(c), PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    public void selectStudent() {
        favPlaceOptions = new Dialog(this);
        favPlaceOptions.setContentView(R.layout.list_item);
        favPlaceOptions.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // With no stored students the add-student dialog opens instead. An empty array is not
        // null, so it gives an empty picker.
        if (student_ids != null) {
            FavOptionArrayAdapter optionsAdapter=new FavOptionArrayAdapter(this, insHeading);
            AlertDialog.Builder myBuilder = new AlertDialog.Builder(this).setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Row which maps to student_ids[which] only because insHeading and student_ids
                    // were filled in the same loop and order.
                    loadFeedback(student_ids[which]);
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setTitle("Select a student").setCancelable(false);
            //show the popup
            myBuilder.show();
        } else {
            addStudent();
        }
    }

    /**
     * Only the student id is passed; the feedback screen gets no name or campus.
     */
    public void loadFeedback(String studentid) {
        Intent fb = new Intent(getBaseContext(), FeedbackActivity.class);
        fb.putExtra("id", studentid);
        startActivity(fb);
    }

    /**
     * Lays out four equal columns of width W/4, where W is screenWidth in pixels. Each 50 dp icon
     * sits at k*W/4 + (W/4 - 50 dp)/2. For example, with W = 1080 and dpToPix(50) = 150, each
     * column is 270 wide, the first icon starts at 60 and the second at 330. The labels sit 60 dp
     * down, one column wide each.
     */
    public void parentMenu(){
        ibStudents = new ImageButton(this);
        ibStudents.setImageDrawable(getResources().getDrawable(R.drawable.students));
        ibStudents.setBackgroundDrawable(null);
        ibStudents.setScaleType(ImageView.ScaleType.FIT_START);
        ibStudents.setPadding(0,0,0,0);
        ibStudents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMenu("students");
            }
        });

        mrl=new RelativeLayout(this);
        mrl.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(utils.dpToPix(50), utils.dpToPix(50));
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.topMargin=utils.dpToPix(5);
        lp2.leftMargin= (screenWidth()/4 - utils.dpToPix(50))/2;
        mrl.addView(ibStudents, lp2);

        TextView tv = new TextView(this);
        tv.setText("My Children");
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(13);
        lp2 = new RelativeLayout.LayoutParams(screenWidth()/4, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.topMargin=utils.dpToPix(60);
        lp2.leftMargin=0;
        mrl.addView(tv, lp2);

        ibEvents = new ImageButton(this);
        ibEvents.setImageDrawable(getResources().getDrawable(R.drawable.events));
        ibEvents.setBackgroundDrawable(null);
        ibEvents.setScaleType(ImageView.ScaleType.FIT_START);
        ibEvents.setPadding(0, 0, 0, 0);
        ibEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMenu("events");
            }
        });
        lp2 = new RelativeLayout.LayoutParams(utils.dpToPix(50), utils.dpToPix(50));
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.leftMargin=screenWidth()/4 + (screenWidth()/4 - utils.dpToPix(50))/2;
        lp2.topMargin=utils.dpToPix(5);
        mrl.addView(ibEvents, lp2);

        tv = new TextView(this);
        tv.setText("Events");
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(13);
        lp2 = new RelativeLayout.LayoutParams(screenWidth()/4, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.topMargin=utils.dpToPix(60);
        lp2.leftMargin=screenWidth()/4;
        mrl.addView(tv, lp2);

        ibFeedback = new ImageButton(this);
        ibFeedback.setImageDrawable(getResources().getDrawable(R.drawable.chat));
        ibFeedback.setBackgroundDrawable(null);
        ibFeedback.setScaleType(ImageView.ScaleType.FIT_START);
        ibFeedback.setPadding(0, 0, 0, 0);
        ibFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMenu("chat");
            }
        });
        lp2 = new RelativeLayout.LayoutParams(utils.dpToPix(50), utils.dpToPix(50));
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.leftMargin=screenWidth()/2 + (screenWidth()/4 - utils.dpToPix(50))/2;
        lp2.topMargin=utils.dpToPix(5);
        mrl.addView(ibFeedback, lp2);

        tv = new TextView(this);
        tv.setText("Feedback");
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(13);
        lp2 = new RelativeLayout.LayoutParams(screenWidth()/4, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.topMargin=utils.dpToPix(60);
        lp2.leftMargin=screenWidth()/2;
        mrl.addView(tv, lp2);

        ibFinancial = new ImageButton(this);
        ibFinancial.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_balance_wallet));
        ibFinancial.setBackgroundDrawable(null);
        ibFinancial.setScaleType(ImageView.ScaleType.FIT_START);
        ibFinancial.setPadding(0, 0, 0, 0);
        ibFinancial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMenu("financial");
            }
        });
        // The last icon is aligned to the right edge with the same (W/4 - 50 dp)/2 gap, so it
        // mirrors the first icon.
        lp2 = new RelativeLayout.LayoutParams(utils.dpToPix(50), utils.dpToPix(50));
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.rightMargin=(screenWidth()/4 - utils.dpToPix(50))/2;
        lp2.topMargin=utils.dpToPix(5);
        mrl.addView(ibFinancial, lp2);

        tv = new TextView(this);
        tv.setText("Financial");
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(13);
        lp2 = new RelativeLayout.LayoutParams(screenWidth()/4, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.topMargin=utils.dpToPix(60);
        lp2.leftMargin=screenWidth()*3/4;
        mrl.addView(tv, lp2);

        // The row is 85 dp tall, which fits the 50 dp icons at 5 dp and the labels at 60 dp.
        lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, utils.dpToPix(85));
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.topMargin=utils.dpToPix(3);
        lp2.leftMargin= utils.dpToPix(3);
        lp2.rightMargin= utils.dpToPix(3);
        rl.addView(mrl, lp2);
    }

    /**
     * "chat" is not matched by name; it and any other unknown value reach selectStudent, which
     * leads to feedback.
     */
    public void handleMenu(String m) {
        if ( m.equalsIgnoreCase("students") ) {
            addStudent();
        } else if ( m.equalsIgnoreCase("financial") ) {
            msgDialog("Financial", "There is no financial data at this moment. Please try again later");
        } else if ( m.equalsIgnoreCase("events") ) {
            Intent i=new Intent(this, EventsActivity.class);
            startActivity(i);
        } else {
            selectStudent();
        }
    }

    /**
     * The student's id, campus and name are captured for the OK handler; term is the activity
     * field so that selectTerm can write into it.
     */
    public void resultsFilter(final String student_id, final String campus, final String sname) {
        dlg = new Dialog(this);
        dlg.setContentView(R.layout.student_result_filter);
        dlg.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dlg.setTitle("Filter");
        term = dlg.findViewById(R.id.term);
        final EditText year = dlg.findViewById(R.id.year);
        final Button btnOk = dlg.findViewById(R.id.btnOk);
        final Button btnC = dlg.findViewById(R.id.btnCancel);
        term.setClickable(true);
        // marks_scope is an activity field, so a value chosen in an earlier filter dialog carries
        // into this one, and the switch shows it.
        Switch switchBtn = dlg.findViewById(R.id.all_marks);
        switchBtn.setChecked(marks_scope.equals("all"));
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    marks_scope = "all";
                } else {
                    marks_scope = "exam";
                }
            }
        });
        dlg.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only lengths are checked: the term must be non-empty and the year exactly four
                // characters, so "2019" passes and "19" does not, with no check that the year is
                // digits.
                if (term.getText().toString().length() == 0 || year.getText().toString().length() != 4) {
                    msgDialog("Invalid inputs", "Provide a valid term and year");
                } else {
                    fetchResults(student_id, campus, sname, term.getText().toString(), year.getText().toString(), marks_scope);
                }
            }
        });
        // Cancel only dismisses the dialog; marks_scope keeps any change the switch made.
        btnC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
            }
        });
        term.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTerm();
            }
        });
    }

    /**
     * OK sends the id, password and campus as typed, with no check for empty fields. The other
     * button asks for a password using the same id and campus fields.
     */
    public void addStudent() {
        dlg = new Dialog(this);
        dlg.setContentView(R.layout.newstudent);
        dlg.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dlg.setTitle("Student's Details");
        final EditText sid=dlg.findViewById(R.id.studentid);
        final EditText pass=dlg.findViewById(R.id.password);
        final Button btnOk=dlg.findViewById(R.id.btnOk);
        final Button btnC=dlg.findViewById(R.id.btnPass);
        // This home picks the campus with the campus field; HomeActivity uses the three buttons.
        campus = dlg.findViewById(R.id.campus);
        // The layout's campus buttons are hidden; tapping the campus field opens selectCampus,
        // which fills it.
        dlg.findViewById(R.id.campus_buttons).setVisibility(View.GONE);
        campus.setClickable(true);
        dlg.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                pdialog.show();
                handleNewStudent(sid.getText().toString(), pass.getText().toString(), campus.getText().toString());
            }
        });
        btnC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getPassword(sid.getText().toString(), campus.getText().toString());
            }
        });
        campus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCampus();
            }
        });
    }

    /**
     * campus is final because the callback passes it on to processStudentRequest; it is also the
     * third argument to postRecord.
     */
    public void handleNewStudent(String studentid, String pass, final String campus) {
        List<NameValuePair> l = new ArrayList<NameValuePair>();
        l.add(new BasicNameValuePair("type", "student"));
        l.add(new BasicNameValuePair("password", pass));
        l.add(new BasicNameValuePair("campus", campus));
        l.add(new BasicNameValuePair("studentid", studentid));
        pdialog.show();
        utils.postRecord(new DoInFuture() {
            @Override
            public void onComplete(Object result) {
                // processStudentRequest cancels dlg, so dlg must still be this add-student dialog
                // when the reply arrives.
                pdialog.cancel();
                String sres = (String) result;
                processStudentRequest(sres, campus);
            }
        }, l, campus);
    }

    /**
     * Sends type "code" with the id and campus; the callback closes the progress dialog and hands
     * the reply to processStudentPassword.
     */
    public void getPassword(String studentid, final String campus) {
        pdialog.show();
        List<NameValuePair> l = new ArrayList<NameValuePair>();
        l.add(new BasicNameValuePair("type", "code"));
        l.add(new BasicNameValuePair("campus", campus));
        l.add(new BasicNameValuePair("studentid", studentid));
        utils.postRecord(new DoInFuture() {
            @Override
            public void onComplete(Object result) {
                pdialog.cancel();
                String sres = (String) result;
                processStudentPassword(sres, campus);
            }
        }, l, campus);
    }

    public void processStudentPassword(String result, String campus) {
        msgDialog("PASSWORD", "A password has been sent to your registered phone number(s) and email address(es)");
    }

    /**
     * Only status 404 counts as failure. Any other status must carry name, form, stream, studentid
     * and photo, or getString throws. Non-JSON input throws too. Either way nothing is inserted and
     * an error is shown.
     */
    public void processStudentRequest(String result, String campus) {
        // Both dialogs are closed before parsing, so the result or error alert shows on its own.
        dlg.cancel();
        pdialog.cancel();
        try {
            JSONObject json = new JSONObject(result);
            int status = json.getInt("status");
            if ( status == 404 ) {
                msgDialog("ERROR", "INVALID DETAILS");
            } else {
                ContentValues cv = new ContentValues();
                cv.put("name", json.getString("name"));
                cv.put("form", json.getString("form"));
                cv.put("stream", json.getString("stream"));
                cv.put("studentid", json.getString("studentid"));
                cv.put("photo", json.getString("photo"));
                // The campus stored is the one chosen in the dialog, not a value from the reply.
                cv.put("campus", campus);
                dbutils.insert("students", cv);
                // Re-reading the table puts the new student into the parallel arrays and restarts
                // the Timer, which fetches at once for all stored students.
                studentList();
            }
        } catch (Exception e) {
            e.printStackTrace();
            msgDialog("ERROR", "The student could not be added. Please try again.");
        }
    }

    /**
     * Returns the display width in pixels, the same unit dpToPix produces, so parentMenu can mix
     * the two in one margin.
     */
    public int screenWidth(){
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Downloads the text at url[0] on a background thread and logs it; a failure is logged and an
     * empty string returned. onPostExecute only calls the superclass.
     */
    private class FetchUrl extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = downloadUrl(url[0]);
                Log.d("Background Task data", data.toString());
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /*
    * A method to download json data from url
    */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(strUrl).openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while( (line = br.readLine()) != null){
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        }catch(Exception e){
            Log.d("Exception", e.toString());
        }finally{
            iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    public void processFetchedData(String url, String result) {
    }

    /**
     * The local dlg shadows the field, so processStudentRequest's dlg.cancel never closes this
     * popup. The message is rendered as HTML in the popup's tvHtml view.
     */
    public void loadDialog(String message, String heading) {
        Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.popup);
        dlg.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dlg.setTitle(heading);
        TextView tv = dlg.findViewById(R.id.tvHtml);
        tv.setText(Html.fromHtml(message));
        dlg.show();
    }

    /**
     * Each call makes a new Timer with its own background thread; callers stop the old one first,
     * as studentList does.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        Log.e("Start timer"," Started");
        //run the TimerTask immediately and then every 60000ms
        timer.schedule(timerTask, 0, 60000);
    }

    /**
     * Sets up the periodic task that reloads the students' data.
     */
    public void initializeTimerTask() {

        // loadItems runs on the Timer's thread, not the UI thread, so it must not touch views
        // directly.
        timerTask = new TimerTask() {
            public void run() {
                loadItems();
            }
        };
    }

    /**
     * cancel stops future runs, but a run already in progress finishes. Nulling the field makes
     * repeat calls, such as onDestroy after studentList, do nothing.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void navMenuButton() {
    }
}
