package au.com.priritra.bamboo.model.api.inbound;

/**
 * API object for a single contact item.
 */
public class ItemApi {

    private String name;
    /**
     * Held as text, for example "email", "mobile" or "phone". No check here limits it to known
     * values.
     */
    private String type;
    private String value;
    /**
     * International dialling code, used only by phone and mobile items.
     */
    private String idd;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIdd() {
        return idd;
    }

    public void setIdd(String idd) {
        this.idd = idd;
    }
}
