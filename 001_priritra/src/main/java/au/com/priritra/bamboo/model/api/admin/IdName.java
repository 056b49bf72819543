package au.com.priritra.bamboo.model.api.admin;

/**
 * API object for the id and name of a saved or renamed record.
 */
public class IdName {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
