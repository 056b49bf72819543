/*
 * Maps a JCR node to a note holding free text, a millisecond timestamp and the user who last
 * changed it, and writes the text and timestamp back to a node. The last-modifier value is only
 * ever read from the repository, never written by copyPropertiesToNode. getFormattedDate turns the
 * timestamp into display text for the logged-in user, using that user's calendar when one is set.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class MyAlertNote extends BaseModel {

	private static final long serialVersionUID = 3753465743096209269L;
	
	public static final String NOTE_REACTIVATED = "Reactivated";

	private String note;
	private long timestamp;
	private String lastModifiedBy;

	/**
	 * Convert a Node to My Alert Note
	 * 
	 * @param node
	 * @return
	 * @throws RepositoryException
	 */
	public static MyAlertNote getInstance(Node node) throws RepositoryException {
		MyAlertNote myAlertNote = null;
		if (node != null) {
			myAlertNote = new MyAlertNote();
			setSystemProperties(node, myAlertNote);
			myAlertNote.setNote(NodeUtils.getString(node, "note"));
			myAlertNote.setTimestamp(NodeUtils.getLong(node, "timestamp"));
			
			// Read straight from the node's JCR lastModifiedBy property rather than through
			// NodeUtils, because the repository maintains it; JCR's getProperty throws if the
			// property is absent.
			myAlertNote.setLastModifiedBy(node.getProperty("{http://www.jcp.org/jcr/1.0}lastModifiedBy").getString());
		}
		return myAlertNote;
	}

	/**
	 * Copy the properties to a Node
	 * 
	 * @param myAlert
	 * @param node
	 * @throws RepositoryException
	 */
	public static void copyPropertiesToNode(MyAlertNote myAlert, Node node)
			throws RepositoryException {

		// Only note and timestamp are written; lastModifiedBy is left for the repository to set.
		node.setProperty(NodeUtils.getName("note"),
				myAlert.getNote());
		node.setProperty(NodeUtils.getName("timestamp"),
				myAlert.getTimestamp());

	}

	@JsonIgnore
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	/**
	 * @param lastModifiedBy the lastModifiedBy to set
	 */
	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	/**
	 * @return the lastModifiedBy
	 */
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public String getFormattedDate() {
		String added = "";
		Date addedDateTime = new Date(timestamp);

		// With no logged-in user the result stays "". No zero check is made, so a timestamp of 0
		// is formatted as the epoch instant.
		if (addedDateTime != null && Constants.getLoggedInUser() != null) {
			DateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
			Calendar calendar = Constants.getLoggedInUser().getUserCalendar();
			// When the user has a calendar, the formatter is given that calendar, so its time zone
			// applies; otherwise the JVM default zone is used.
			if (calendar != null) {
				calendar.setTimeInMillis(timestamp);
				df.setCalendar(calendar);
				added = df.format(calendar.getTime());
			} else {
				added = df.format(addedDateTime);
			}
		}

		return added;
	}
}
