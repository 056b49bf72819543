package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponse;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponseReply;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.Date;
import java.util.List;

/**
 * Interface for TouchBaseLogic.
 */
public interface TouchBaseLogic {
	
    /**
     * Save Touch Base.
     *
     * @param touchBase the Touch Base
     */
    public void save(TouchBase touchBase);

    /**
     * Save Touch Base.
     *
     * @param touchBase the Touch Base
     * @param distributionListIds the recipient's distribution list Ids
     */
    public void save(TouchBase touchBase, List<String> distributionListIds);
    
    /**
     * Save Touch Base Response Reply to a specific Touch Base Response.
     *
     * @param touchBaseResponseId the Touch Base Response
     * @param reply to a specific Touch Base Response
     */
    public void save(String touchBaseResponseId, TouchBaseResponseReply reply);
	
	/**
     * Delete the Touch Base.
     * @param touchBase the Touch Base
     */
    public void delete(TouchBase touchBase);

    /**
     * Renamed touch base.
     *
     * @param fromTouchBaseId touch base to rename
     * @param newTouchBase new Touch Base
     */
    public void rename(String fromTouchBaseId, TouchBase newTouchBase);
    
    /**
     * Find Touch Base by UID.
     *
     * @param id ID (uuid) of the Touch Base
     * @return the Touch Base
     */
    public TouchBase findById(String id);

    /**
     * Search Touch Base.
     *
     * @param searchCriteria template object to search
     * @return List of Touch Base matching the search criteria specified
     */
    public List<TouchBase> find(SearchCriteria searchCriteria);
	
    /**
     * Has Weak References.
     *
     * @param id ID (uuid) of the Touch Base
     * @return True if the Touch Base has weak references
     */
    public boolean hasWeakReferences(String id);
    
    /**
     * Find Touch Base templates
     *
     * @return List of all Touch Base templates
     */
    public List<TouchBase> findTouchBaseTemplates();
    
    /**
     * Send user's Touch Base message.
     *
     * @param id the Touch Base
     * @param message the message
     * @param searchCriteria the Touch Base list of recipients
     * 
     */
	public void sendMessage(String id, String message, SearchCriteria searchCriteria);
    
	/**
	 * Retrieve the Touch Base Responses.
	 *
	 * @param touchBaseId ID (uuid) of the Touch Base
	 * @return List of responses to the Touch Base
	 */
	public List<TouchBaseResponse> findResponses(String touchBaseId);
	
	/**
	 * Check Touch Base Responses.
	 *
	 * @param touchBaseId ID (uuid) of the Touch Base
	 * @return most recent SMS time stamp
	 */
	public Date checkResponses(String touchBaseId);
	  
	/**
     * Find Touch Base by SMS Id.
     *
     * @param id SMS Id
     * @return the Touch Base
     */
    public TouchBase findBySmsId(String id);
    
    /**
     * Find Touch Base responses by reponse Id.
     *
     * @param searchCriteria by touchBaseResponseId
     * @return List of TouchBaseResponseReply
     */
    public List<TouchBaseResponseReply> findRepliesByResponseId(SearchCriteria searchCriteria);
    
    /**
     * Find Touch Base reponse by Id.
     *
     * @param id - Touch Base Response Id
     * @return TouchBaseResponse
     */
    public TouchBaseResponse findTouchBaseReponseById(String id);

    /**
     * Update Response with a status
     * @param resultReplyId - Touch Base Response Id
     * @param resultStatus - downstream message send status
     */
    public void updateTouchBaseResponseReplyStatus(String resultReplyId, String resultStatus);
    
    /**
     * Find the original message (TouchBaseResponseReply) by Touch Base Response Reply Id.
     *
     * @param id - Touch Base Response Reply Id
     * @return TouchBaseResponseReply
     */
    public TouchBaseResponseReply findTouchBaseResponseReplyById(String id);  
    
    /**
     * Find Touch Base by TouchBaseResponseReply Id.
     *
     * @param id - Touch Base Response Reply Id
     * @return TouchBase
     */
    public TouchBase findTouchBaseByResponseReplyId(String id);
}
