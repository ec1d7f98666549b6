package ug.ac.greenhillacademy.views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ug.ac.greenhillacademy.DoInFuture;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.adapters.TuitionListAdapter;
import ug.ac.greenhillacademy.models.Student;
import ug.ac.greenhillacademy.models.Tuition;

/**
 * The library record of the student in the "student" extra, fetched with a library request and
 * listed like TuitionActivity's statement: book, date, status and due date.
 */
public class LibraryActivity extends AppCompatActivity {

    Utils utils;
    Student student;
    ProgressDialog pdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuition);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        utils = new Utils(this);
        pdialog = new ProgressDialog(this);
        pdialog.setMessage(getResources().getString(R.string.wait));
        student = (Student) getIntent().getSerializableExtra("student");
        getSupportActionBar().setTitle(student.getName());
        fetchRecord();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public void setupViews(String response) {
        ArrayList<Tuition> rows = new ArrayList<Tuition>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                Tuition row = new Tuition();
                row.setParticulars(entry.getString("title"));
                row.setDate(entry.getString("date"));
                row.setType(entry.getString("status"));
                row.setAmount(entry.optString("due").length() > 0 ? "Due " + entry.getString("due") : "");
                rows.add(row);
            }
        } catch (Exception e) {
            Log.e("RESP", response);
            e.printStackTrace();
        }
        ListView lvRecord = findViewById(R.id.lvTuition);
        lvRecord.setAdapter(new TuitionListAdapter(this, rows));
    }

    public void fetchRecord() {
        pdialog.show();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "library"));
        params.add(new BasicNameValuePair("campus", student.getCampus()));
        params.add(new BasicNameValuePair("studentid", student.getStudentid()));
        utils.postRecord(new DoInFuture() {
            @Override
            public void onComplete(Object response) {
                pdialog.cancel();
                setupViews((String) response);
            }
        }, params, student.getCampus());
    }
}
