package au.com.priritra.bamboo.ui.controller.admin.myalertbutton;

import au.com.priritra.bamboo.model.jcr.MyAlertButton;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Form object for MyAlertButton controller requests.
 */
public class MyAlertButtonForm {

    /** Search criteria form. */
    private SingleFieldSearchCriteria searchCriteria;

    /** Collection of MyAlertButton's. */
    private List<MyAlertButton> myAlertButtonRecords = new ArrayList<MyAlertButton>();


    /**
     * @return the myAlertButtonRecords
     */
    public List<MyAlertButton> getMyAlertButtonRecords() {
        // Starts as an empty list and the controller also sets an empty list. Callers can iterate
        // without a null check.
        return myAlertButtonRecords;
    }

    /**
     * @param myAlertButtonRecords the myAlertButtonRecords to set
     */
    public void setMyAlertButtonRecords(List<MyAlertButton> myAlertButtonRecords) {
        this.myAlertButtonRecords = myAlertButtonRecords;
    }

    /**
     * @return the searchCriteria
     */
    public SingleFieldSearchCriteria getSearchCriteria() {
        // Null until set. The controller's setupForm supplies a fresh SingleFieldSearchCriteria
        // for each request.
        return searchCriteria;
    }

    /**
     * @param searchCriteria the searchCriteria to set
     */
    public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }
}
