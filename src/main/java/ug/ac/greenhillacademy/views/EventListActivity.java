/*
 * Shows the events read from Utils in a vertical RecyclerView, one event_summary row each, under a
 * toolbar with an up arrow.
 */
package ug.ac.greenhillacademy.views;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.adapters.EventsAdapter;

/**
 * The stored upcoming events, soonest first.
 */
public class EventListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.events);
        RecyclerView rvEvents = findViewById(R.id.event_recycler_view);
        // The events are read once, when the screen is created, and nothing here refreshes them
        // later.
        rvEvents.setAdapter(new EventsAdapter(new Utils(this).getEvents(), R.layout.event_summary));
        rvEvents.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the up arrow does something: it
        // finishes this screen and returns to whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
