package ug.ac.greenhillacademy.views;

import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.adapters.TuitionListAdapter;
import ug.ac.greenhillacademy.models.Tuition;

/**
 * The library record of the student in the "student" extra, fetched with a library request and
 * listed the way TuitionActivity lists its statement: book, date, status and due date.
 */
public class LibraryActivity extends TuitionActivity {

    @Override
    String recordType() {
        return "library";
    }

    @Override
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
}
