/*
 * Fills the shared row layout from each Tuition, with no icon.
 */
package ug.ac.greenhillacademy.adapters;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.models.Tuition;

/**
 * Statement entries: particulars, date and type, with the amount on the right.
 */
public class TuitionListAdapter extends RowAdapter<Tuition> {
    public TuitionListAdapter(Context context, ArrayList<Tuition> tuitions) {
        super(context, tuitions);
    }

    @Override
    void bind(View row, int i) {
        Tuition t = getItem(i);
        // The icon is hidden here because RowAdapter does not hide it itself.
        icon(row).setVisibility(View.GONE);
        setText(row, R.id.row_title, t.getParticulars());
        setText(row, R.id.row_subtitle, t.getDate());
        setText(row, R.id.row_text, t.getType());
        // A null or blank field hides its view, so a library row without a due date, for example,
        // shows no value.
        setText(row, R.id.row_value, t.getAmount());
    }
}
