/*
 * Holds a posted note and the id of the alert-button record it belongs to; the note text is bound
 * and validated through the nested path myAlertNote.note.
 */
package au.com.priritra.bamboo.ui.controller.admin.myalertbutton;

import au.com.priritra.bamboo.model.jcr.MyAlertNote;

public class MyAlertNoteForm {

    public MyAlertNote getMyAlertNote() {
        return myAlertNote;
    }

    public void setMyAlertNote(MyAlertNote myAlertNote) {
        this.myAlertNote = myAlertNote;
    }

    private MyAlertNote myAlertNote;

    private String myAlertButtonId;

    public String getMyAlertButtonId() {
        return myAlertButtonId;
    }

    public void setMyAlertButtonId(String myAlertButtonId) {
        this.myAlertButtonId = myAlertButtonId;
    }

}
