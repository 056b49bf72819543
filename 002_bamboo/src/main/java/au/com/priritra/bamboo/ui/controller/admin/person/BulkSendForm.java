/*
 * Mutable holder for a bulk send request: search criteria, a list of string entries to send to, a
 * chosen message type with its reference-data options, and the message text. Getters and setters
 * only read and write fields, without checks or copying, so callers share the same list objects.
 */
package au.com.priritra.bamboo.ui.controller.admin.person;

import au.com.priritra.bamboo.model.jcr.ReferenceData;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.ArrayList;
import java.util.List;

public class BulkSendForm {


    private SingleFieldSearchCriteria searchCriteria;
    /**
     * Starts as an empty ArrayList, so getBulkSendList returns a usable list until setBulkSendList
     * replaces it, possibly with null.
     */
    private List<String> bulkSendList = new ArrayList<String>();
    private String msgType;
    private List<ReferenceData> msgTypeList;
    private String message;

    public BulkSendForm() {
    }

    public SingleFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public List<String> getBulkSendList() {
        return bulkSendList;
    }

    public void setBulkSendList(List<String> bulkSendList) {
        this.bulkSendList = bulkSendList;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public List<ReferenceData> getMsgTypeList() {
        return msgTypeList;
    }

    public void setMsgTypeList(List<ReferenceData> msgTypeList) {
        this.msgTypeList = msgTypeList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
