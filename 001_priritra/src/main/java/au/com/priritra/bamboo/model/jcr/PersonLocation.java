package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Model class for PersonLocation
 * 
 */

public class PersonLocation extends BaseModel {
    private String longitude;
    private String latitude;
    private long timestamp;
    private String personId;
    private String personName;
    private String personTitle;
    private String personEmail;

    /**
     * Map JCR Person Location to Model object
     * 
     * @param node
     * @param title
     * @return PersonLocation
     * @throws RepositoryException
     */
    public static PersonLocation getInstance(Node node, Title title) throws RepositoryException {
        PersonLocation personLocation = null;
        if (node != null) {
            personLocation = new PersonLocation();
            setSystemProperties(node, personLocation);
            personLocation.setPersonId(node.getParent().getIdentifier());
            personLocation.setPersonName(NodeUtils.getString(node.getParent(), "firstName") + " " + NodeUtils.getString(node.getParent(), "lastName"));
            personLocation.setPersonEmail(NodeUtils.getString(node.getParent(), "email"));
            personLocation.setLongitude(NodeUtils.getString(node, "longitude"));
            personLocation.setLatitude(NodeUtils.getString(node, "latitude"));
            personLocation.setTimestamp(NodeUtils.getLong(node, "timestamp"));
            personLocation.setPersonTitle(title != null ? title.getName() : "");
        }
        return personLocation;
    }

    /**
     * Update JCR PersonLocation with the Model object
     * 
     * @param personLocation
     * @param node
     * @throws RepositoryException
     */
    public static void copyPropertiesToNode(PersonLocation personLocation, Node node) throws RepositoryException {
        node.setProperty(NodeUtils.getName("longitude"), personLocation.getLongitude());
        node.setProperty(NodeUtils.getName("latitude"), personLocation.getLatitude());
        node.setProperty(NodeUtils.getName("timestamp"), personLocation.getTimestamp());
    }

    /**
     * Setter for property longitude
     * 
     * @param longitude
     */
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * @return String the longitude
     */
    public String getLongitude() {
        return longitude;
    }

    /**
     * Setter for property latitude
     * 
     * @param latitude
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * @return String the latitude
     */
    public String getLatitude() {
        return latitude;
    }

    /**
     * Setter for property timestamp
     * 
     * @param timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return long the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return String the personId
     */
    public String getPersonId() {
        return personId;
    }

    /**
     * Setter for property personId
     * 
     * @param personId
     */
    public void setPersonId(String personId) {
        this.personId = personId;
    }

    /**
     * Setter for property personName
     * 
     * @param personName
     */
    public void setPersonName(String personName) {
        this.personName = personName;
    }

    /**
     * @return String the personName
     */
    public String getPersonName() {
        return personName;
    }

    /**
     * Setter for property personTitle
     * 
     * @param personTitle
     */
    public void setPersonTitle(String personTitle) {
        this.personTitle = personTitle;
    }

    /**
     * @return String the personTitle
     */
    public String getPersonTitle() {
        return personTitle;
    }

    /**
     * Setter for property personEmail
     * 
     * @param personEmail
     */
    public void setPersonEmail(String personEmail) {
        this.personEmail = personEmail;
    }

    /**
     * @return String the personEmail
     */
    public String getPersonEmail() {
        return personEmail;
    }
}
