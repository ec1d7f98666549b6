package ug.ac.greenhillacademy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.Arrays;

import ug.ac.greenhillacademy.R;

/**
 * The marks list: a row with no mark is a category heading, drawn on the school blue; the others
 * are subjects with their mark, score and comment.
 */
public class MarksArrayAdapter extends RowAdapter<String> {
    private final String[] names, marks, comments, scores;

    public MarksArrayAdapter(Context context, String[] names, String[] marks, String[] comments, String[] scores) {
        super(context, Arrays.asList(names));
        this.names = names;
        this.marks = marks;
        this.comments = comments;
        this.scores = scores;
    }

    public boolean isHeading(int position) {
        return marks[position] == null || marks[position].length() == 0;
    }

    @Override
    void bind(View row, int i) {
        boolean heading = isHeading(i);
        row.setBackgroundColor(heading ? Color.parseColor("#2E3092") : Color.WHITE);
        icon(row).setVisibility(View.GONE);
        setText(row, R.id.row_title, heading ? names[i].toUpperCase() : names[i]);
        ((android.widget.TextView) row.findViewById(R.id.row_title)).setTextColor(heading ? Color.WHITE : Color.BLACK);
        setText(row, R.id.row_subtitle, "");
        setText(row, R.id.row_text, comments[i]);
        setText(row, R.id.row_value, heading ? "" : marks[i] + "  " + scores[i]);
    }
}
