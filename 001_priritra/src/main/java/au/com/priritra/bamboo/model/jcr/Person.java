package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.DateUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Model class for Person
 * 
 */

@JsonAutoDetect
@JsonTypeName("person")
public class Person extends BaseModel {
    private static final Log LOG = LogFactory.getLog(Person.class);
    public static final String TYPE_INTERNAL_KEY_CONTACT = "INTERNAL_KEY_CONTACT";
    public static final String CODE_ACTIVE = "active";
    public static final String CODE_INACTIVE = "inactive";
    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private String savedEmail;
    private Title title;
    private Department department;
    private Office office;
    private Boolean published;
    private String secureToken;
    private String statusCode;
    private Date lastLoggedIn;
    private long loginAttempts;
    private String timeZoneId;
    private boolean emergencyLocateMyTeam;
    private List<Position> positions = new ArrayList<Position>();
    private List<ConsoleGroup> consoleGroups = new ArrayList<ConsoleGroup>();
    private List<DataGroup> dataGroups = new ArrayList<DataGroup>();
    private ItemList itemList;
    private String bundleId;
    private Map<String, String> otherAttributes;
    private Boolean passwordReset;
    private Boolean xmppSynced;

    /**
     * Map JCR Person to Model object
     * 
     * @param node
     * @param title
     * @param department
     * @param office
     * @return
     * @throws RepositoryException
     */
    public static Person getInstance(Node node, Title title, Department department, Office office) throws RepositoryException {
        return getInstance(node, title, department, office, null, null);
    }

    /**
     * Map JCR Person to Model object
     * 
     * @param node
     * @param title
     * @param department
     * @param office
     * @param positions
     * @param otherAttributes
     * @return
     * @throws RepositoryException
     */
    public static Person getInstance(Node node, Title title, Department department, Office office, List<Position> positions, Map<String, String> otherAttributes)
            throws RepositoryException {
        Person person = null;
        if (node != null) {
            person = new Person();
            setSystemProperties(node, person);
            person.setUsername(NodeUtils.getString(node, "username"));
            person.setPassword(NodeUtils.getString(node, "password"));
            person.setFirstName(NodeUtils.getString(node, "firstName"));
            person.setLastName(NodeUtils.getString(node, "lastName"));
            person.setEmail(NodeUtils.getString(node, "email"));
            person.setSavedEmail(NodeUtils.getString(node, "email"));
            person.setSecureToken(NodeUtils.getString(node, "secureToken"));
            person.setStatusCode(NodeUtils.getString(node, "statusCode"));
            person.setLastLoggedIn(NodeUtils.getDate(node, "lastLoggedIn"));
            person.setLoginAttempts(NodeUtils.getLong(node, "loginAttempts"));
            person.setTimeZoneId(NodeUtils.getString(node, "timeZoneId"));
            person.setEmergencyLocateMyTeam(NodeUtils.getBoolean(node, "emergencyLocateMyTeam"));
            person.setBundleId(NodeUtils.getString(node, "bundleId"));
            person.setExternalId(NodeUtils.getString(node, "externalId"));
            person.setPasswordReset(NodeUtils.getBoolean(node, "passwordReset"));
            person.setXmppSynced(NodeUtils.getBoolean(node, "xmppSynced"));
            person.setOtherAttributes(otherAttributes);
            person.setTitle(title);
            person.setDepartment(department);
            person.setOffice(office);
            person.setPositions(positions);
        }
        return person;
    }

