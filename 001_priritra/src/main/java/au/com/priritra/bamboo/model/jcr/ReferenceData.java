/*
 * Holds one reference-data entry, made up of a code, a category, a display name and a value, and
 * copies it between a JCR node and the bean. The category is stored on the node as the enum
 * constant's name and is turned back into a CategoryCode through stringToEnum on load.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.model.api.admin.CategoryCode;
import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;

public class ReferenceData extends BaseModel {
	private String code;
	private CategoryCode categoryCode;
	private String displayName;
	private String value;
	/**
	 * getCode substitutes this whenever code is null or empty.
	 */
	public static String DEFAULT_CODE = "DEFAULT";
	
	public static ReferenceData getInstance(Node node) throws RepositoryException {
		ReferenceData referenceData = null;
		if (node!=null) {
			referenceData = new ReferenceData();
			setSystemProperties(node, referenceData);
			
			referenceData.setCode(NodeUtils.getString(node,"code"));
			CategoryCode cc = CategoryCode.stringToEnum(NodeUtils.getString(node,"categoryCode"));
			referenceData.setCategoryCode(cc);
			referenceData.setDisplayName(NodeUtils.getString(node,"displayName"));
			referenceData.setValue(NodeUtils.getString(node,"value"));
		}
		return referenceData;
	}
	
	public static void copyPropertiesToNode(ReferenceData referenceData, Node node) throws RepositoryException {
		// Because getCode falls back, a blank code is stored on the node as DEFAULT, not left
		// empty.
		node.setProperty(NodeUtils.getName("code"),referenceData.getCode());
		// Requires a non-null category code; calling name() on null throws NullPointerException.
		node.setProperty(NodeUtils.getName("categoryCode"),referenceData.getCategoryCode().name());
		node.setProperty(NodeUtils.getName("displayName"),referenceData.getDisplayName());
		node.setProperty(NodeUtils.getName("value"),referenceData.getValue());
	}
	
	public String getCode() {
		return (StringUtils.isEmpty(code))?DEFAULT_CODE:code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public CategoryCode getCategoryCode() {
		return categoryCode;
	}
	public void setCategoryCode(CategoryCode categoryCode) {
		this.categoryCode = categoryCode;
	}
	/**
	 * Lets callers set the category from its string name through the same conversion that
	 * getInstance uses.
	 */
	public void setCategoryCode(String categoryCodeName) {
		this.categoryCode = CategoryCode.stringToEnum(categoryCodeName);
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
