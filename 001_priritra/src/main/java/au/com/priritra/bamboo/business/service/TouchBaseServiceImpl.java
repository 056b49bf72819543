/*
 * Runs touch-base messaging as a Spring service: storing and finding touch bases and their
 * responses, sending the touch-base message, and following up on replies by SMS. Most methods
 * forward to TouchBaseLogic in read-only or REQUIRED transactions. sendMessage is asynchronous, so
 * it installs an authentication for its worker thread, saves the touch base with the given
 * responses, sends it, and only then stamps a completed status. The reply helpers turn
 * response-reply ids into person ids or mobile numbers and hand them to PersonService, SMSLogic or
 * SMSBatchLogic.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.TouchBaseService;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.business.service.logic.SMSBatchLogic;
import au.com.priritra.bamboo.business.service.logic.SMSLogic;
import au.com.priritra.bamboo.business.service.logic.TouchBaseLogic;
import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.api.admin.BulkSend;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponse;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponseReply;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service layer implementation for TouchBase tasks.
 */
@Service("touchBaseService")
@Transactional
public class TouchBaseServiceImpl implements TouchBaseService {
	
	/**
	 * Log instance
	 */
	private static final Log LOG = LogFactory.getLog(TouchBaseServiceImpl.class);
	
	/**
	 * TouchBaseLogic
	 */
	@Autowired
	private TouchBaseLogic touchBaseLogic;
	
	/**
	 * SMSLogic
	 */
	@Autowired
	private SMSLogic smsLogic;
	
	/**
	 * PersonLogic
	 */
	@Autowired
	private PersonLogic personLogic;
	
	/**
	 * PersonService
	 */
	@Autowired
	private PersonService personService;
	
	/**
	 * SMSBatchLogic
	 */
	@Autowired
	SMSBatchLogic smsBatchLogic;
	
	/* (non-Javadoc)
	 * @see au.com.priritra.bamboo.business.TouchBaseService#findById
	 * (java.lang.String)
	 */
	@Override
	@Transactional(readOnly = true)
	public TouchBase findById(String id) {
		TouchBase touchBase = touchBaseLogic.findById(id);
		return touchBase;
	}

	/* (non-Javadoc)
	 * @see au.com.priritra.bamboo.business.TouchBaseService#save
	 * (au.com.priritra.bamboo.model.jcr.TouchBase)
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void save(TouchBase touchBase) {
		touchBaseLogic.save(touchBase);
	}

	/* (non-Javadoc)
	 * @see au.com.priritra.bamboo.business.TouchBaseService#delete
	 * (au.com.priritra.bamboo.model.jcr.TouchBase)
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void delete(TouchBase touchBase) {
		touchBaseLogic.delete(touchBase);
	}

	/* (non-Javadoc)
	 * @see au.com.priritra.bamboo.business.TouchBaseService#rename
	 * (java.lang.String, 
	 * au.com.priritra.bamboo.model.jcr.TouchBase)
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void rename(String fromTouchBaseId, TouchBase touchBase) {
		touchBaseLogic.rename(fromTouchBaseId, touchBase);
	}

	/* (non-Javadoc)
	 * @see au.com.priritra.bamboo.business.TouchBaseService#findAll()
	 */
	@Override
	@Transactional(readOnly = true)
	public List<TouchBase> findAll() {
		// A null criteria is passed to the same find that the criteria-based find below uses.
		return touchBaseLogic.find(null);
	}

	/* (non-Javadoc)
	 * @see au.com.priritra.bamboo.business.TouchBaseService#find
	 * (au.com.priritra.bamboo.model.searchcriteria.SearchCriteria)
	 */
	@Override
	@Transactional(readOnly = true)
	public List<TouchBase> find(SearchCriteria searchCriteria) {
		return touchBaseLogic.find(searchCriteria);
	}

