/*
 * Shows the contact-us title and text through HelpActivity's screen layout.
 */
package ug.ac.greenhillacademy.views;

import ug.ac.greenhillacademy.R;

public class ContactActivity extends HelpActivity {

    @Override
    int titleId() {
        return R.string.contact_us;
    }

    @Override
    int textId() {
        return R.string.contact_text;
    }
}
