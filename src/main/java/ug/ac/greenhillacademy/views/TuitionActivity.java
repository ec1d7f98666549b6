/*
 * Shows a fee statement for one student. onCreate takes the Student passed as a serializable
 * extra, titles the toolbar with the student's name and posts a request of type recordType() with
 * the campus and student id through Utils. setupViews turns the reply, a JSON array of entries,
 * into list rows and a balance shown above the list.
 */
package ug.ac.greenhillacademy.views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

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

public class TuitionActivity extends AppCompatActivity {

    Utils utils;
    Student student;
    ProgressDialog pdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuition);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        utils = new Utils(this);
        pdialog = new ProgressDialog(this);
        pdialog.setCancelable(true);
        pdialog.setMessage("Please wait....");
        // Without extras nothing is fetched and the screen stays empty. A missing or wrongly typed
        // student makes the cast or getName throw, which is caught and logged before
        // fetchStatement can run.
        try{
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                student = (Student)  extras.getSerializable("student");
                getSupportActionBar().setTitle(student.getName());
                fetchStatement();
            }
        }catch(Exception e){e.printStackTrace();}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Up finishes the activity; other items are reported as handled.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }

    /**
     * Each entry needs amount, type, particulars and date, and amounts are listed without sign as
     * UGX. Invoices add to the balance and any other type subtracts: an invoice of 500000 followed
     * by a payment of 300000 leaves BAL: UGX 200000, in Utils' formatting. If parsing fails
     * partway, the rows read so far are still listed but the balance text is not set.
     */
    public void setupViews(String response){

        TextView tuitionBal = findViewById(R.id.tuitionBalance);
        ListView lvTuition = findViewById(R.id.lvTuition);
        ArrayList<Tuition> tuitions = new ArrayList<Tuition>();

        int bal = 0;
        try{
            JSONArray jsonArray = new JSONArray(response);
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                int amt = entry.getInt("amount");
                Tuition tuition = new Tuition();
                tuition.setType(entry.getString("type"));
                tuition.setParticulars(entry.getString("particulars"));
                tuition.setDate(entry.getString("date"));
                tuition.setAmount("UGX " + utils.getFormatedAmount(amt));
                // The match ignores case, so "Invoice" and "INVOICE" also add to the balance.
                if(tuition.getType().equalsIgnoreCase("invoice")){
                    bal = bal + entry.getInt("amount");
                }
                else{
                    bal = bal - entry.getInt("amount");
                }
                tuitions.add(tuition);
            }
            tuitionBal.setText("BAL: UGX " + utils.getFormatedAmount(bal));
        }catch(Exception e){ Log.e("RESP",response);e.printStackTrace();}
        // construct the data source
        TuitionListAdapter adptr = new TuitionListAdapter(this, tuitions);
        // Attach the adapter to a ListView
        lvTuition.setAdapter(adptr);

    }

    /**
     * The request type of the record this screen lists; LibraryActivity asks for "library".
     */
    String recordType() {
        return "statement";
    }

    /**
     * Requires student to be set. The progress dialog stays up until Utils calls back with the
     * reply, which is cast to String and passed to setupViews.
     */
    public void fetchStatement(){
        pdialog.show();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", recordType()));
        params.add(new BasicNameValuePair("campus", student.getCampus()));
        params.add(new BasicNameValuePair("studentid", student.getStudentid()));

        // getting JSON string from URL
        utils.postRecord(new DoInFuture(){
            @Override
            public void onComplete(Object response) {
                pdialog.cancel();
                setupViews((String)response);
            }
        }, params, student.getCampus());
    }
}
