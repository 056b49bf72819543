package au.com.priritra.bamboo.model.api.pub;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PublishDetail {

    /**
     * Every value is stored as a decimal string, so 1500L becomes "1500".
     */
    private Map<String, String> publication = new HashMap<String, String>();

    /**
     * @return the publication
     */
    public Map<String, String> getPublication() {
        return publication;
    }

    /**
     * @param lastPublished the lastPublished to set
     */
    public void setLastPublished(long lastPublished) {
        // Replaces any earlier lastPublished entry, since the map holds one value per key.
        publication.put("lastPublished", lastPublished + "");
    }

    /**
     * Stores the current time in milliseconds
     */
    public void setCurrentTime() {
        // Epoch milliseconds from the system clock at the moment of the call.
        Date date = new Date();
        publication.put("currentTime", date.getTime() + "");
    }

}
