package ug.ac.greenhillacademy.views;

/**
 * The events screen as MainActivity names it; the same list as EventListActivity.
 */
public class EventsActivity extends EventListActivity {
}
