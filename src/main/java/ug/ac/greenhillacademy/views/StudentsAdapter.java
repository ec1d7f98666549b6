/*
 * Binds each Student to a card showing name, form and stream, id and photo, and wires four buttons
 * that start other screens for that student. The Context taken from the parent in
 * onCreateViewHolder is stored, and the load methods use it later to start activities. They
 * therefore rely on at least one holder having been created. Results gets the id, name and campus
 * as strings, feedback gets the id alone, and library and fees receive the whole Student as an
 * extra.
 */
package ug.ac.greenhillacademy.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.models.Student;

/**
 * One card per student. Its buttons open the results, feedback, library and fees screens for
 * that student.
 */
public class StudentsAdapter extends RecyclerView.Adapter<StudentsAdapter.ViewHolder> {

    /**
     * Set in onCreateViewHolder, so it stays null until the first card is inflated.
     */
    private Context context;
    private List<Student> mStudents;
    private Utils utils;
    /**
     * The list is held by reference, so changes to it appear only after the adapter is notified.
     */
    public StudentsAdapter(List<Student> Students, Utils ut) {
        mStudents = Students;
        utils = ut;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        try {
            View contactView = inflater.inflate(R.layout.student_card, parent, false);
            ViewHolder viewHolder = new ViewHolder(contactView);
            return viewHolder;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Get the data model based on position
        final Student student = mStudents.get(position);

        // Set item views based on your views and data model
        TextView textView = holder.name;
        textView.setText(student.getName());
        TextView formStream = holder.form;
        // Form and stream are joined by one space; for example, form "P5" and stream "Blue" give
        // "P5 Blue".
        formStream.setText(student.getForm() + " " + student.getStream());
        TextView idView = holder.id;
        idView.setText(student.getStudentid());
        Button academics = holder.btnAcademics;
        ImageView photo = holder.studentPhoto;

        utils.displayPhoto(photo, student.getPhoto());

        // Listeners are set again on every bind, so a recycled holder always acts on the student
        // now at its position, captured as final above.
        academics.setOnClickListener(new View.OnClickListener () {
            public void onClick(View v) {
                loadStudent(student.getStudentid(), student.getName(), student.getCampus());
            }
        });

        Button chat = holder.btnChat;
        chat.setOnClickListener(new View.OnClickListener () {
            public void onClick(View v) {
                loadFeedback(student.getStudentid());
            }
        });

        Button library = holder.btnLibrary;
        library.setOnClickListener(new View.OnClickListener () {
            public void onClick(View v) {
                loadLibrary(student);
            }
        });

        Button fees = holder.btnFees;
        fees.setOnClickListener(new View.OnClickListener () {
            public void onClick(View v) {
                loadTuition(student);
            }
        });

    }

    // Return the total count of items
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before any students are loaded.
        return mStudents != null ? mStudents.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView form;
        public TextView id;
        public Button btnAcademics;
        public Button btnFees;
        public Button btnLibrary;
        public Button btnChat;
        public ImageView studentPhoto;

        /**
         * Looks up the card's views once per holder, so binding does not repeat findViewById.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.student_name);
            form = itemView.findViewById(R.id.student_form_stream);
            id = itemView.findViewById(R.id.student_id);
            btnAcademics = itemView.findViewById(R.id.btn_academics);
            btnChat = itemView.findViewById(R.id.btn_chat);
            btnLibrary = itemView.findViewById(R.id.btn_library);
            btnFees = itemView.findViewById(R.id.btn_fees);
            studentPhoto = itemView.findViewById(R.id.student_photo);
        }
    }

    public void loadFeedback(String student_id){

        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("id", student_id);
        context.startActivity(intent);
    }

    /**
     * TuitionActivity reads the Student back with getSerializable under the same "student" key.
     */
    public void loadTuition(Student student){
        Intent intent = new Intent(context, TuitionActivity.class);
        intent.putExtra("student", student);
        context.startActivity(intent);
    }

    public void loadLibrary(Student student){
        Intent intent = new Intent(context, LibraryActivity.class);
        intent.putExtra("student", student);
        context.startActivity(intent);
    }


    /**
     * StudentTabActivity reads "id" and "campus" from these extras.
     */
    public void loadStudent(String student_id, String studentname, String campus){
        Intent intent = new Intent(context, StudentTabActivity.class);
        intent.putExtra("id", student_id);
        intent.putExtra("name", studentname);
        intent.putExtra("campus", campus);
        context.startActivity(intent);
    }
}
