/*
 * Four-string holder filled through setters, with every field null until it is set.
 */
package ug.ac.greenhillacademy.models;

/**
 * One entry of a fee statement: an invoice or a payment.
 */
public class Tuition {
    /**
     * LibraryActivity reuses these slots: particulars holds a book title, type holds its status,
     * and amount holds either "Due " plus the due date or an empty string.
     */
    private String type, particulars, date, amount;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParticulars() {
        return particulars;
    }

    public void setParticulars(String particulars) {
        this.particulars = particulars;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
