/*
 * Loads one student's messages from Utils and shows them through CommentArrayAdapter. That adapter
 * takes parallel arrays, so each message is split across five arrays at the same index.
 */
package ug.ac.greenhillacademy.views;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.adapters.CommentArrayAdapter;
import ug.ac.greenhillacademy.models.Message;

/**
 * The stored messages of the student given in the "id" extra, each with its sender and date.
 */
public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The caller must put the student id in the "id" extra, which is used both as the toolbar
        // title and to select the messages.
        String studentId = getIntent().getStringExtra("id");
        getSupportActionBar().setTitle(studentId);

        ArrayList<Message> messages = new Utils(this).getMessages(studentId);
        int n = messages.size();
        // Each array has one slot per message, so an empty message list gives an empty list view.
        String[] senders = new String[n], names = new String[n], dates = new String[n], texts = new String[n];
        Drawable[] icons = new Drawable[n];
        for (int i = 0; i < n; i++) {
            Message message = messages.get(i);
            senders[i] = message.getSender();
            // Names are left empty, so the subtitle that CommentArrayAdapter builds is a space
            // followed by the date.
            names[i] = "";
            dates[i] = message.getDate();
            texts[i] = message.getMessage();
            // Every message gets the same chat drawable, loaded once per row.
            icons[i] = getResources().getDrawable(R.drawable.chat);
        }
        ListView lvMessages = findViewById(R.id.lv_messages);
        lvMessages.setAdapter(new CommentArrayAdapter(this, senders, names, dates, texts, icons));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
