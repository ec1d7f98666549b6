/*
 * Fills each shared list row from five parallel arrays, index by index, with titles deciding how
 * many rows there are.
 */
package ug.ac.greenhillacademy.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Arrays;

import ug.ac.greenhillacademy.R;

/**
 * Remarks and messages: icon, title, who and when, then the comment.
 */
public class CommentArrayAdapter extends RowAdapter<String> {
    private final String[] titles, names, dates, comments;
    private final Drawable[] icons;

    public CommentArrayAdapter(Context context, String[] titles, String[] names, String[] dates, String[] comments, Drawable[] icons) {
        // Only titles sets the row count, so each other array needs at least as many entries or
        // bind throws.
        super(context, Arrays.asList(titles));
        this.titles = titles;
        this.names = names;
        this.dates = dates;
        this.comments = comments;
        this.icons = icons;
    }

    @Override
    void bind(View row, int i) {
        icon(row).setImageDrawable(icons[i]);
        setText(row, R.id.row_title, titles[i]);
        setText(row, R.id.row_subtitle, names[i] + " " + dates[i]);
        setText(row, R.id.row_text, comments[i]);
        // setText hides an empty value, so this list never shows the right-hand column.
        setText(row, R.id.row_value, "");
    }
}
