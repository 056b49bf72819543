/*
 * Runs SMS surveys stored as repository nodes through touchBaseInfo: a touch base owns response
 * categories, and each category holds reply records. save with response texts must run first,
 * because it stores the smsId and adds the "Other" and "Not Responded" categories that the later
 * steps look up. sendMessage picks recipients from filter rows, records one sent entry per person
 * under "Not Responded", queues one SMS per mobile number and then flushes the queue.
 * checkResponses pulls replies from smsBatchLogic and matches each to a touch base by message id.
 * It files each reply under the category its first word names and moves the sender out of the "Not
 * Responded" count.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.TouchBaseInfo;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.jcr.TouchBaseAndResponse;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponse;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponseReply;
import au.com.priritra.bamboo.model.searchcriteria.FilterFieldsSearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;
import au.com.m4u.smsapi.SmsReply;
import au.com.m4u.smsapi.SmsReplyList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("touchBaseLogic")
@Transactional
public class TouchBaseLogicImpl implements TouchBaseLogic {

	private static final Log LOG = LogFactory.getLog(TouchBaseLogicImpl.class);

	@Autowired
	private PersonLogic personLogic;

	@Autowired
	private SMSBatchLogic smsBatchLogic;

	@Autowired
	private TouchBaseInfo touchBaseInfo;

	@Override
	public void save(TouchBase touchBase) {
		touchBaseInfo.save(touchBase);
	}

	/**
	 * Runs in its own new transaction, so the touch base and its categories are committed apart
	 * from the caller's transaction.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Override
	public void save(TouchBase touchBase, List<String> touchBaseResponses) {
		touchBase.setStatusCode("SMS_SEND_IN_PROGRESS");
		// checkResponses finds a touch base by the message id of each reply, so replies match only
		// when that id equals the smsId stored here.
		touchBase.setSmsId(smsBatchLogic.getMessageId());
		save(touchBase);

		// A null or empty list is allowed, and empty texts are skipped, so only the two fixed
		// categories below are created.
		if (touchBaseResponses != null && !touchBaseResponses.isEmpty()) {
			for (String responseText : touchBaseResponses) {
				if (StringUtils.isNotEmpty(responseText)) {
					TouchBaseResponse response = new TouchBaseResponse();
					response.setResponseText(responseText);
					touchBaseInfo.save(touchBase.getId(), response);
				}
			}
		}

		// Both fixed categories are always added after the caller's texts, because categorising
		// and sending look them up by their lower-cased text.
		TouchBaseResponse otherResponse = new TouchBaseResponse();
		otherResponse.setResponseText("Other");
		touchBaseInfo.save(touchBase.getId(), otherResponse);

		TouchBaseResponse notResponded = new TouchBaseResponse();
		notResponded.setResponseText("Not Responded");
		touchBaseInfo.save(touchBase.getId(), notResponded);
	}

	@Override
	public void save(String touchBaseResponseId, TouchBaseResponseReply responseReply) {
		touchBaseInfo.save(touchBaseResponseId, responseReply);
	}

	@Override
	public void delete(TouchBase touchBase) {
		touchBaseInfo.delete(touchBase);
	}

	@Override
	public void rename(String fromTouchBaseId, TouchBase newTouchBase) {
		TouchBase touchBase = findById(fromTouchBaseId);
		touchBase.setName(newTouchBase.getName());
		touchBaseInfo.save(touchBase);
	}

	@Override
	public TouchBase findById(String id) {
		TouchBase touchBase = null;
		try {
			Node node = touchBaseInfo.findById(id);
			touchBase = TouchBase.getInstance(node);
		} catch (RepositoryException re) {
			// Repository errors are rethrown unchecked here and in the list finders, while the
			// single-node lookups further down log the error and return null.
			throw new RuntimeException(re);
		}
		return touchBase;
	}

	@Override
	public List<TouchBase> find(SearchCriteria searchCriteria) {
		List<TouchBase> touchBases = new ArrayList<TouchBase>();

		try {
			NodeIterator nodeIterator = touchBaseInfo.find(searchCriteria);
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				touchBases.add(TouchBase.getInstance(node));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}

		return touchBases;
	}

	@Override
	public List<TouchBase> findTouchBaseTemplates() {
		List<TouchBase> touchBases = new ArrayList<TouchBase>();

		try {
			NodeIterator nodeIterator = touchBaseInfo.findTouchBaseTemplates();
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				touchBases.add(TouchBase.getInstance(node));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}

		return touchBases;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return touchBaseInfo.hasWeakReferences(id);
	}

	@Override
	public void sendMessage(String touchBaseId, String message, SearchCriteria searchCriteria) {
		List<Person> persons = new ArrayList<Person>();

		// If any filter row has all four ids empty, the message goes to every person and the other
		// rows are ignored.
		boolean hasEmptyFilter = hasEmptyFilters(searchCriteria);

		if (hasEmptyFilter) {
			persons.addAll(personLogic.find(null, false));
		} else {
			// A set removes duplicates, so a person matched by several rows gets one message; rows
			// matching {a,b} and {b,c} give three persons.
			Set<String> personSet = new HashSet<String>();
			FilterFieldsSearchCriteria filterFieldsSearchCriteria = (FilterFieldsSearchCriteria) searchCriteria;

			// The four id lists are read at the same index, so each must have at least as many
			// entries as dataGroupIds.
			int filterCount = filterFieldsSearchCriteria.getDataGroupIds().size();
			for (int i = 0; i < filterCount; i++) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Message filter dataGroupId=" + filterFieldsSearchCriteria.getDataGroupIds().get(i));
					LOG.info("Message filter locationId=" + filterFieldsSearchCriteria.getLocationIds().get(i));
					LOG.info("Message filter departmentId=" + filterFieldsSearchCriteria.getDepartmentIds().get(i));
					LOG.info("Message filter titleId=" + filterFieldsSearchCriteria.getTitleIds().get(i));
				}

				personSet.addAll(personLogic.find(filterFieldsSearchCriteria.getDataGroupIds().get(i),
						filterFieldsSearchCriteria.getLocationIds().get(i),
						filterFieldsSearchCriteria.getDepartmentIds().get(i),
						filterFieldsSearchCriteria.getTitleIds().get(i)));
			}

			for (String personId : personSet) {
				persons.add(personLogic.findById(personId, PersonLogic.LOAD_TYPES.NO_REFS));
			}
		}

		Node touchBaseNode = touchBaseInfo.findById(touchBaseId);
		// This needs the "Not Responded" category created by save(touchBase, responses); its id is
		// where the sent records are stored.
		TouchBaseResponse notResponded = findTouchBaseResponseByName(NodeUtils.getPath(touchBaseNode), "Not Responded");

		long sentPersonCount = 0;
		long sentDeviceCount = 0;

		for (Person person : persons) {
			String[] mobileNumbers = personLogic.findMobileNumber(person);
			if (mobileNumbers != null && mobileNumbers.length > 0) {
				for (int i = 0; i < mobileNumbers.length; i++) {
					// Spaces are removed so stored numbers match reply numbers, which are stripped
					// the same way before the sent record is looked up.
					mobileNumbers[i] = StringUtils.remove(mobileNumbers[i], " ");
				}

				// One sent record per person, holding all of that person's numbers; for numbers "1
				// 2" and "3" it stores "12, 3". Its display flag marks the person as still not
				// responded.
				TouchBaseResponseReply sent = new TouchBaseResponseReply();
				sent.setDisplayFlag(true);
				sent.setPersonId(person.getId());
				sent.setPersonName(person.getName());
				sent.setPersonEmail(person.getEmail());
				String concatedMobileNumbers = StringUtils.join(mobileNumbers, ", ");
				sent.setMobileNumbers(concatedMobileNumbers);
				sent.setSentDate(new Date());

				// People with no mobile number get no sent record, are not counted and are only
				// logged.
				touchBaseInfo.save(notResponded.getId(), sent);

				for (String mobileNumber : mobileNumbers) {
					smsBatchLogic.addMessageToQueue(mobileNumber, message, new Long(smsBatchLogic.getMessageId()));
					sentDeviceCount++;
				}
				sentPersonCount++;
			} else {
				if (LOG.isInfoEnabled()) {
					LOG.info("no number found for person " + person.getEmail());
				}
			}
		}

		// The count is set, not added to, so it equals the number of persons reached by this send.
		notResponded.setResponseCount(sentPersonCount);
		notResponded.setResponseLastUpdated(new Date());
		touchBaseInfo.save(touchBaseId, notResponded);

		if (LOG.isInfoEnabled()) {
			LOG.info("sending sms to # person=" + sentPersonCount + " device count=" + sentDeviceCount);
		}

		// The queue is flushed only after every person has been recorded and every message queued.
		smsBatchLogic.sendMessageQueue();
	}

	private TouchBaseResponse findTouchBaseResponseByName(String parentPath, String name) {
		TouchBaseResponse response = null;
		Node responseNode = touchBaseInfo.findResponse(parentPath, name);

		if (responseNode != null) {
			try {
				response = TouchBaseResponse.getInstance(responseNode);
			} catch (RepositoryException e) {
				LOG.error(e);
			}
		}
		return response;
	}

	/**
	 * The loop stops at the first all-empty row so later rows cannot reset the flag; with no rows
	 * it returns false, and sendMessage then reaches nobody.
	 */
	private boolean hasEmptyFilters(SearchCriteria searchCriteria) {
		FilterFieldsSearchCriteria filterFieldsSearchCriteria = (FilterFieldsSearchCriteria) searchCriteria;
		int filterCount = filterFieldsSearchCriteria.getDataGroupIds().size();
		boolean hasEmptyFilter = false;
		for (int i = 0; i < filterCount; i++) {
			hasEmptyFilter = StringUtils.isEmpty(filterFieldsSearchCriteria.getDataGroupIds().get(i))
					&& StringUtils.isEmpty((String) filterFieldsSearchCriteria.getLocationIds().get(i))
					&& StringUtils.isEmpty((String) filterFieldsSearchCriteria.getDepartmentIds().get(i))
					&& StringUtils.isEmpty((String) filterFieldsSearchCriteria.getTitleIds().get(i));

			if (hasEmptyFilter) {
				break;
			}
		}
		return hasEmptyFilter;
	}

	@Override
	public List<TouchBaseResponse> findResponses(String touchBaseId) {
		List<TouchBaseResponse> responses = new ArrayList<TouchBaseResponse>();

		if (StringUtils.isNotEmpty(touchBaseId)) {
			NodeIterator it = touchBaseInfo.findResponses(touchBaseId);

			while (it.hasNext()) {
				Node responseNode = it.nextNode();
				try {
					TouchBaseResponse response = TouchBaseResponse.getInstance(responseNode);
					responses.add(response);
				} catch (RepositoryException e) {
					LOG.error(e);
				}
			}
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info("touch base id is empty");
			}
		}

		return responses;
	}

	@Override
	public Date checkResponses(String touchBaseId) {
		Map<String, TouchBaseAndResponse> touchBaseAndResponseMap = new HashMap<String, TouchBaseAndResponse>();
		// The current time is read once, so every reply in this batch is dated against the same
		// instant.
		final long currentTimestamp = new Date().getTime();
		SmsReplyList replyList = smsBatchLogic.checkResponses();

		if (replyList != null) {
			int totalReplies = replyList.size();
			LOG.info("total sms replies=" + totalReplies);

			for (int i = 0; i < totalReplies; i++) {
				SmsReply smsReply = replyList.getReply(i);

				String messageId = smsReply.getMessageID() + "";
				String replyText = smsReply.getMessage();
				String mobileNumber = StringUtils.remove(smsReply.getPhoneNumber(), " ");
				// getWhen() is subtracted from now and the result is later used as epoch
				// milliseconds; with now 10000 and when 2000 the reply date is 8000.
				long replyTimestamp = currentTimestamp - smsReply.getWhen();

				if (LOG.isInfoEnabled()) {
					LOG.info("sms message id=" + messageId);
					LOG.info("sms replyText=" + replyText);
					LOG.info("sms mobileNumber=" + mobileNumber);
					LOG.info("sms replyTimestamp=" + replyTimestamp);
				}

				// Each touch base and its category map are loaded once per message id and shared
				// by all of its replies in the batch; counts build up in memory and are written
				// once below.
				TouchBaseAndResponse touchBaseAndResponse = (TouchBaseAndResponse) touchBaseAndResponseMap
						.get(messageId);
				if (touchBaseAndResponse == null) {
					TouchBase touchBase = findBySmsId(messageId);
					// Unknown message ids are not cached, so they are looked up again for each
					// reply and their replies are skipped by the categorising step.
					if (touchBase != null) {
						Map<String, TouchBaseResponse> responseMap = getTouchBaseResponseMap(touchBase);
						touchBaseAndResponse = new TouchBaseAndResponse();
						touchBaseAndResponse.setTouchBase(touchBase);
						touchBaseAndResponse.setResponseMap(responseMap);
						touchBaseAndResponseMap.put(messageId, touchBaseAndResponse);

						// Set only when the touch base is first loaded in this batch, and
						// persisted by the save below.
						touchBase.setResponseLastUpdated(new Date());
					} else {
						LOG.info("sms id not found " + messageId);
					}
				}
				categoriseAndSaveResponseReply(replyText, mobileNumber, replyTimestamp, touchBaseAndResponse);
			}

			// Each touch base and every category is written back once, after all replies are
			// processed, which keeps the counters changed in memory.
			for (TouchBaseAndResponse touchBaseAndResponse : touchBaseAndResponseMap.values()) {
				TouchBase touchBase = touchBaseAndResponse.getTouchBase();
				touchBaseInfo.save(touchBase);

				Map<String, TouchBaseResponse> responseMap = touchBaseAndResponse.getResponseMap();
				if (responseMap != null && !responseMap.isEmpty()) {
					for (TouchBaseResponse response : responseMap.values()) {
						touchBaseInfo.update(response);
					}
				}
			}
		}

		// The touch base passed in gets its last-checked time even when no reply belonged to it;
		// findById throws if the node cannot be read.
		Date lastChecked = new Date();
		TouchBase touchBase = findById(touchBaseId);
		if (touchBase != null) {
			touchBase.setLastChecked(lastChecked);
			save(touchBase);
		}
		return lastChecked;
	}

	/**
	 * Picks the category by the reply's first word, lower-cased: "Yes please" goes to "yes" and
	 * "maybe" falls back to "other". Multi-word category texts such as "not responded" can never
	 * match a first word.
	 */
	private void categoriseAndSaveResponseReply(String replyText, String mobileNumber, long replyTimestamp,
			TouchBaseAndResponse touchBaseAndResponse) {
		if (StringUtils.isNotBlank(replyText) && StringUtils.isNotEmpty(mobileNumber) && touchBaseAndResponse != null) {
			// The not-blank check ensures split gives at least one token, and split skips leading
			// spaces, so "  yes" gives "yes".
			String replyTextFirstWord = StringUtils.split(replyText, " ", 2)[0];
			Map<String, TouchBaseResponse> touchBaseResponseMap = touchBaseAndResponse.getResponseMap();

			TouchBaseResponse touchBaseResponse = (TouchBaseResponse) touchBaseResponseMap
					.get(replyTextFirstWord.toLowerCase());
			if (touchBaseResponse == null) {
				touchBaseResponse = (TouchBaseResponse) touchBaseResponseMap.get("Other".toLowerCase());
			}

			TouchBaseResponse notResponded = (TouchBaseResponse) touchBaseResponseMap.get("Not Responded".toLowerCase());

			Node notRespondedNode = touchBaseInfo.findById(notResponded.getId());

			// The sender is found through the sent records under "Not Responded", and replies from
			// numbers with no sent record are only logged.
			TouchBaseResponseReply sent = findSentRecordByMobile(NodeUtils.getNodePath(notRespondedNode), mobileNumber);
			if (sent != null) {
				// mark earlier replies from this number as out of date
				setAllPreviousRepliesToOutOfDate(touchBaseAndResponse.getTouchBase(), mobileNumber);

				// Earlier replies are marked first, so the new reply saved here keeps its status.
				TouchBaseResponseReply responseReply = new TouchBaseResponseReply();
				responseReply.setReplyText(replyText);
				responseReply.setPersonId(sent.getPersonId());
				responseReply.setPersonName(sent.getPersonName());
				responseReply.setPersonEmail(sent.getPersonEmail());
				responseReply.setMobileNumbers(mobileNumber);
				responseReply.setDisplayFlag(true);

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(replyTimestamp);
				responseReply.setReplyDate(cal.getTime());

				save(touchBaseResponse.getId(), responseReply);

				// Changed in memory only; checkResponses persists the category later through
				// touchBaseInfo.update.
				touchBaseResponse.setResponseCount(touchBaseResponse.getResponseCount() + 1L);

				// The flag ensures a person leaves "Not Responded" only once: two replies from one
				// number turn a count of 5 into 4, and the chosen categories gain 2.
				if (sent.isDisplayFlag()) {
					notResponded.setResponseCount(notResponded.getResponseCount() - 1L);
					sent.setDisplayFlag(false);

					touchBaseInfo.save(notResponded.getId(), sent);
				}
			} else if (LOG.isInfoEnabled()) {
				LOG.info("Cannot find sent records with mobile number=" + mobileNumber);
			}
		} else if (LOG.isInfoEnabled()) {
			LOG.info("touchBaseAndResponse or replyText is null");
			LOG.info("replyText=" + replyText);
			LOG.info("mobileNumber=" + mobileNumber);
			LOG.info("touchBaseAndResponse=" + touchBaseAndResponse);
		}
	}

	/**
	 * Every reply under this touch base that touchBaseInfo finds for the number gets the "Out of
	 * Date" status and is saved with an empty parent id.
	 */
	private void setAllPreviousRepliesToOutOfDate(TouchBase touchBase, String mobileNumber) {
		if (touchBase != null) {
			Node touchBaseNode = touchBaseInfo.findById(touchBase.getId());
			NodeIterator it = touchBaseInfo.findResponseRepliesByMobile(NodeUtils.getNodePath(touchBaseNode),
					mobileNumber);

			while (it.hasNext()) {
				TouchBaseResponseReply reply = null;
				Node node = it.nextNode();
				try {
					reply = TouchBaseResponseReply.getInstance(node);
				} catch (RepositoryException e) {
					LOG.error(e);
				}

				reply.setStatus("Out of Date");
				save("", reply);
			}
		}
	}

	/**
	 * Keys are the trimmed, lower-cased category texts, so " Yes " becomes "yes"; if two
	 * categories give the same key, the one iterated last wins.
	 */
	private Map<String, TouchBaseResponse> getTouchBaseResponseMap(TouchBase touchBase) {
		Map<String, TouchBaseResponse> touchBaseResponseMap = new HashMap<String, TouchBaseResponse>();
		if (touchBase != null) {
			NodeIterator it = touchBaseInfo.findResponses(touchBase.getId());
			if (it != null) {
				while (it.hasNext()) {
					Node responseNode = it.nextNode();
					try {
						TouchBaseResponse touchBaseResponse = TouchBaseResponse.getInstance(responseNode);
						if (touchBaseResponse != null) {
							String key = StringUtils.trimToEmpty(touchBaseResponse.getResponseText()).toLowerCase();
							touchBaseResponseMap.put(key, touchBaseResponse);
						}
					} catch (RepositoryException e) {
						LOG.error(e);
					}
				}
			}
		} else {
			LOG.info("touchBase is null");
		}
		return touchBaseResponseMap;
	}

	@Override
	public TouchBase findBySmsId(String smsId) {
		TouchBase touchBase = null;
		Node touchBaseNode = touchBaseInfo.findBySmsId(smsId);
		if (touchBaseNode != null) {
			try {
				touchBase = TouchBase.getInstance(touchBaseNode);
			} catch (RepositoryException e) {
				LOG.error(e);
			}
		}
		return touchBase;
	}

	/**
	 * Returns null when no reply under the given path has this number or when it cannot be read.
	 */
	private TouchBaseResponseReply findSentRecordByMobile(String parentPath, String mobile) {
		TouchBaseResponseReply touchBaseResponseReply = null;
		Node touchBaseResponseReplyNode = touchBaseInfo.findResponseReplyByMobile(parentPath, mobile);

		if (touchBaseResponseReplyNode != null) {
			try {
				touchBaseResponseReply = TouchBaseResponseReply.getInstance(touchBaseResponseReplyNode);
			} catch (RepositoryException e) {
				LOG.error(e);
			}
		}
		return touchBaseResponseReply;
	}

	@Override
	public List<TouchBaseResponseReply> findRepliesByResponseId(SearchCriteria searchCriteria) {
		List<TouchBaseResponseReply> responseReply = new ArrayList<TouchBaseResponseReply>();
		try {
			NodeIterator responseReplyIterator = touchBaseInfo.findRepliesByResponseId(searchCriteria);
			while (responseReplyIterator.hasNext()) {
				Node node = responseReplyIterator.nextNode();
				responseReply.add(TouchBaseResponseReply.getInstance(node));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return responseReply;
	}

	@Override
	public TouchBaseResponse findTouchBaseReponseById(String touchBaseResponseId) {
		Node touchBaseResponseNode = touchBaseInfo.findById(touchBaseResponseId);
		TouchBaseResponse touchBaseResponse = null;

		if (touchBaseResponseNode != null) {
			try {
				touchBaseResponse = TouchBaseResponse.getInstance(touchBaseResponseNode);
			} catch (RepositoryException e) {
				LOG.error(e);
			}
		}
		return touchBaseResponse;
	}

	@Override
	public void updateTouchBaseResponseReplyStatus(String responseReplyId, String status) {
		Node touchBaseResponseReplyNode = touchBaseInfo.findById(responseReplyId);
		TouchBaseResponseReply touchBaseResponseReply = null;
		if (touchBaseResponseReplyNode != null) {
			try {
				touchBaseResponseReply = TouchBaseResponseReply.getInstance(touchBaseResponseReplyNode);
				touchBaseResponseReply.setStatus(status);
				touchBaseInfo.save("", touchBaseResponseReply);
			} catch (RepositoryException e) {
				LOG.error(e);
			}
		}
	}

	@Override
	public TouchBaseResponseReply findTouchBaseResponseReplyById(String responseReplyId) {
		Node touchBaseResponseReplyNode = touchBaseInfo.findById(responseReplyId);
		TouchBaseResponseReply touchBaseResponseReply = null;

		if (touchBaseResponseReplyNode != null) {
			try {
				touchBaseResponseReply = TouchBaseResponseReply.getInstance(touchBaseResponseReplyNode);
			} catch (RepositoryException e) {
				LOG.error(e);
			}
		}
		return touchBaseResponseReply;
	}

	@Override
	public TouchBase findTouchBaseByResponseReplyId(String responseReplyId) {
		// A reply node sits under its category, and the category sits under its touch base, so the
		// touch base is two parents up.
		Node touchBaseResponseReplyNode = touchBaseInfo.findById(responseReplyId);

		Node touchBaseResponseNode = NodeUtils.getParent(touchBaseResponseReplyNode);
		Node touchBaseNode = NodeUtils.getParent(touchBaseResponseNode);

		TouchBase touchBase = null;
		if (touchBaseNode != null) {
			try {
				touchBase = TouchBase.getInstance(touchBaseNode);
			} catch (RepositoryException e) {
				LOG.error(e);
			}
		}
		return touchBase;
	}
}
