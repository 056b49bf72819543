/*
 * Declares storage for touch bases together with their responses and the replies to those
 * responses. Writes take model objects keyed by a parent id string, and every finder returns JCR
 * nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponse;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponseReply;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface TouchBaseInfo {
    public void save(TouchBase touchBase);
    /**
     * Takes only the response, with no touch base id, unlike the save overload below.
     */
    public void update(TouchBaseResponse touchBaseResponse);
    public void save(String touchBaseId, TouchBaseResponse touchBaseResponse);
    /**
     * Java picks this overload or the one above by the second argument's type; here the leading
     * String is a response id, not a touch base id.
     */
    public void save(String responseId, TouchBaseResponseReply touchBaseResponseReply);
    public void delete(TouchBase touchBase);
    public Node findById(String id);
    public NodeIterator findTouchBaseTemplates();
    public NodeIterator  find(SearchCriteria criteria);
    public boolean hasWeakReferences(String id);
	public NodeIterator findResponses(String touchBaseId);
	public Node findResponse(String touchBaseId, String recipient);
	public Node findBySmsId(String smsId);
	/**
	 * Returns a single Node, while findResponseRepliesByMobile takes the same arguments and
	 * returns an iterator.
	 */
	public Node findResponseReplyByMobile(String responseId, String senderId);
	public NodeIterator findResponseRepliesByMobile(String responseId, String senderId);
	public NodeIterator findRepliesByResponseId(SearchCriteria criteria);
}
