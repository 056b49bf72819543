/*
 * Represents one screen stored under a parent node: a code naming the kind of screen, a referToId,
 * free-form content and linked reference data. getInstance reads the three stored strings and
 * attaches reference data the caller has already loaded. copyPropertiesToNode writes back code,
 * referToId and content only, so parentId and referenceData are never stored by this class. The
 * CODE_ constants list the code strings the program can compare with getCode.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class Screen extends BaseModel {
    
	/**
	 * code is a plain String, so compare it with these constants using equals, not ==.
	 */
	public static final String CODE_NOP = "NOP";
	public static final String CODE_WYSIWYG = "WYSIWYG";
	public static final String CODE_MY_ROLE = "MY_ROLE";
	public static final String CODE_CONTACT_LIST = "CONTACT_LIST";
	public static final String CODE_CONTACT_THIRD_PARTIES = "CONTACT_THIRD_PARTIES";
	public static final String CODE_CONTACT_A_THIRD_PARTY = "CONTACT_A_THIRD_PARTY";
	public static final String CODE_CONTACT_OTHER_KEY_CONTACTS = "CONTACT_OTHER_KEY_CONTACTS";
	public static final String CODE_CONTACT_INTERNAL_KEY_CONTACTS = "CONTACT_INTERNAL_KEY_CONTACTS";
	public static final String CODE_CONTACT_EXTERNAL_KEY_CONTACTS = "CONTACT_EXTERNAL_KEY_CONTACTS";
	public static final String CODE_CONTACT_AN_EXTERNAL_KEY_CONTACT = "CONTACT_AN_EXTERNAL_KEY_CONTACT";
	public static final String CODE_CONTACT_AN_INTERNAL_KEY_CONTACT = "CONTACT_AN_INTERNAL_KEY_CONTACT";
	public static final String CODE_RELOCATION_LIST = "RELOCATION_LIST";
	public static final String CODE_RELOCATION_SITE_MAP = "RELOCATION_SITE_MAP";
	public static final String CODE_CONTACT_A_SPECIFIC_TEAM = "CONTACT_A_SPECIFIC_TEAM";
	public static final String CODE_CONTACT_A_SPECIFIC_TEAM_MEMBER = "CONTACT_A_SPECIFIC_TEAM_MEMBER";
	public static final String CODE_CONTACT_EMERGENCY_CONTACTS = "CONTACT_EMERGENCY_CONTACTS";
	public static final String CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT = "CODE_CONTACT_A_SPECIFIC_EMERGENCY_CONTACT";
	public static final String CODE_LOCATE_MY_TEAM = "LOCATE_MY_TEAM";
	public static final String CODE_LOCATE_A_SPECIFIC_TEAM = "LOCATE_A_SPECIFIC_TEAM";
	public static final String CODE_CALL_TREE = "CALL_TREE";
	public static final String CODE_MY_ACTIVITIES = "MY_ACTIVITIES";
	public static final String CODE_GENERAL_CONTENT = "GENERAL_CONTENT";
	public static final String CODE_SPECIFIC_GENERAL_CONTENT = "SPECIFIC_GENERAL_CONTENT";
	public static final String CODE_OFFICE_LIST = "OFFICE_LIST";
	public static final String CODE_SPECIFIC_OFFICE = "SPECIFIC_OFFICE";

	// Our class variables
    private String parentId;
    private String code;
    /**
     * Read and written as a plain string; this class does not look up what it points to.
     */
    private String referToId;
    private String content;
    /**
     * Not read from or written to the node. It is passed to getInstance by the caller, and
     * RoleResponsibility.getScreenType reads its display name.
     */
    private ReferenceData referenceData;

    // Instances
    public static Screen getInstance( Node node, ReferenceData referenceData )
                          throws RepositoryException {
        Screen screen = null;
        if ( node != null ) {
            screen = new Screen();
            setSystemProperties(node, screen);
            // parentId comes from where the node sits in the tree, not from a stored property,
            // which is why copyPropertiesToNode leaves it out.
            screen.setParentId(node.getParent().getIdentifier());
            screen.setCode(NodeUtils.getString(node, "code"));
            screen.setReferToId(NodeUtils.getString(node, "referToId"));
            screen.setContent(NodeUtils.getString(node, "content"));
            screen.setReferenceData(referenceData);
        }
        return screen;
    }

    /**
     * Writes onto an existing node only; as with any JCR change, it becomes durable only once the
     * caller saves the session.
     */
    public static void copyPropertiesToNode( Screen screen,  Node node ) 
                          throws RepositoryException {

        // Just set the key values not linked models
        node.setProperty( NodeUtils.getName( "code" ), screen.getCode() );
        node.setProperty( NodeUtils.getName( "referToId" ), screen.getReferToId() );
        node.setProperty( NodeUtils.getName( "content" ), screen.getContent() );
    }

    public String getCode() {
        return code;
    }

    public void setCode( String code ) {
        this.code = code;
    }

    public String getContent() {
        return content;
    }

    public void setContent( String content ) {
        this.content = content;
    }
        
    public void setReferToId( String referToId ) {
        this.referToId = referToId;
    }
    
    public String getReferToId() {
        return referToId;
    }    

    public void setParentId( String parentId ) {
        this.parentId = parentId;
    }
    
    public String getParentId() {
        return parentId;
    }        

    public void setReferenceData( ReferenceData referenceData ) {
        this.referenceData = referenceData;
    }
    
    public ReferenceData getReferenceData() {
        return referenceData;
    }    
}
