/*
 * Represents a named, typed value with an optional dialing code and a manual-entry flag, mapped to
 * and from JCR node properties. getInstance reads the five properties from a node, and
 * copyPropertiesToNode writes all five back.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class Item extends BaseModel {

    /**
     * Values for the type property; the BlackBerry type is stored as "pin".
     */
    public static final String TYPE_MOBILE = "mobile";
    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_BLACKBERRY = "pin";
    
    private String name;
    private String type;
    private String value;
	private String idd;
    private boolean manualEntry;

    /**
     * Returns null for a null node. Otherwise the base system properties are copied first, then
     * the five item fields.
     */
    public static Item getInstance(Node node) throws RepositoryException {
        Item item = null;
        
        if (node != null) {
            item = new Item();
            
            setSystemProperties(node, item);
            
            item.setName(NodeUtils.getString(node, "name"));
            item.setType(NodeUtils.getString(node, "type"));
            item.setValue(NodeUtils.getString(node, "value"));
            item.setIdd(NodeUtils.getString(node, "idd"));
            item.setManualEntry(NodeUtils.getBoolean(node, "manualEntry"));
        }
        
        return item;
    }
    
    /**
     * Every property is written even when it is null, so a save overwrites all five stored values.
     * The IphoneIpa model instead skips its empty fields.
     */
    public static void copyPropertiesToNode(Item item, Node node) throws RepositoryException {
        node.setProperty(NodeUtils.getName("name"), item.getName());
        node.setProperty(NodeUtils.getName("type"), item.getType());
        node.setProperty(NodeUtils.getName("value"), item.getValue());
        node.setProperty(NodeUtils.getName("idd"), item.getIdd());
        node.setProperty(NodeUtils.getName("manualEntry"), item.isManualEntry());
    }
    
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

	/**
	 * @param idd the international dialing code to set
	 */
	public void setIdd(String idd) {
		this.idd = idd;
	}

	/**
	 * @return the international dialing code
	 */
	public String getIdd() {
		return idd;
	}

    /**
     * @param manualEntry the manualEntry to set
     */
    public void setManualEntry(boolean manualEntry) {
        this.manualEntry = manualEntry;
    }

    /**
     * @return the manualEntry
     */
    public boolean isManualEntry() {
        return manualEntry;
    }
}
