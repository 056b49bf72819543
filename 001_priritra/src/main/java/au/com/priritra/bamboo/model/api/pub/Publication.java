/*
 * Holds the PublishResult entries of one publish run, kept in a list that callers fill through the
 * getter.
 */
package au.com.priritra.bamboo.model.api.pub;

import java.util.ArrayList;
import java.util.List;

public class Publication {

    private List<PublishResult> results = new ArrayList<PublishResult>();

    /**
     * @return the results
     */
    public List<PublishResult> getResults() {
        // Returns the field itself, so entries added by callers land in this object.
        return results;
    }
}
