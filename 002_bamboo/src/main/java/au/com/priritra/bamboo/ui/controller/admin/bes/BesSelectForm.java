/*
 * Holds a device id, a BES id and a person id, each bound by name through its getter and setter
 * and stored exactly as given, plus a search criteria field.
 */
package au.com.priritra.bamboo.ui.controller.admin.bes;

import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

/**
 * @Title: BesSelectForm.java
 */
public class BesSelectForm {
    
    private SingleFieldSearchCriteria searchCriteria;
    private String deviceId;
    private String besId;
    private String personId;
    
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String id) {
        this.deviceId = id;
    }
    public String getBesId() {
        return besId;
    }
    public void setBesId(String id) {
        this.besId = id;
    }
    
    public String getPersonId() {
		return personId;
	}
	public void setPersonId(String id) {
		this.personId = id;
	}
}
