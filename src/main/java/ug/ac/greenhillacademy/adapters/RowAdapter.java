package ug.ac.greenhillacademy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ug.ac.greenhillacademy.R;

/**
 * Shared by the list adapters: each row is row_item, filled by bind from the item at its
 * position; a blank text hides its view.
 */
abstract class RowAdapter<T> extends ArrayAdapter<T> {
    RowAdapter(Context context, List<T> items) {
        super(context, R.layout.row_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_item, parent, false);
        bind(row, position);
        return row;
    }

    abstract void bind(View row, int position);

    static void setText(View row, int id, String text) {
        TextView tv = row.findViewById(id);
        tv.setText(text);
        tv.setVisibility(text == null || text.trim().length() == 0 ? View.GONE : View.VISIBLE);
    }

    static ImageView icon(View row) {
        return row.findViewById(R.id.row_icon);
    }
}
