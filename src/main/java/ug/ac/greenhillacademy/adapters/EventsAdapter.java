/*
 * Binds a list of events to a RecyclerView, inflating the caller's layout for each row and filling
 * four text views that each holder looks up once. The layout must contain event_title, event_date,
 * event_location and event_details, because ViewHolder looks them up directly.
 */
package ug.ac.greenhillacademy.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;

import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.models.Event;

/**
 * One row per event (title, date, location, details) in the given layout.
 */
public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {
    private final List<Event> mEvents;
    /**
     * Layout resource for each row, passed in by the caller.
     */
    private final int layout;

    public EventsAdapter(List<Event> events, int layout) {
        mEvents = events;
        this.layout = layout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Event event = mEvents.get(position);
        holder.title.setText(event.getTitle());
        // Formats with the device's default locale as an abbreviated weekday, an unpadded day, an
        // abbreviated month, a four-digit year and 24-hour time.
        holder.date.setText(new SimpleDateFormat("EEE d MMM yyyy, HH:mm").format(event.getDate().getTime()));
        holder.location.setText(event.getLocation());
        holder.details.setText(event.getDetails());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return mEvents != null ? mEvents.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, date, location, details;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.event_title);
            date = itemView.findViewById(R.id.event_date);
            location = itemView.findViewById(R.id.event_location);
            details = itemView.findViewById(R.id.event_details);
        }
    }
}
