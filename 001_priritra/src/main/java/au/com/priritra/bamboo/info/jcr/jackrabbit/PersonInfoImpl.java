/*
 * Stores and queries person records in a JCR repository through Spring's JcrTemplate, where each
 * method passes a JcrCallback that receives the live Session. Searches build JCR-SQL2 text and
 * bind user-supplied values as $ variables, and each variable is bound only when its placeholder
 * was appended. Data-group restrictions come from the logged-in user held by Constants, with
 * several ids joined by " OR " into one full-text expression. Saves resolve linked title,
 * department and office nodes through the injected info beans, copy model fields onto the node,
 * then call the save helper from CommonInfoImpl.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DepartmentInfo;
import au.com.priritra.bamboo.info.OfficeInfo;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.info.TitleInfo;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.OtherAttribute;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.PersonLocation;
import au.com.priritra.bamboo.model.searchcriteria.DataGroupAndFieldSearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.RowIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository(value="personInfo")
@Transactional
public class PersonInfoImpl extends CommonInfoImpl implements PersonInfo {
	/**
	 * Template behind every query and write in this class.
	 */
	@Autowired
	@Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;
   
	/**
	 * Used only by the two delete overloads, which pass it to deleteNode together with the main
	 * template.
	 */
	@Autowired
	@Qualifier("deviceDataJcrTemplate")
	private JcrTemplate deviceDataJcrTemplate;

	/**
	 * Turns a title id into its node when saving, and supplies matching title nodes to the text
	 * searches.
	 */
	@Autowired
	private TitleInfo titleInfo;

	/**
	 * Only used to resolve department nodes when saving and to widen keyword searches.
	 */
	@Autowired
	private DepartmentInfo departmentInfo;

	/**
	 * Only used to resolve office nodes when saving and to widen keyword searches.
	 */
	@Autowired
	private OfficeInfo officeInfo;

	@Override
	public void delete(Person person) {
		super.deleteNode(jcrTemplate, deviceDataJcrTemplate, person.getId());
	}
	
	/**
	 * Both delete overloads only differ in where the id comes from; the removal itself is shared
	 * in deleteNode.
	 */
	@Override
	public void delete(Item personItem) {
		super.deleteNode(jcrTemplate, deviceDataJcrTemplate, personItem.getId());
	}

	@Override
	public NodeIterator find(SearchCriteria searchCriteria) {
		NodeIterator it = null;
		// The cast requires a SingleFieldSearchCriteria or null; any other criteria type raises
		// ClassCastException here.
		SingleFieldSearchCriteria personSearchCriteria = (SingleFieldSearchCriteria)searchCriteria;
		
		// A null criteria or blank search field lists people, optionally sorted and limited;
		// otherwise the text search runs, which therefore always gets a non-null criteria with a
		// field.
		if(personSearchCriteria == null || StringUtils.isEmpty(personSearchCriteria.getSearchField())) {
			it = findAll(personSearchCriteria);
		} else {
			it = findByText(personSearchCriteria);
		}
		
		return it;
	}
	
	// only plain sort directions may be appended to a query
	private static boolean isSortDirection(String sort) {
		// A null sort fails both checks, so ordering is skipped; "DESC" passes and is appended in
		// the case given.
		return "asc".equalsIgnoreCase(sort) || "desc".equalsIgnoreCase(sort);
	}
	
	/**
	 * Returns every person, narrowed to the caller's data groups unless the caller is a system
	 * admin or has no groups.
	 */
	private NodeIterator findAll(final SingleFieldSearchCriteria searchCriteria) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				StringBuffer sql = new StringBuffer();
				String dataGroupsStr = null;
				sql.append("SELECT * FROM [bamboo:Person] ");
				
				// The filter is added only for a non-admin user who has at least one data group;
				// admins and users without groups see all persons.
				if(Constants.getLoggedInUser() != null && 
						Constants.getLoggedInUser().getDataGroupIds() != null && 
						!Constants.getLoggedInUser().getDataGroupIds().isEmpty() &&
						!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
					//filter by the user's data groups
					dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
					// Group ids "a" and "b" become the expression "a OR b", so contains() matches
					// a person listed in either group.
					sql.append("where contains([bamboo:dataGroupIds], $dataGroupIds) ");
				}
			
				// Empty defaults make a null criteria fall through the ordering check with no
				// order by clause.
				String sort = "";
				String sortField = "";
				
				if(searchCriteria != null) {
					sort = searchCriteria.getSort();
					sortField = searchCriteria.getSortField();
				}
				
				//ordering
				if(isSortDirection(sort) && StringUtils.isNotEmpty(sortField)) {
					if("name".equals(sortField)) {
						sql.append("order by [bamboo:firstName] " + sort + ", [bamboo:lastName] " + sort);
					} else if("email".equals(sortField)) {
						sql.append("order by [bamboo:email] " + sort);
					} else if("lastModified".equals(sortField)) {
						sql.append("order by [jcr:lastModified] " + sort);
					}
				}
				
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				// The $dataGroupIds placeholder is in the query only when this string was set, so
				// the binding follows the same condition.
				if(dataGroupsStr != null) {
					q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupsStr));
				}
				// A limit of zero or less leaves the result unlimited.
				if(searchCriteria != null && searchCriteria.getLimit() > 0) {
					q.setLimit(searchCriteria.getLimit());		
				}
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();   
				return nodeIterator;
			}
    	});
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public NodeIterator findByKeyword(SearchCriteria searchCriteria) {
		NodeIterator it = null;
		
		final SingleFieldSearchCriteria singleFieldSearchCriteria = (SingleFieldSearchCriteria)searchCriteria;
		// A null criteria is treated like an empty search field, taking the else branch further
		// down.
		final String searchField = singleFieldSearchCriteria == null ? "" : singleFieldSearchCriteria.getSearchField();
		
		it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				StringBuffer sql = new StringBuffer();
				String nameTokenStr = null;
				String dataGroupsStr = null;
				
				sql.append("select * from [bamboo:Person] as p ");
				
				if(StringUtils.isNotEmpty(searchField)) {
					// Tokens are joined into one full-text expression, e.g. ["ann", "lee"] gives
					// "ann OR lee", matched against first name, last name and email.
					if(searchCriteria != null && singleFieldSearchCriteria.getSearchFieldTokens() != null) {
						nameTokenStr = StringUtils.join(singleFieldSearchCriteria.getSearchFieldTokens(), " OR ");
						// Two parentheses are opened here; the inner one closes after the email
						// test, the outer one after the title, office and department alternatives
						// added below.
						sql.append("where ((contains(p.[bamboo:firstName], $nameTokens) ");
						sql.append("or contains(p.[bamboo:lastName], $nameTokens) ");
						sql.append("or contains(p.[bamboo:email], $nameTokens)) ");
					}
				
					// Here only users flagged as touch-base-only are limited to their data groups,
					// unlike findAll, which limits every non-admin.
					if(Constants.getLoggedInUser() != null && Constants.getLoggedInUser().isUserHasTouchBaseOnly()) {
						
						//filter by the user's data groups
						dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
						
						//-1 matches no data group, so a user without data groups gets no result
						if(StringUtils.isEmpty(dataGroupsStr)) {
							dataGroupsStr = "-1";
						}
						
					}
				
		
					// A "*" search skips the related-node lookups.
					if(!StringUtils.equals(searchField, "*")) {
						// The same criteria searches titles, offices and departments; each
						// matching node's identifier adds an "or" test, so a person whose title,
						// office or department matches the text is returned too.
						NodeIterator titleNodeIterator = titleInfo.find(searchCriteria);
						while(titleNodeIterator.hasNext()) {
							Node titleNode = titleNodeIterator.nextNode();
							sql.append("or p.[bamboo:title] = '" + titleNode.getIdentifier() + "' ");
						}
						
						NodeIterator officeNodeIterator = officeInfo.find(searchCriteria);
						while(officeNodeIterator.hasNext()) {
							Node officeNode = officeNodeIterator.nextNode();
							sql.append("or p.[bamboo:office] = '" + officeNode.getIdentifier() + "' ");
						}
						
						NodeIterator departmentNodeIterator = departmentInfo.find(searchCriteria);
						while(departmentNodeIterator.hasNext()) {
							Node departmentNode = departmentNodeIterator.nextNode();
							sql.append("or p.[bamboo:department] = '" + departmentNode.getIdentifier() + "' ");
						}
					}
					// Closes the outer parenthesis, so the data-group test below applies to the
					// whole set of name and related-node alternatives.
					if(nameTokenStr != null) {
						sql.append(") ");
					}
					if(dataGroupsStr != null) {
						sql.append("and contains(p.[bamboo:dataGroupIds], $dataGroupIds) ");
					}
				} else {
					if(Constants.getLoggedInUser() != null && Constants.getLoggedInUser().isUserHasTouchBaseOnly()) {
						
						//filter by the user's data groups
						dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
						
						//-1 matches no data group, so a user without data groups gets no result
						if(StringUtils.isEmpty(dataGroupsStr)) {
							dataGroupsStr = "-1";
						}
						
						sql.append("where contains(p.[bamboo:dataGroupIds], $dataGroupIds) ");
					}
				}

				// Each variable is bound only when its placeholder was appended above.
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				if(nameTokenStr != null) {
					q.bindValue("nameTokens", session.getValueFactory().createValue(nameTokenStr));
				}
				if(dataGroupsStr != null) {
					q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupsStr));
				}
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();   
				return nodeIterator;
			}
    	});
		
		return it;
	}
	
	/**
	 * Text search on names and email plus matching titles; reached from find only with a non-null
	 * criteria and non-empty search field, which the later calls on searchCriteria depend on.
	 */
	private NodeIterator findByText(final SingleFieldSearchCriteria searchCriteria) {
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				StringBuffer sql = new StringBuffer();
				String nameTokenStr = null;
				String dataGroupsStr = null;
				sql.append("select * from [bamboo:Person] as p ");
				
				if(searchCriteria != null && searchCriteria.getSearchFieldTokens() != null) {
					nameTokenStr = StringUtils.join(searchCriteria.getSearchFieldTokens(), " OR ");
					sql.append("where ((contains(p.[bamboo:firstName], $nameTokens) ");
					sql.append("or contains(p.[bamboo:lastName], $nameTokens) ");
					sql.append("or contains(p.[bamboo:email], $nameTokens)) ");
				}
			
				
				// Same rule as findAll: users with groups who are not system admins are limited to
				// those groups.
				if(Constants.getLoggedInUser().getDataGroupIds() != null && 
						!Constants.getLoggedInUser().getDataGroupIds().isEmpty() &&
						!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
					
					//filter by the user's data groups
					dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
				}
				
				// Only titles widen this search; offices and departments are not consulted here.
				if(!StringUtils.equals(searchCriteria.getSearchField(), "*")) {
					NodeIterator titleNodeIterator = titleInfo.find(searchCriteria);
					while(titleNodeIterator.hasNext()) {
						Node titleNode = titleNodeIterator.nextNode();
						sql.append("or p.[bamboo:title] = '" + titleNode.getIdentifier() + "' ");
					}
				}
				
				// Closes the outer parenthesis opened with the name tests so the data-group "and"
				// covers every alternative.
				if(nameTokenStr != null) {
					sql.append(") ");
				}
				if(dataGroupsStr != null) {
					sql.append("and contains(p.[bamboo:dataGroupIds], $dataGroupIds) ");
				}
				
				String sort = searchCriteria.getSort();
				String sortField = searchCriteria.getSortField();
				
				//ordering
				if(isSortDirection(sort) && StringUtils.isNotEmpty(sortField)) {
					if("name".equals(sortField)) {
						sql.append("order by p.[bamboo:firstName] " + sort + ", p.[bamboo:lastName] " + sort);
					} else if("email".equals(sortField)) {
						sql.append("order by p.[bamboo:email] " + sort);
					} else if("lastModified".equals(sortField)) {
						sql.append("order by p.[jcr:lastModified] " + sort);
					}
				} else {
					// Without a usable sort, the most recently modified persons come first.
					sql.append("order by p.[jcr:lastModified] desc");
				}
				
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				if(nameTokenStr != null) {
					q.bindValue("nameTokens", session.getValueFactory().createValue(nameTokenStr));
				}
				if(dataGroupsStr != null) {
					q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupsStr));
				}
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();   
				return nodeIterator;
			}
    	});
	}

	/**
	 * Each non-empty id adds one condition, joined with "and". For example, only a location and a
	 * title give "where p.[bamboo:office] = $locationId and p.[bamboo:title] = $titleId". With no
	 * id every person is found.
	 */
	@Override
	public NodeIterator find(final String dataGroupId, final String locationId, final String departmentId, final String titleId) {
		// Conditions and bindings are decided by the same isNotEmpty checks, so every placeholder
		// in the query gets exactly one value.
		return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				StringBuffer sql = new StringBuffer();
				sql.append("select * from [bamboo:Person] as p ");
				
				List<String> whereConditions = new ArrayList<String>();
				
				if(StringUtils.isNotEmpty(dataGroupId)) {
					// The data-group id is tested with full-text contains because dataGroupIds
					// holds several ids, while the other three are exact reference comparisons.
					whereConditions.add("contains(p.[bamboo:dataGroupIds], $dataGroupId) ");
				}
				
				if(StringUtils.isNotEmpty(locationId)) {
					whereConditions.add("p.[bamboo:office] = $locationId");
				}
				
				if(StringUtils.isNotEmpty(departmentId)) {
					whereConditions.add("p.[bamboo:department] = $departmentId");
				}
				
				if(StringUtils.isNotEmpty(titleId)) {
					whereConditions.add("p.[bamboo:title] = $titleId");
				}
				
				if (!whereConditions.isEmpty()) {
					sql.append("where " + StringUtils.join(whereConditions, " and "));
				}
				
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				
				if(StringUtils.isNotEmpty(dataGroupId)) {
					q.bindValue("dataGroupId", session.getValueFactory().createValue(dataGroupId));
				}
				
				if(StringUtils.isNotEmpty(locationId)) {
					q.bindValue("locationId", session.getValueFactory().createValue(locationId));
				}
				
				if(StringUtils.isNotEmpty(departmentId)) {
					q.bindValue("departmentId", session.getValueFactory().createValue(departmentId));
				}
				
				if(StringUtils.isNotEmpty(titleId)) {
					q.bindValue("titleId", session.getValueFactory().createValue(titleId));
				}
				
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();   
				return nodeIterator;
			}
    	});
	}

	@Override
	public void save(final Person person) {
		jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				Node root = session.getRootNode();
				Node personNode = null;				
				
				// An empty id means a new person, created under the "Persons" root child and named
				// after the email escaped for use as a JCR name; otherwise the existing node is
				// loaded.
				if(StringUtils.isEmpty(person.getId())) {
					Node persons = root.getNode("Persons");
					personNode = persons.addNode(Text.escapeIllegalJcrChars(person.getEmail()), "bamboo:Person");
				} else {
					personNode = findById(person.getId());
				}
				
				Node titleNode = null;
				
				// Each linked node stays null when the person has no title, department or office,
				// and copyPropertiesToNode receives that null.
				if(person.getTitle() != null) {
					titleNode = titleInfo.findById(person.getTitle().getId());
				}
				
				Node departmentNode = null;
				
				if(person.getDepartment() != null) {
					departmentNode = departmentInfo.findById(person.getDepartment().getId());
				}
				
				Node officeNode = null;
				
				if(person.getOffice() != null) {
					officeNode = officeInfo.findById(person.getOffice().getId());
				}
				
				//other attributes
				Node otherAttributesNode = null;
				
				// The other-attributes child is reused if present and created only when there is
				// at least one attribute to write.
				if(person.getOtherAttributes() != null && !person.getOtherAttributes().isEmpty()) {
					if(personNode.hasNode("bamboo:OtherAttribute")) {
						otherAttributesNode = personNode.getNode("bamboo:OtherAttribute");
					} else {
						otherAttributesNode = personNode.addNode("bamboo:OtherAttribute", "bamboo:OtherAttribute");
					}
					
					for(String attributeName : person.getOtherAttributes().keySet()) {
						// Names starting "jcr:" are skipped, names starting "bamboo:" are written
						// as they are, and any other name is passed through NodeUtils.getName
						// first.
						if(!attributeName.startsWith("jcr:")) {
							String newAttributeName = attributeName.startsWith("bamboo:") ? attributeName : NodeUtils.getName(attributeName);
							// Values are cast to String, so a non-String value in the map raises
							// ClassCastException.
							otherAttributesNode.setProperty(newAttributeName, (String) person.getOtherAttributes().get(attributeName));
						}
					}
				}
				
				// Runs after the linked nodes and attribute node exist, since all of them are
				// handed over together.
				Person.copyPropertiesToNode(person, personNode, titleNode, departmentNode, officeNode, otherAttributesNode);
				
				//save Person
				save(jcrTemplate, session, personNode, person, Text.escapeIllegalJcrChars(person.getEmail()));
				
				//save person Other attributes
				if(otherAttributesNode != null) {
					save(jcrTemplate, session, otherAttributesNode, new OtherAttribute(), null);
				}
				
				return null;
			}
		});
	}

    @Override
    public void save(final String personId, final Item personItem) {
        jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                Node personItemNode = null;

                // A new item becomes a child of the person, named from the escaped item name, a
                // space and the current time in milliseconds, e.g. "Mobile 12345", so items with
                // the same name still get distinct node names.
                if (StringUtils.isEmpty(personItem.getId())) {
                    // getNodeByIdentifier raises ItemNotFoundException when no node has that
                    // identifier.
                    Node personNode = session.getNodeByIdentifier(personId);
                    String pathName = Text.escapeIllegalJcrChars(personItem.getName()) + " " + new java.util.Date().getTime();
                    personItemNode = personNode.addNode(pathName, "bamboo:PersonItem");
                } else {
                    personItemNode = session.getNodeByIdentifier(personItem.getId());
                }

                Item.copyPropertiesToNode(personItem, personItemNode);
                save(jcrTemplate, session, personItemNode, personItem, Text.escapeIllegalJcrChars(personItem.getName() + " " + new java.util.Date().getTime()));

                return null;
            }
        });
    }

	@Override
	public void save(final String personId, final PersonLocation personLocation) {
		jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				Node personLocationNode = null;
				Node personNode = session.getNodeByIdentifier(personId);
				
				if(personNode != null) {
					// The loop keeps the last location child found, so an existing location is
					// overwritten instead of another being added.
					NodeIterator it = personNode.getNodes("bamboo:PersonLocation");
					while(it.hasNext()) {
						personLocationNode = it.nextNode();
					}
				}
				
				// Only a person with no location child gets a new one.
				if(personLocationNode == null) {
					personLocationNode = personNode.addNode("bamboo:PersonLocation", "bamboo:PersonLocation");
				}
				
				PersonLocation.copyPropertiesToNode(personLocation, personLocationNode);
				
				save(jcrTemplate, session, personLocationNode, personLocation, null);
				
				return null;
			}
		});
	}

	@Override
	public Node findByEmail(final String email) {
		@SuppressWarnings("deprecation")
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:Person] where lower([bamboo:email]) = $email";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				q.bindValue("email", session.getValueFactory().createValue(StringUtils.lowerCase(email)));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();   
				return nodeIterator;
			}
    	});
		
		Node node = null;
        if(it.hasNext()) {
        	node = it.nextNode();
        }
        
		return node;
	}
	
	@Override
	public Node findById(String id) {
		return super.findById(jcrTemplate, id);
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return super.hasWeakReferences(jcrTemplate, id);
	}

	@Override
	public NodeIterator findPersonCreatedAfter(final Date publishedDate) {
		// The Date is turned into a Calendar because JCR date values are created from Calendar; >=
		// includes persons created at exactly that instant.
		@SuppressWarnings("deprecation")
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				StringBuffer sql = new StringBuffer("");				
				sql.append("select * from [bamboo:Person] ");	
				sql.append("where [jcr:created] >= $publishedDate ");
				
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(publishedDate);
				q.bindValue("publishedDate", session.getValueFactory().createValue(cal));
				
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();
				return nodeIterator;
			}
	    });
		
		return it;
	}

	@Override
	public Node findByUsername(final String username) {
		// Same case-insensitive, first-match-or-null lookup as findByEmail, applied to the
		// username property.
		@SuppressWarnings("deprecation")
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:Person] where lower([bamboo:username]) = $username";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				q.bindValue("username", session.getValueFactory().createValue(StringUtils.lowerCase(username)));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();   
				return nodeIterator;
			}
    	});
		
		Node node = null;
        if(it.hasNext()) {
        	node = it.nextNode();
        }
        
		return node;
	}

	@Override
	public NodeIterator findByIosBundleId(final String bundleId) {
		// Unlike the other single-value lookups, every person with the bundle id is returned, and
		// the match is exact.
		@SuppressWarnings("deprecation")
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				String sql = "SELECT * FROM [bamboo:Person] where [bamboo:bundleId] = $bundleId";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				q.bindValue("bundleId", session.getValueFactory().createValue(bundleId));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();   
				return nodeIterator;
			}
    	});
		
		return it;
	}

	@Override
	public List<Node> convert(Session session, List<Person> personList) {
		// A null list gives an empty list; one unknown id turns the RepositoryException into a
		// RuntimeException and no partial list is returned.
		try {
			List<Node> nodeList = new ArrayList<Node>();
			
			if(personList != null) {
				for(Person person : personList) {
					Node personNode = session.getNodeByIdentifier(person.getId());
					nodeList.add(personNode);
				}
			}
			
			return nodeList;
		} catch(RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public RowIterator findAllPersonLocations() {
		// ISCHILDNODE pairs each location with its parent person, so persons with status
		// "inactive" drop out; rows are returned because the join has two selectors.
		RowIterator it = (RowIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				StringBuffer sql = new StringBuffer();				
				sql.append("SELECT pl.* FROM [bamboo:PersonLocation] as pl ");
				sql.append("inner join [bamboo:Person] as p ");
				sql.append("on ISCHILDNODE(pl, p) ");
				sql.append("where p.[bamboo:statusCode] <> 'inactive' ");
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				QueryResult result = q.execute();
				RowIterator rowIterator = result.getRows();   
				return rowIterator;
			}
    	});
		
		return it;
	}

	@SuppressWarnings("deprecation")
	@Override
	public RowIterator findPersonLocations(final DataGroupAndFieldSearchCriteria searchCriteria) {
		RowIterator it = null;
		
		// Without criteria or data groups no query runs and null is returned, so callers must
		// allow for null.
		if(searchCriteria != null && searchCriteria.getDataGroups() != null && !searchCriteria.getDataGroups().isEmpty()) {
			it = (RowIterator) jcrTemplate.execute(new JcrCallback() {
				@Override
				public Object doInJcr(Session session) throws RepositoryException {
					String dataGroupsStr = StringUtils.join(searchCriteria.getDataGroups(), " OR ");
					
					QueryManager qm = session.getWorkspace().getQueryManager();
					
					StringBuffer sql = new StringBuffer();				
					sql.append("SELECT pl.* FROM [bamboo:PersonLocation] as pl ");
					sql.append("inner join [bamboo:Person] as p ");
					sql.append("on ISCHILDNODE(pl, p) ");
					sql.append("where contains(p.[bamboo:dataGroupIds], $dataGroupIds) ");
					sql.append("and p.[bamboo:statusCode] <> 'inactive' ");
					
					// The wildcard form of the search field is bound three times under separate
					// names, one per tested property.
					if(StringUtils.isNotEmpty(searchCriteria.getSearchField())) {
						sql.append("and (contains(p.[bamboo:firstName], $firstName) ");
						sql.append("or contains(p.[bamboo:lastName], $lastName) ");
						sql.append("or contains(p.[bamboo:email], $email))");						
					}
					
					Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
					q.bindValue("dataGroupIds", session.getValueFactory().createValue(dataGroupsStr));
					
					if(StringUtils.isNotEmpty(searchCriteria.getSearchField())) {
						q.bindValue("firstName", session.getValueFactory().createValue(searchCriteria.getSearchFieldWithWildcard()));
						q.bindValue("lastName", session.getValueFactory().createValue(searchCriteria.getSearchFieldWithWildcard()));
						q.bindValue("email", session.getValueFactory().createValue(searchCriteria.getSearchFieldWithWildcard()));
					}
					
					QueryResult result = q.execute();
					RowIterator rowIterator = result.getRows();   
					return rowIterator;
				}
	    	});
		}
		
		return it;
	}

	@Override
	public NodeIterator findPersonByDataGroups(final List<DataGroup> dataGroups) {
		@SuppressWarnings("deprecation")
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				// StringUtils.join uses each DataGroup's toString; a null list gives null, which
				// String.valueOf below turns into the text "null" before binding.
				String dataGroupsStr = StringUtils.join(dataGroups, " OR ");
				
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				StringBuffer sql = new StringBuffer();				
				sql.append("SELECT * FROM [bamboo:Person] as p ");				
				sql.append("where contains(p.[bamboo:dataGroupIds], $dataGroupIds) ");
				
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				q.bindValue("dataGroupIds", session.getValueFactory().createValue(String.valueOf(dataGroupsStr)));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();   
				return nodeIterator;
			}
	    });
		
		return it;
	}

	@Override
	public Node findByMobileNumber(final String mobileNumber) {
		// Spaces are removed first, so "0412 345 678" is searched as "0412345678".
		final String filteredMobileNumber = StringUtils.replace(mobileNumber, " ", "");
		Node personNode = null;
		
		@SuppressWarnings("deprecation")
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				
				StringBuffer sql = new StringBuffer();				
				// Phone numbers are held on PersonItem children, so the first matching item is
				// found and its parent node returned as the person.
				sql.append("SELECT * FROM [bamboo:PersonItem] as p ");				
				sql.append("where contains(p.[bamboo:value], $mobileNumber) ");
				
				Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
				q.bindValue("mobileNumber", session.getValueFactory().createValue(filteredMobileNumber));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();   
				return nodeIterator;
			}
	    });
		
		if(it != null && it.hasNext()) {
			Node personItemNode = it.nextNode();
			personNode = NodeUtils.getParent(personItemNode);
		}

		return personNode;
	}	
	
	@Override
	public Node findByExternalId(final String externalId) {
		@SuppressWarnings("deprecation")
		NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
			@Override
			public Object doInJcr(Session session) throws RepositoryException {
				QueryManager qm = session.getWorkspace().getQueryManager();
				// Exact match on the external id; the first match is returned, or null when none
				// exists.
				String sql = "SELECT * FROM [bamboo:Person] where [bamboo:externalId] = $externalId";
				Query q = qm.createQuery(sql, Query.JCR_SQL2);
				q.bindValue("externalId", session.getValueFactory().createValue(externalId));
				QueryResult result = q.execute();
				NodeIterator nodeIterator = result.getNodes();   
				return nodeIterator;
			}
    	});
		
		Node node = null;
        if(it.hasNext()) {
        	node = it.nextNode();
        }
        
		return node;
	}
}
