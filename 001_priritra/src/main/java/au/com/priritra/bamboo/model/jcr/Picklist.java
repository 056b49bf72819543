package au.com.priritra.bamboo.model.jcr;

/**
 * An id and label pair for pick lists, such as the persons found by a keyword search.
 */
public class Picklist {
    private String id;
    private String label;

    public static Picklist getInstance(String id, String label) {
        Picklist picklist = new Picklist();
        picklist.id = id;
        picklist.label = label;
        return picklist;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
