/*
 * Shows a toolbar title and one block of text, both taken from string resources chosen by titleId
 * and textId. Subclasses override those two hooks to reuse the screen.
 */
package ug.ac.greenhillacademy.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ug.ac.greenhillacademy.R;

/**
 * How to use the app. AboutActivity and ContactActivity show their own title and text the same
 * way.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The hooks run inside onCreate, so an override must not depend on fields that the
        // subclass sets later.
        getSupportActionBar().setTitle(titleId());
        ((TextView) findViewById(R.id.info_text)).setText(textId());
    }

    /**
     * Package-private, so only subclasses in this package can override it.
     */
    int titleId() {
        return R.string.help;
    }

    int textId() {
        return R.string.help_text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