	/* (non-Javadoc)
	 * @see au.com.priritra.bamboo.business.TouchBaseService#hasWeakReferences
	 * (java.lang.String)
	 */
	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return touchBaseLogic.hasWeakReferences(id);
	}
	
	/* (non-Javadoc)
	 * @see au.com.priritra.bamboo.business.TouchBaseService#findTouchBaseTemplates()
	 */
	@Override
	@Transactional(readOnly = true)
	public List<TouchBase> findTouchBaseTemplates() {
		List<TouchBase> touchBases = touchBaseLogic.findTouchBaseTemplates();
		return touchBases;
	}
	
	/*
	 * @see au.com.priritra.bamboo.business.service.logic.TouchBaseLogic
	 * #sendMessage()
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	@Async
	public void sendMessage(TouchBase touchBase, List<String> responses, SearchCriteria searchCriteria, AuthenticatedUserDetails userDetails) {
		
		// Because the method is @Async, a caller going through the Spring proxy returns at once
		// and never sees a failure from here; any Exception is logged and the method returns
		// early.
		try {
			//If the user is logged in no need to set the authentication object
			if(Constants.getLoggedInUser() == null) {
				// The security context is held per thread, so the worker thread may start without
				// one; a token built from the userDetails handed in by the caller, with null
				// credentials, is set so that the logic calls below run as that user.
				Authentication a = new UsernamePasswordAuthenticationToken(userDetails, null);
		        SecurityContextHolder.getContext().setAuthentication(a);
			}
			// Saving comes before sending, so the send works against the stored touch base
			// identified by its id.
			touchBaseLogic.save(touchBase, responses);
			touchBaseLogic.sendMessage(touchBase.getId(), touchBase.getMessage(), searchCriteria);
		} catch (Exception e) {
			LOG.error(e);
			return;
		}
		// This is reached only on success, so SMS_SEND_COMPLETED and the timestamp
		// are written only when the send completed.
		touchBase.setStatusCode("SMS_SEND_COMPLETED");
		touchBase.setSmsSentDatetime(new Date());
		// save here is a call on this, so it skips the proxy and runs in the transaction already
		// open for sendMessage.
		save(touchBase);
	}
	
	/*
	 * @see au.com.priritra.bamboo.business.service.logic.TouchBaseLogic
	 * #findResponses()
	 */
	@Override
	@Transactional(readOnly = true)
	public List<TouchBaseResponse> findResponses(String touchBaseId) {
		return touchBaseLogic.findResponses(touchBaseId);
	}
	
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public Date checkResponses(String touchBaseId) {
		// Unlike findResponses, checkResponses runs in a read-write transaction and returns a Date
		// from the logic layer.
		return touchBaseLogic.checkResponses(touchBaseId);
	}
	
	/*
	 * @see au.com.priritra.bamboo.business.service.logic.TouchBaseLogic
	 * #findRepliesByResponseId()
	 */
	@Override
	@Transactional(readOnly = true)
	public List<TouchBaseResponseReply> findRepliesByResponseId(
			SearchCriteria searchCriteria) {
		return touchBaseLogic.findRepliesByResponseId(searchCriteria);
	}

	/*
	 * @see au.com.priritra.bamboo.business.TouchBaseService#
	 * findTouchBaseReponseById(java.lang.String)
	 */
	@Override
	@Transactional(readOnly = true)
	public TouchBaseResponse findTouchBaseReponseById(String touchBaseResponseId) {
		return touchBaseLogic.findTouchBaseReponseById(touchBaseResponseId);
	}

	/*
	 * @see au.com.priritra.bamboo.business.TouchBaseService#
	 * updateTouchBaseResponseReplyStatus(java.lang.String, java.lang.String)
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void updateTouchBaseResponseReplyStatus(String id, String status) {
		touchBaseLogic.updateTouchBaseResponseReplyStatus(id, status);
	}
	
	/*
	 * @see au.com.priritra.bamboo.business.TouchBaseService#
	 * sendSMSMessage
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void sendSMSMessage(String personId, String message) {
		Person person = personLogic.findById(personId);
		// An unknown person id gives a null person, and the message is dropped without error.
		if (person != null) {
			smsLogic.sendSMS(person, message);
		}
	}
	
	/*
	 * @see au.com.priritra.bamboo.business.TouchBaseService
	 * #bulkUpdateResponseReplyStatus()
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void bulkUpdateResponseReplyStatus(List<String> responseReplyIds, String status) {
		// Every id is set to the same status inside one transaction; an empty list does nothing.
		for (String responseReplyId : responseReplyIds) {
			touchBaseLogic.updateTouchBaseResponseReplyStatus(responseReplyId, status);
		}
	}
	
	/*
	 * @see au.com.priritra.bamboo.business.TouchBaseService
	 * #sendBulkSMSMessages()
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void sendBulkSMSMessages(List<String> responseReplyIds, String message) {
		List<String> personIds = new ArrayList<String>();
		for(String responseReplyId : responseReplyIds) {
			TouchBaseResponseReply responseReply = touchBaseLogic.findTouchBaseResponseReplyById(responseReplyId);
			// One person id is added per reply, duplicates included, so two replies from the same
			// person put that id in the list twice.
			personIds.add(responseReply.getPersonId());
		}
		// The guard skips the bulk send when no reply ids were given.
		if (!personIds.isEmpty()) {
			personService.sendBulkMessages(personIds, BulkSend.SEND_SMS, message);
		}
	}
	
	/*
	 * @see au.com.priritra.bamboo.business.TouchBaseService#
	 * resendOriginalSMS()
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void resendOriginalSMS(List<String> responseReplyIds) {
		for(String responseReplyId : responseReplyIds) {
			TouchBase touchBase = touchBaseLogic.findTouchBaseByResponseReplyId(responseReplyId);
			TouchBaseResponseReply responseReply = touchBaseLogic.findTouchBaseResponseReplyById(responseReplyId);
			// The reply's person id is resolved to a Person and then to all of that person's
			// mobile numbers, and each number gets its own queued copy.
			String[] mobileNumbers = personLogic.findMobileNumber(personService.findById(responseReply.getPersonId()));
			for (String number : mobileNumbers) {
				// The message text and SMS id come from the touch base the reply belongs to, with
				// the SMS id converted to Long for the queue.
				smsBatchLogic.addMessageToQueue(number, touchBase.getMessage(), new Long(touchBase.getSmsId()));
			}
		}
		// The queue is sent once, after every reply is processed; for example, two replies whose
		// people have one and two mobile numbers queue three messages and trigger a single send.
		smsBatchLogic.sendMessageQueue();
	}

}
