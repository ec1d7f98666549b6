/*
 * Immutable record of one student: the constructor fixes all six strings and the getters only read
 * them back. It is Serializable, so a Student can be passed whole between screens.
 */
package ug.ac.greenhillacademy.models;

import java.io.Serializable;

/**
 * A child added on this phone, as stored in the students table.
 */
public class Student implements Serializable {
    private String name, studentid, form, stream, photo, campus;

    /**
     * Argument order matters: all six are Strings, so swapping two still compiles but stores the
     * wrong field.
     */
    public Student(String name, String studentid, String form, String stream, String photo, String campus) {
        this.name = name;
        this.studentid = studentid;
        this.form = form;
        this.stream = stream;
        this.photo = photo;
        this.campus = campus;
    }

    public String getName() {
        return name;
    }

    public String getStudentid() {
        return studentid;
    }

    public String getForm() {
        return form;
    }

    public String getStream() {
        return stream;
    }

    public String getPhoto() {
        return photo;
    }

    public String getCampus() {
        return campus;
    }
}
