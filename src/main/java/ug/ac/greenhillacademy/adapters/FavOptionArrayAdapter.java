package ug.ac.greenhillacademy.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import ug.ac.greenhillacademy.R;

/**
 * One row per option in the pickers (campus, term, student).
 */
public class FavOptionArrayAdapter extends ArrayAdapter<String> {
    public FavOptionArrayAdapter(Context context, String[] options) {
        super(context, R.layout.list_item, options);
    }
}
