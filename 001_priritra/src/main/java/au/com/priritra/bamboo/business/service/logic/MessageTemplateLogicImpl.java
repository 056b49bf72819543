/*
 * Service layer for message templates that hands all persistence to the injected
 * MessageTemplateInfo and turns JCR nodes into MessageTemplate objects through
 * getInstanceWithAllRef, which also resolves each template's data groups via DataGroupLogic. Copy
 * and rename reload a template, change its name and write it back through save. The bulk API save
 * walks inbound entries in order, matching each by external id to update or create, and hands the
 * data groups assigned so far to each later entry. RepositoryException is rethrown as
 * RuntimeException, and the class-level @Transactional marks each public method transactional.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.MessageTemplateInfo;
import au.com.priritra.bamboo.model.api.inbound.MessageTemplateApiRequest;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.MessageTemplate;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("messageTemplateLogic")
@Transactional
public class MessageTemplateLogicImpl implements MessageTemplateLogic {

	private static final Log LOG = LogFactory
			.getLog(MessageTemplateLogicImpl.class);

	/**
	 * Every read and write of template nodes in this class goes through this helper.
	 */
	@Autowired
	private MessageTemplateInfo messageTemplateInfo;
	
	/**
	 * Resolves stored data-group ids into DataGroup objects and merges inbound data groups during
	 * the API save.
	 */
	@Autowired
	private DataGroupLogic dataGroupLogic;
	
	@Override
	public void save(MessageTemplate messageTemplate) {
		messageTemplateInfo.save(messageTemplate);
	}

	@Override
	public void delete(MessageTemplate messageTemplate) {
		messageTemplateInfo.delete(messageTemplate);
	}

	/**
	 * The copy is reloaded by the identifier of the node at the new path, so the name change lands
	 * on the copy. Example: a template named Welcome under /t, copied at millisecond 1234, first
	 * sits at /t/Welcome 1234 and then takes newMessageTemplate's name. A RepositoryException at
	 * any step is rethrown as RuntimeException.
	 */
	@Override
	public void copy(String fromMessageTemplateId,
			MessageTemplate newMessageTemplate) {
		try {
			Node fromMessageTemplateNode = messageTemplateInfo.findById(fromMessageTemplateId);
			// The copy goes to a free sibling path, then takes the new name; the source keeps its own.
			String newPath = fromMessageTemplateNode.getParent().getPath() + "/" + fromMessageTemplateNode.getName() + " " + new Date().getTime();
			messageTemplateInfo.copy(fromMessageTemplateNode.getPath(), newPath);
			// Reloading through findById gives a full MessageTemplate with data groups, which save
			// then writes back with only the name changed.
			MessageTemplate messageTemplate = findById(fromMessageTemplateNode.getSession().getNode(newPath).getIdentifier());
			messageTemplate.setName(newMessageTemplate.getName());
			save(messageTemplate);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		
	}

	/**
	 * Only the name is taken from newMessageTemplate; every other field of the stored template is
	 * kept.
	 */
	@Override
	public void rename(String fromMessageTemplateId, MessageTemplate newMessageTemplate) {
		MessageTemplate messageTemplate = findById(fromMessageTemplateId);
		messageTemplate.setName(newMessageTemplate.getName());
		save(messageTemplate);		
	}

	@Override
	public MessageTemplate findById(String id) {
		MessageTemplate messageTemplate = null;
		// A null or empty id returns null without touching the repository.
		if (StringUtils.isNotEmpty(id)) {
			Node node = messageTemplateInfo.findById(id);
			if (node != null) {
				messageTemplate = getInstanceWithAllRef(node);
			}
		}
		return messageTemplate;
	}

	@Override
	public List<MessageTemplate> findByIds(String[] ids) {
		List<MessageTemplate> messageTemplateList = new ArrayList<MessageTemplate>();
		// ids must be non-null; lookups run in order, and an id whose lookup yields no node adds a
		// null entry, since getInstanceWithAllRef maps a null node to null.
		for (String id : ids) {
			Node node = messageTemplateInfo.findById(id);
			MessageTemplate messageTemplate = getInstanceWithAllRef(node);
			messageTemplateList.add(messageTemplate);
		}
		return messageTemplateList;
	}

	@Override
	public List<MessageTemplate> find(SearchCriteria searchCriteria) {
		List<MessageTemplate> messageTemplates = new ArrayList<MessageTemplate>();
		NodeIterator nodeIterator = messageTemplateInfo.find(searchCriteria);
		// A null iterator from the info layer gives an empty list instead of an error.
		if (nodeIterator != null) {
			while (nodeIterator.hasNext()) {
				Node node = nodeIterator.nextNode();
				messageTemplates.add(getInstanceWithAllRef(node));
			}
		}
		return messageTemplates;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return messageTemplateInfo.hasWeakReferences(id);
	}

	/**
	 * Collects the ids of everyone assigned to any data group of the template behind node, after
	 * pushing a browser progress message that names the template.
	 */
	@Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa,
			Node node) {
		BrowserUtils.pushMessageToBrowser(msa
				.getMessage("admin.personAffected")
				+ " "
				+ NodeUtils.getString(node, "name"));
		// A Set, so a person assigned to several of the template's groups appears once; an empty
		// id, an unknown template or no groups all give an empty set.
		Set<String> personIds = new HashSet<String>();
		String mtId = NodeUtils.getNodeId(node);
		if (StringUtils.isNotEmpty(mtId)) {
			MessageTemplate messageTemplate = findById(mtId);
			if (messageTemplate != null) {
				List<DataGroup> dataGroups = messageTemplate.getDataGroups();
				if (dataGroups != null && !dataGroups.isEmpty()) {
					for (DataGroup dataGroup : dataGroups) {
						// Each group is reloaded by id, and only the reloaded group's assignTo
						// list is read here.
						DataGroup dataGroupWithRef = dataGroupLogic
								.findById(dataGroup.getId());
						if (dataGroupWithRef != null) {
							List<Person> persons = dataGroupWithRef
									.getAssignTo();
							if (persons != null && !persons.isEmpty()) {
								personIds.addAll(Person.getIds(persons));
							}
						}
					}
				}
			}
		}
		return personIds;
	}

	/**
	 * Reads the node's multi-valued dataGroups property as ids and resolves them before building
	 * the template; a null node gives null.
	 */
	private MessageTemplate getInstanceWithAllRef(Node node) {
		try {
			return node == null ? null : MessageTemplate.getInstance(node,
					dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}
	
	/**
	 * Entries run in list order, so previouslyAddedDataGroups grows through the batch: the second
	 * entry receives the groups the first one ended up with, and so on. A null list does nothing.
	 */
	@Override
	public void save(List<MessageTemplateApiRequest.MessageTemplateApi> messageTemplates) {
		if(messageTemplates != null) {
			List<DataGroup> previouslyAddedDataGroups = new ArrayList<DataGroup>();
			for(MessageTemplateApiRequest.MessageTemplateApi messageTemplateApi : messageTemplates) {
				MessageTemplate messageTemplate = findByExternalId(messageTemplateApi.getExternalId());
				List<DataGroup> dataGroupsAssigned;
				if(messageTemplate != null) {
					LOG.debug("Existing message template, doing an update");
					dataGroupsAssigned = save(messageTemplate, messageTemplateApi, previouslyAddedDataGroups);
				} else {
					LOG.debug("New message template, creating");
					dataGroupsAssigned = save(new MessageTemplate(), messageTemplateApi, previouslyAddedDataGroups);
				}
				
				// The returned list can be null, for example for a new template whose entry sent
				// no data groups.
				if(dataGroupsAssigned != null && !dataGroupsAssigned.isEmpty()) {
					previouslyAddedDataGroups.addAll(dataGroupsAssigned);
				}
			}
		}
	}
	
	@Override
	public MessageTemplate findByExternalId(String externalId) {
		MessageTemplate messageTemplate = null;
		Node node = messageTemplateInfo.findByExternalId(externalId);
		messageTemplate = getInstanceWithAllRef(node);
		return messageTemplate;
	}
	
	/**
	 * Copies the inbound fields onto the template, persists it and returns its resulting data
	 * groups for the batch accumulator.
	 */
	private List<DataGroup> save(MessageTemplate messageTemplate, MessageTemplateApiRequest.MessageTemplateApi messageTemplateApi, List<DataGroup> previouslyAddedDataGroups) {
		messageTemplate.setExternalId(messageTemplateApi.getExternalId());
		messageTemplate.setName(messageTemplateApi.getName());
		messageTemplate.setContent(messageTemplateApi.getContent());
		messageTemplate.setType(messageTemplateApi.getType());
		// The subject is taken only for type email; other types keep whatever subject the template
		// already had.
		if("email".equals(messageTemplate.getType())) {
			messageTemplate.setSubject(messageTemplateApi.getSubject());
		}
		if(messageTemplateApi.getDataGroups() != null){
			List<DataGroup> templateDataGroups = dataGroupLogic.populateDataGroups(messageTemplateApi.getDataGroups(), previouslyAddedDataGroups);
			// An absent or empty group result leaves the template's existing data groups in place
			// instead of clearing them.
			if(!templateDataGroups.isEmpty()) {
				messageTemplate.setDataGroups(templateDataGroups);
			}
		}
		messageTemplateInfo.save(messageTemplate);
		return messageTemplate.getDataGroups();
	}
	
}