    /**
     * Update JCR Person with the Model object
     * 
     * @param person
     * @param node
     * @param titleNode
     * @param departmentNode
     * @param officeNode
     * @param otherAttributes
     * @throws RepositoryException
     */
    public static void copyPropertiesToNode(Person person, Node node, Node titleNode, Node departmentNode, Node officeNode, Node otherAttributes) throws RepositoryException {
        node.setProperty(NodeUtils.getName("username"), person.getUsername());
        node.setProperty(NodeUtils.getName("firstName"), person.getFirstName());
        node.setProperty(NodeUtils.getName("lastName"), person.getLastName());
        node.setProperty(NodeUtils.getName("email"), person.getEmail());
        node.setProperty(NodeUtils.getName("secureToken"), person.getSecureToken());
        node.setProperty(NodeUtils.getName("statusCode"), person.getStatusCode());
        node.setProperty(NodeUtils.getName("lastLoggedIn"), DateUtils.getCalendar(person.getLastLoggedIn()));
        node.setProperty(NodeUtils.getName("loginAttempts"), person.getLoginAttempts());
        node.setProperty(NodeUtils.getName("timeZoneId"), person.getTimeZoneId());
        node.setProperty(NodeUtils.getName("title"), NodeUtils.getValue(titleNode));
        node.setProperty(NodeUtils.getName("department"), NodeUtils.getValue(departmentNode));
        node.setProperty(NodeUtils.getName("office"), NodeUtils.getValue(officeNode));
        node.setProperty(NodeUtils.getName("emergencyLocateMyTeam"), person.getEmergencyLocateMyTeam());
        node.setProperty(NodeUtils.getName("bundleId"), person.getBundleId());
        node.setProperty(NodeUtils.getName("externalId"), person.getExternalId());
        node.setProperty(NodeUtils.getName("otherAttributes"), otherAttributes);
        node.setProperty(NodeUtils.getName("passwordReset"), person.getPasswordReset());
        node.setProperty(NodeUtils.getName("xmppSynced"), person.getXmppSynced());

        if (Constants.getLoggedInUser() == null || StringUtils.isEmpty(person.getId())
                || (Constants.getLoggedInUser() != null
                && (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN") || Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")))) {
            node.setProperty(NodeUtils.getName("dataGroupIds"), person.getDataGroupIds());
        }
    }

    /**
     * Method to return the user's title.
     * 
     * @return Title
     */
    public Title getTitle() {
        if (this.title == null) {
            Title emptyTitle = new Title();
            emptyTitle.setName("");
            return emptyTitle;
        }
        return this.title;
    }

    /**
     * Method to return all the other attributes
     * 
     * @return String
     */
    @JsonIgnore
    public String getOtherAttributesFormatted() {
        if (this.otherAttributes == null) {
            return null;
        }
        StringBuilder formatted = new StringBuilder();
        for (String attributeName : otherAttributes.keySet()) {
            if (!attributeName.startsWith("jcr")) {
                formatted.append(attributeName).append(" : ").append(otherAttributes.get(attributeName)).append("\r\n");
            }
        }
        return formatted.toString();
    }

    /**
     * Setter for property title
     * 
     * @param title
     */
    public void setTitle(Title title) {
        this.title = title;
    }

    /**
     * Method to return the user's title name
     * 
     * @return the title name
     */
    public String getTitleName() {
        return title != null ? title.getName() : "";
    }

    /**
     * @return String the firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Setter for property firstName
     * 
     * @param firstName
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return String the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Setter for property lastName
     * 
     * @param lastName
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return String the email
     */
    public String getEmail() {
        return StringUtils.lowerCase(email);
    }

    /**
     * Setter for property email
     * 
     * @param email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Method to return the combined first and last name
     * 
     * @return the person name
     */
    public String getName() {
        return firstName + " " + lastName;
    }

    /**
     * Setter for property published
     * 
     * @param published
     */
    public void setPublished(Boolean published) {
        this.published = published;
    }

    /**
     * @return Boolean the published
     */
    @JsonIgnore
    public Boolean getPublished() {
        return published;
    }

    /**
     * Setter for property positions
     * 
     * @param positions
     */
    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }

    /**
     * @return List Positions the positions
     */
    public List<Position> getPositions() {
        return positions;
    }

    /**
     * Setter for property itemList
     * 
     * @param itemList
     */
    public void setItemList(ItemList itemList) {
        this.itemList = itemList;
    }

    /**
     * @return ItemList the itemList
     */
    @JsonIgnore
    public ItemList getItemList() {
        return itemList;
    }

    /**
     * @return List Items The items belonging to the ItemList
     */
    public List<Item> getItems() {
        if (itemList == null) {
            return new ArrayList<Item>();
        }
        return itemList.getItems();
    }

    /**
     * Setter for property secureToken
     * 
     * @param secureToken
     */
    public void setSecureToken(String secureToken) {
        this.secureToken = secureToken;
    }

    /**
     * @return String the secureToken
     */
    public String getSecureToken() {
        return secureToken;
    }

    /**
     * Method sorts the List of Person by name
     * 
     * @param persons
     * @return sorted list
     */
    public static List<Person> sortByName(List<Person> persons) {
        if (persons != null) {
            Collections.sort(persons, new Comparator<Person>() {
                @Override
                public int compare(Person o1, Person o2) {
                    String sortOrder1 = StringUtils.trimToEmpty(o1.getName());
                    String sortOrder2 = StringUtils.trimToEmpty(o2.getName());
                    return sortOrder1.compareTo(sortOrder2);
                }
            });
        }
        return persons;
    }

    /**
     * Method sorts the List of Person by title
     * 
     * @param persons
     * @param sort
     * @return sorted persons
     */
    public static List<Person> sortByTitle(List<Person> persons, final String sort) {
        if (persons != null) {
            Collections.sort(persons, new Comparator<Person>() {
                @Override
                public int compare(Person o1, Person o2) {
                    String sortOrder1 = StringUtils.trimToEmpty(o1.getTitle().getName());
                    String sortOrder2 = StringUtils.trimToEmpty(o2.getTitle().getName());
                    if ("desc".equals(sort)) {
                        return sortOrder2.compareToIgnoreCase(sortOrder1);
                    } else {
                        return sortOrder1.compareToIgnoreCase(sortOrder2);
                    }
                }
            });
        }
        return persons;
    }

    /**
     * Method to return a list of persons with unique ids
     * 
     * @param persons
     * @return list of unique persons
     */
    public static List<Person> uniqueList(List<Person> persons) {
        Map<String, Person> personsMap = new HashMap<String, Person>();
        for (Person person : persons) {
            if (!personsMap.containsKey(person.getId())) {
                personsMap.put(person.getId(), person);
            }
        }
        persons.clear();
        persons.addAll(personsMap.values());
        return persons;
    }

    /**
     * Setter for property username
     * 
     * @param username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return String the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Setter for property statusCode
     * 
     * @param statusCode
     */
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @return String the statusCode
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Method to return the required encoded password
     * 
     * @param clearTextPassword
     * @return String encoded pwd
     */
    public static String getEncodedPassword(String clearTextPassword) {
        return (new BCryptPasswordEncoder()).encode(clearTextPassword);
    }

    /**
     * Setter for property password
     * 
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return String the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Setter for property lastLoggedIn
     * 
     * @param lastLoggedIn
     */
    public void setLastLoggedIn(Date lastLoggedIn) {
        this.lastLoggedIn = lastLoggedIn;
    }

    /**
     * @return Date the lastLoggedIn
     */
    public Date getLastLoggedIn() {
        return lastLoggedIn;
    }

    /**
     * @param loginAttempts the loginAttempts to set
     */
    public void setLoginAttempts(long loginAttempts) {
        this.loginAttempts = loginAttempts;
    }

    /**
     * @return the loginAttempts
     */
    public long getLoginAttempts() {
        return loginAttempts;
    }

    /**
     * @param timeZoneId the timeZoneId to set
     */
    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    /**
     * @return the timeZoneId
     */
    public String getTimeZoneId() {
        return timeZoneId;
    }

    /**
     * @param consoleGroups the consoleGroups to set
     */
    public void setConsoleGroups(List<ConsoleGroup> consoleGroups) {
        this.consoleGroups = consoleGroups;
    }

    /**
     * @return List ConsoleGroup
     */
    public List<ConsoleGroup> getConsoleGroups() {
        return consoleGroups;
    }

    /**
     * Setter for property department
     * 
     * @param department
     */
    public void setDepartment(Department department) {
        this.department = department;
    }

    /**
     * @return Department the department
     */
    public Department getDepartment() {
        return department;
    }

    /**
     * Setter for property office
     * 
     * @param office
     */
    public void setOffice(Office office) {
        this.office = office;
    }

    /**
     * @return Office the office
     */
    public Office getOffice() {
        return office;
    }

    /**
     * Setter for property dataGroups
     * 
     * @param dataGroups
     */
    public void setDataGroups(List<DataGroup> dataGroups) {
        this.dataGroups = dataGroups;
    }

    /**
     * @return List DataGroup
     */
    public List<DataGroup> getDataGroups() {
        return dataGroups;
    }

    /**
     * @return dataGroupIds
     */
    @JsonIgnore
    public String getDataGroupIds() {
        return dataGroups != null ? StringUtils.join(dataGroups, " ") : "";
    }

    /**
     * @return positionIds
     */
    @JsonIgnore
    public String getPositionIds() {
        return positions != null ? StringUtils.join(positions, " ") : "";
    }

    /**
     * Method to return the action from the ROLE and data group permissions for the user
     * 
     * @return String
     */
    public String getAction() {
        String action = "actionButtonViewOnly";
        if (Constants.getLoggedInUser() != null) {
            if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
                action = "actionButtonNoCopy";
            } else {
                if (getDataGroups() != null && !getDataGroups().isEmpty()) {
                    List<String> dataGroupIds = Constants.getLoggedInUser().getDataGroupIds();
                    for (DataGroup dataGroup : getDataGroups()) {
                        if (dataGroup.isWrite() && dataGroupIds.contains(dataGroup.getId()) && StringUtils.isNotEmpty(dataGroup.getId())) {
                            action = "actionButtonNoCopy";
                            return action;
                        }
                    }
                } else if (Constants.getLoggedInUser().isUserInRole("ROLE_DATA_GROUP_WRITE")) {
                    action = "actionButtonNoCopy";
                }
            }
        }
        return action;
    }

    /**
     * Method to check whether the action is view only
     * 
     * @return boolean
     */
    @JsonIgnore
    public Boolean getIsActionViewOnly() {
        return "actionButtonViewOnly".equals(getAction()) ? true : false;
    }

    /**
     * @param emergencyLocateMyTeam the emergencyLocateMyTeam to set
     */
    public void setEmergencyLocateMyTeam(boolean emergencyLocateMyTeam) {
        this.emergencyLocateMyTeam = emergencyLocateMyTeam;
    }

    /**
     * @return the emergencyLocateMyTeam
     */
    public boolean getEmergencyLocateMyTeam() {
        return emergencyLocateMyTeam;
    }

    /**
     * @return saved email
     * used to do changed test on email
     */

    @JsonIgnore
    public String getSavedEmail() {
        return savedEmail;
    }

    /**
     * @param savedEmail - the stored email used to check if email has changed
     */
    public void setSavedEmail(String savedEmail) {
        this.savedEmail = savedEmail;
    }

    /**
     * This is used to check if the email field has changed
     *
     * @return true if the email differs from the saved email
     */
    public boolean hasEmailChanged() {
        return !StringUtils.equals(email, savedEmail);
    }

    /**
     * Setter for property bundleId
     * 
     * @param id
     */
    public void setBundleId(String id) {
        this.bundleId = id;
    }

    /**
     * @return String the bundleId
     */
    public String getBundleId() {
        return bundleId;
    }

    /**
     * Method to return the ids for Person
     * 
     * @param persons
     * @return Set Strings ids
     */
    @JsonIgnore
    public static Set<String> getIds(List<Person> persons) {
        Set<String> ids = new HashSet<String>();
        if (persons != null) {
            for (Person person : persons) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("person id=" + person.getId());
                }
                ids.add(person.getId());
            }
        }
        return ids;
    }

    /**
     * @return Map Strings the otherAttributes
     */
    @JsonIgnore
    public Map<String, String> getOtherAttributes() {
        return otherAttributes;
    }

    /**
     * Setter for property otherAttributes
     * 
     * @param otherAttributes
     */
    public void setOtherAttributes(Map<String, String> otherAttributes) {
        this.otherAttributes = otherAttributes;
    }

    /**
     * @return String
     */
    @Override
    public String toString() {
        return StringUtils.trimToEmpty(id);
    }

    /**
     * Setter for property passwordReset
     * 
     * @param passwordReset
     */
    public void setPasswordReset(Boolean passwordReset) {
        this.passwordReset = passwordReset;
    }

    /**
     * @return Boolean the passwordReset
     */
    @JsonIgnore
    public Boolean getPasswordReset() {
        if (passwordReset == null) {
            return false;
        }
        return this.passwordReset;
    }

    /**
     * Setter for property xmppSynced
     *
     * @param xmppSynced
     */
    public void setXmppSynced(Boolean xmppSynced) {
        this.xmppSynced = xmppSynced;
    }

    /**
     * @return returns the value of the xmppSynced property
     */
    @JsonIgnore
    public Boolean getXmppSynced() {
        return xmppSynced != null ? xmppSynced : false;
    }
}
