/*
 * Declares TouchBase operations: entity save, delete, rename and lookup, template listing, and
 * messaging. A touch base is sent with recipients, search criteria and the authenticated user's
 * details. Its responses and their replies can then be listed or checked for a Date, and reply
 * status can be updated singly or in bulk. The SMS methods send one message, send the same message
 * to many numbers, or resend the original SMS for given response ids.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponse;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponseReply;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.Date;
import java.util.List;

public interface TouchBaseService {

    void save(TouchBase touchBase);

    void delete(TouchBase touchBase);

    void rename(String newTouchBaseId, TouchBase newTouchBase);

    TouchBase findById(String id);

    List<TouchBase> findAll();

    List<TouchBase> find(SearchCriteria searchCriteria);

    boolean hasWeakReferences(String id);

    void sendMessage(TouchBase touchBase, List<String> recipients, SearchCriteria searchCriteria, AuthenticatedUserDetails userDetails);

    List<TouchBase> findTouchBaseTemplates();

    List<TouchBaseResponse> findResponses(String id);

    Date checkResponses(String id);

    List<TouchBaseResponseReply> findRepliesByResponseId(SearchCriteria searchCriteria);

    TouchBaseResponse findTouchBaseReponseById(String id);

    void updateTouchBaseResponseReplyStatus(String id, String status);

    void sendSMSMessage(String to, String message);

    void bulkUpdateResponseReplyStatus(List<String> replyIdsToUpdate, String status);

    void sendBulkSMSMessages(List<String> phoneNumbers, String message);

    void resendOriginalSMS(List<String> responseIds);
}
