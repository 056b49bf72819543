package au.com.priritra.bamboo.model.api.inbound;

/**
 * A data group given by name in an API request.
 */
public class DataGroupApi {

    /**
     * Matched against existing data groups by name; nothing here checks that it is set.
     */
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
