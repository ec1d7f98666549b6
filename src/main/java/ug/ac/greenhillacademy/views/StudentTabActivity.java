/*
 * Shows one student's results in three tabs (RESULTS, ANALYSIS, REMARKS) after the user picks a
 * term and year. onCreate reads the student id and campus from the launching intent and opens the
 * filter dialog at once. Its OK button calls fetchResults, which posts the query through Utils and
 * passes the reply string to loadStudent. loadStudent stores that string in json, queues a
 * DownloadManager download when the reply carries a non-empty pdf link, and rebuilds the tab pager
 * from json. The download's destination is kept in pdfReportLocation so the PDF menu item can open
 * the file later.
 */
package ug.ac.greenhillacademy.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ug.ac.greenhillacademy.DoInFuture;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.adapters.FavOptionArrayAdapter;
import ug.ac.greenhillacademy.adapters.TabsPagerAdapter;

public class StudentTabActivity extends AppCompatActivity {
    private ActionBar actionBar;
    private TabsPagerAdapter mAdapter;
    private ViewPager viewPager;
    private TextView mSelected;
    /**
     * Filled from the "id" extra; sent as studentid and also used as the download notification
     * title.
     */
    String student_id = "";
    /**
     * Kept only when the intent carries no extras at all.
     */
    String campus = "kibuli-primary";
    /**
     * Raw reply of the last results request; setupViews hands it to each new pager adapter.
     */
    String json = "";
    Utils utils;
    /**
     * Filter dialog from the latest resultsFilter call; each call replaces it, together with term.
     */
    Dialog dlg = null;
    EditText term;
    ProgressDialog pdialog;
    String marks_scope = "exam"; //exam -> only exam works, all -> all_marks
    /**
     * Absolute path of the last queued PDF download; null until a reply with a pdf link arrives,
     * which showFiles treats as no report.
     */
    String pdfReportLocation = null;
    /**
     * Request code that onActivityResult matches before opening the returned document as a PDF.
     */
    private static final int READ_REQUEST_CODE = 42;
    DownloadManager downloadManager;
    BroadcastReceiver receiver;
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.tab_navigation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        utils = new Utils(this);
        pdialog = new ProgressDialog(this);
        pdialog.setCancelable(true);
        pdialog.setMessage("Please wait....");
        // When extras exist but lack a key, getString returns null and overwrites the default; any
        // exception here is dropped and the current values stay.
        try{
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                student_id = extras.getString("id");
                campus = extras.getString("campus");
            }
        }catch(Exception e){}
        // The filter dialog opens on every launch, so no results load until the user confirms a
        // term and year.
        resultsFilter();

        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Falls back to -1 when the broadcast carries no download id.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                onDownloadComplete(downloadId);
            }
        };
        // Registered here and unregistered in onDestroy; the two must stay paired, since
        // unregistering a receiver that was never registered throws.
        registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    public void onDownloadComplete(long downloadId){
    }
    /**
     * Queues the PDF at pdfUrl into the public Downloads folder under a GHA subfolder, keeping the
     * last path segment as the file name: "a/b/report.pdf" becomes "/GHA/report.pdf". The path is
     * recorded as soon as the request is queued, so showFiles can find no file while the download
     * is still running.
     */
    public void downloadResource(String pdfUrl){
        Uri uri = Uri.parse(pdfUrl); // Location of the file to download.
        String[] pbits = pdfUrl.split("\\/");
        String fname = "/GHA/" + pbits[pbits.length - 1];
        DownloadManager.Request  request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);  // Tell on which network you want to download file.
        request.setAllowedOverRoaming(true);  // This lets the download run while roaming.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            request.setAllowedOverMetered(true);
        }
        request.setTitle(student_id);   // Title for notification.
        request.setDescription("Downloading PDF Report");  // Description to show in notification bar.
        request.setVisibleInDownloadsUi(true);  // Show on downloads UI.

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
        // Rebuilds the same destination as an absolute path under external storage, ending in
        // Download/GHA/report.pdf for the example above, so showFiles can check and open it.
        pdfReportLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + fname;
        downloadManager.enqueue(request);
    }

    /**
     * Adds Search and PDF as action items that always show in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search reopens the filter dialog so another term, year or scope can be queried.
        MenuItem item = menu.add("Search");
        item.setIcon(R.drawable.ic_search_white);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                resultsFilter();
                // Returning false lets the framework also call onOptionsItemSelected, which
                // returns true for these items without doing anything more.
                return false;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item_view = menu.add("PDF");
        item_view.setIcon(R.drawable.ic_picture_as_pdf_white);
        item_view.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showFiles();
                return false;
            }
        });
        item_view.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }


    /**
     * Opens the document returned to an activity started with READ_REQUEST_CODE in a PDF viewer.
     * Other codes, cancelled picks and a null result do nothing, and a device with no viewer only
     * shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                try {
                    startActivity(intent);
                }catch(ActivityNotFoundException e){
                    Toast.makeText(this, "No application found", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }


    /**
     * Opens the last downloaded report through a chooser of PDF viewers. It shows a toast instead
     * when no download was queued or the file is not yet on disk.
     */
    public void showFiles(){
        if (pdfReportLocation == null){
            Toast.makeText(this, "There is no PDF report.", Toast.LENGTH_LONG).show();
        }
        else {
            File outputFile = new File(pdfReportLocation);
            if (!outputFile.exists()) {
                Toast.makeText(this, "There is no PDF report.", Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType( Uri.fromFile( outputFile ), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, "Open File");
                try {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    startActivity(chooser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Up finishes the screen; every other item is reported as handled.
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
     * Builds a new filter dialog on each call. The switch writes marks_scope at once, so a changed
     * scope sticks even if the dialog is cancelled. Term and year are used only when OK passes
     * validation.
     */
    public void resultsFilter(){
        dlg = new Dialog(StudentTabActivity.this);
        dlg.setContentView(R.layout.student_result_filter);
        dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlg.setTitle("Filter");

        term = dlg.findViewById(R.id.term);
        final EditText year = dlg.findViewById(R.id.year);
        Button btnOk = dlg.findViewById(R.id.btnOk);
        Button btnCancel = dlg.findViewById(R.id.btnCancel);
        term.setClickable(true);
        Switch all_marks = dlg.findViewById(R.id.all_marks);
        // The switch shows the scope that the next search sends.
        all_marks.setChecked(marks_scope.equals("all"));
        all_marks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is true if the switch is in the On position
                if (isChecked){
                    marks_scope = "all";
                }
                else{
                    marks_scope = "exam";
                }
            }
        });
        dlg.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Term must be non-empty and year exactly four characters long. A four-character
                // year passes, while "24" or an empty field shows the error and keeps the dialog
                // open.
                if(term.getText().toString().length()==0 || year.getText().toString().length()!=4){
                    msgDialog("Invalid inputs", "Provide a valid term and year");
                }
                else{
                    dlg.dismiss();
                    fetchResults(student_id, campus, term.getText().toString(), year.getText().toString(), marks_scope);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // Tapping the term field opens the term picker, which writes the chosen label into term.
        term.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTerm();
            }
        });
    }

    /**
     * Offers terms I, II and III, and the tapped index picks the label, so the second row puts
     * "II" into the term field of the current filter dialog. Because of setCancelable(false), back
     * or an outside tap does not close the list; only a row or Cancel does.
     */
    public void selectTerm(){
        final Dialog optionsdlg = new Dialog(StudentTabActivity.this);
        optionsdlg.setContentView(R.layout.list_item);
        optionsdlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final String options[] = {"I", "II", "III"};
        FavOptionArrayAdapter optionArrayAdapter = new FavOptionArrayAdapter(this, options);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);

        builderSingle.setAdapter(optionArrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                term.setText(options[which]);
            }
        });
        builderSingle.setNegativeButton(
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builderSingle.setTitle("Choose Term");
        builderSingle.setCancelable(false);
        builderSingle.show();


    }

    public void msgDialog(String title, String msg){
        // configure and show the alert dialog
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, null)
                .show();
    }


    /**
     * Stores the reply in json first, because setupViews reads that field. A reply with no pdf
     * key, or one that is not a JSON object, throws inside the try and skips the download, but the
     * tabs are still rebuilt.
     */
    public void loadStudent(String response){
        json = response;
        Log.e("JSON", json);
        //if a pdf link is found, trigger an automatic download
            try {
                JSONObject resp = new JSONObject(json);
                String pdfUrl = resp.getString("pdf");
                Log.e("Download", "triggered");

                if (pdfUrl.length()>0) {
                    Log.e("Download", "Started");
                    downloadResource(pdfUrl);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        setupViews();
    }

    /**
     * The arguments shadow the fields of the same names. The progress dialog stays up until Utils
     * calls back; the callback closes it and passes the reply, cast to String, to loadStudent.
     */
    public void fetchResults(String student_id, String campus, String term, String year, String marks_scope){
        pdialog.show();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "results"));
        params.add(new BasicNameValuePair("campus", campus));
        params.add(new BasicNameValuePair("studentid", student_id));
        params.add(new BasicNameValuePair("term", term));
        params.add(new BasicNameValuePair("year", year));
        params.add(new BasicNameValuePair("marks_scope", marks_scope));

        // getting JSON string from URL
        utils.postRecord(new DoInFuture(){
            @Override
            public void onComplete(Object response) {
                pdialog.cancel();
                loadStudent((String)response);
            }
        }, params, campus);
    }

    /**
     * The first call finds the pager, attaches the adapter and links the tab strip to it. Later
     * calls build a fresh adapter from the current json and swap it in, leaving the tab link in
     * place.
     */
    public void setupViews() {
        String tabScopes[] = {"RESULTS", "ANALYSIS","REMARKS"};
        mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), student_id, StudentTabActivity.this, json, tabScopes);
        if(viewPager==null) {
            viewPager = findViewById(R.id.viewPager);
            viewPager.setAdapter(mAdapter);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {}

                @Override
                public void onPageScrollStateChanged(int state) {}
            });

            TabLayout tabLayout = findViewById(R.id.sliding_tabs);
            tabLayout.setupWithViewPager(viewPager);
        }
        else {
            mAdapter.notifyDataSetChanged();
            viewPager.setAdapter(mAdapter);
        }

    }
}
