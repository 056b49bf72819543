/*
 * Base class for the node-backed models, holding the identifier, creation and modification
 * metadata, a sort order and an external id. Subclasses fill these through setSystemProperties
 * from a repository node's system properties. Equality and hashing use only the id. For JSON, the
 * raw dates and bookkeeping fields are hidden, and the modification time is exposed as a formatted
 * string named lastModified.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * These properties are left out of JSON output, but the modification time still appears under
 * "lastModified" through getLastModifiedFormatted.
 */
@JsonIgnoreProperties(value={"createdDatetime","lastModifiedDatetime", "added", "createdBy", "externalId"})
public class BaseModel implements Serializable {

	protected String id;
	protected String createdBy;
	protected Date createdDatetime;
	protected Date lastModifiedDatetime;
	protected String sortOrder;
	// Plain flag with an ignored JSON getter; this class never reads it itself.
	protected boolean skipUpdateLastModifiedDatetime;
	private String externalId;
	
	// Copies the node identifier and the jcr:created, jcr:lastModified and jcr:createdBy values
	// onto the model, so the model mirrors the node's system metadata.
	public static void setSystemProperties(Node node, BaseModel model) throws RepositoryException {
		model.setId(node.getIdentifier());
		model.setCreatedDatetime(NodeUtils.getDate(node, "jcr:created"));
		model.setLastModifiedDatetime(NodeUtils.getDate(node, "jcr:lastModified"));
		model.setCreatedBy(NodeUtils.getString(node, "jcr:createdBy"));
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	@JsonIgnore
	public String getCreatedBy() {
		return createdBy;
	}

	public Date getCreatedDatetime() {
		return createdDatetime;
	}

	public void setCreatedDatetime(Date createdDatetime) {
		this.createdDatetime = createdDatetime;
	}

	public Date getLastModifiedDatetime() {
		return lastModifiedDatetime;
	}

	@JsonProperty(value="lastModified")
	public String getLastModifiedFormatted() {
		String lastModified = "";
		if(lastModifiedDatetime!=null&&Constants.getLoggedInUser() !=null){
			DateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
			Calendar clendar = Constants.getLoggedInUser().getUserCalendar();
			if(clendar!=null){
				clendar.setTimeInMillis(lastModifiedDatetime.getTime());
				df.setCalendar(clendar);
				lastModified = clendar.getTime().getTime()+";"+df.format(clendar.getTime());
			}else{
				lastModified = lastModifiedDatetime.getTime()+";"+df.format(lastModifiedDatetime);
			}
		}
		return lastModified;
	}
	
	public void setLastModifiedDatetime(Date lastModifiedDatetime) {
		this.lastModifiedDatetime = lastModifiedDatetime;
	}
	
	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	// Stores the decimal text of the int, so 7 becomes "7".
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder+"";
	}

	@Override
	public boolean equals(Object obj) {
		// Compares ids only, so two models with null ids are equal, and models of different
		// subclasses with the same id are also equal.
		return obj != null && obj instanceof BaseModel && StringUtils.equals(((BaseModel)obj).getId(), id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public boolean isAdded(){
		// True only when both dates are set and equal to the millisecond, which means the item has
		// not been modified since it was created.
		return createdDatetime!=null&&lastModifiedDatetime!=null&&createdDatetime.getTime()==lastModifiedDatetime.getTime();
	}
	
	@JsonIgnore
	public boolean isSkipUpdateLastModifiedDatetime() {
		return skipUpdateLastModifiedDatetime;
	}

	public void setSkipUpdateLastModifiedDatetime(
			boolean skipUpdateLastModifiedDatetime) {
		this.skipUpdateLastModifiedDatetime = skipUpdateLastModifiedDatetime;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getExternalId() {
		return externalId;
	}
}
