/*
 * Lists the students returned by Utils.getStudentList as cards in a vertical RecyclerView, each
 * one bound by StudentsAdapter; Up closes the screen.
 */
package ug.ac.greenhillacademy.views;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.models.Student;

public class StudentsActivity extends AppCompatActivity {
    private RecyclerView rvStudents;
    private RecyclerView.Adapter rvStudentsAdapter;

    public List<Student> mStudents;
    Utils utils;
    @Override protected void onCreate(Bundle savedInstanceState) {
        utils = new Utils(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_students);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupStudentsRecyclerView();
    }

    /**
     * Up finishes the activity; other items are reported as handled without any action.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }

    /**
     * studentList must run first, because the adapter keeps the list it is given at construction.
     * A null list shows no cards, since getItemCount counts it as zero.
     */
    public void setupStudentsRecyclerView() {
        studentList();
        rvStudents = findViewById(R.id.student_recycler_view);
        rvStudentsAdapter = new StudentsAdapter(mStudents, utils);
        rvStudents.setAdapter(rvStudentsAdapter);
        rvStudents.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    public void studentList(){
        mStudents = utils.getStudentList();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
