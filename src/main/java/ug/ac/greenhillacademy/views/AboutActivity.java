/*
 * Shows the about-us title and text through HelpActivity's screen.
 */
package ug.ac.greenhillacademy.views;

import ug.ac.greenhillacademy.R;

public class AboutActivity extends HelpActivity {

    @Override
    int titleId() {
        return R.string.about_us;
    }

    @Override
    int textId() {
        return R.string.about_text;
    }
}
