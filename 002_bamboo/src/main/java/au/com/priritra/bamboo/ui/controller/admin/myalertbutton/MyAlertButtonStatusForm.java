/*
 * Carries the fields bound for a status change: the new status text and the id of the record it
 * applies to, with no checks of its own.
 */
package au.com.priritra.bamboo.ui.controller.admin.myalertbutton;

public class MyAlertButtonStatusForm {

    private String status;

    private String myAlertButtonId;

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setMyAlertButtonId(String myAlertButtonId) {
        this.myAlertButtonId = myAlertButtonId;
    }

    public String getMyAlertButtonId() {
        return myAlertButtonId;
    }

}
