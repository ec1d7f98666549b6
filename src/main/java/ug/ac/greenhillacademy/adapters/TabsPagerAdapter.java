/*
 * Supplies the results screen's tab fragments, each given the same student id, context and JSON
 * reply. The tab titles and the tab count both come from tabScopes. getItem maps position 0 to
 * StudentResults, 1 to StudentGraph and every later position to StudentRemarks.
 */
package ug.ac.greenhillacademy.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ug.ac.greenhillacademy.views.StudentGraph;
import ug.ac.greenhillacademy.views.StudentRemarks;
import ug.ac.greenhillacademy.views.StudentResults;

/**
 * The results tabs, in the order of tabScopes: marks list, bar chart, remarks, each built from the
 * same results reply.
 */
public class TabsPagerAdapter extends FragmentStatePagerAdapter {
    private final String studentId, json;
    private final Context context;
    private final String[] tabScopes;

    public TabsPagerAdapter(FragmentManager fm, String studentId, Context context, String json, String[] tabScopes) {
        // Only the visible fragment is resumed, and the pages kept beside it stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.studentId = studentId;
        this.context = context;
        this.json = json;
        this.tabScopes = tabScopes;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new StudentResults(studentId, context, json);
            case 1:
                return new StudentGraph(studentId, context, json);
            // If tabScopes has more than three entries, the extra tabs are StudentRemarks; if it
            // has fewer, the later tabs never appear.
            default:
                return new StudentRemarks(studentId, context, json);
        }
    }

    @Override
    public int getCount() {
        return tabScopes.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabScopes[position];
    }
}
