/*
 * Maps a login account (credentials, names, status, login tracking, time zone and roles) between a
 * JCR node and a model. Roles are handled outside the node read and write. getInstance receives
 * UserRole models from the caller, and copyPropertiesToNode receives the role nodes, which
 * NodeUtils turns into the stored roles value. getEncodedPassword produces the hashed form of a
 * clear-text password.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.DateUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class User extends BaseModel {

    public static final String DEFAULT_ADMIN_USERNAME = "admin";
    public static final String CODE_ACTIVE = "active";
    public static final String CODE_INACTIVE = "inactive";

    private String username;
    /**
     * getInstance and copyPropertiesToNode copy this string unchanged, so any hashing must happen
     * through getEncodedPassword before it is set.
     */
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private String statusCode;
    private Date lastLoggedIn;
    private long loginAttempts;
    private String timeZoneId;
    private List<UserRole> roles = new ArrayList<UserRole>();

    public static User getInstance(Node node, List<UserRole> roles) throws RepositoryException {
        User user = null;
        if (node != null) {
            user = new User();
            setSystemProperties(node, user);
            user.setUsername(NodeUtils.getString(node, "username"));
            user.setPassword(NodeUtils.getString(node, "password"));
            user.setFirstName(NodeUtils.getString(node, "firstName"));
            user.setLastName(NodeUtils.getString(node, "lastName"));
            user.setEmail(NodeUtils.getString(node, "email"));
            user.setStatusCode(NodeUtils.getString(node, "statusCode"));
            user.setLastLoggedIn(NodeUtils.getDate(node, "lastLoggedIn"));
            user.setLoginAttempts(NodeUtils.getLong(node, "loginAttempts"));
            user.setTimeZoneId(NodeUtils.getString(node, "timeZoneId"));
            user.setRoles(roles);
        }
        return user;
    }

    /**
     * Unlike the other fields, lastLoggedIn goes through DateUtils.getCalendar and roles through
     * NodeUtils.setProperty, rather than straight to node.setProperty.
     */
    public static void copyPropertiesToNode(User user, Node node, List<Node> roleNodes) throws RepositoryException {
        node.setProperty(NodeUtils.getName("username"), user.getUsername());
        node.setProperty(NodeUtils.getName("password"), user.getPassword());
        node.setProperty(NodeUtils.getName("firstName"), user.getFirstName());
        node.setProperty(NodeUtils.getName("lastName"), user.getLastName());
        node.setProperty(NodeUtils.getName("email"), user.getEmail());
        node.setProperty(NodeUtils.getName("statusCode"), user.getStatusCode());
        node.setProperty(NodeUtils.getName("lastLoggedIn"), DateUtils.getCalendar(user.getLastLoggedIn()));
        node.setProperty(NodeUtils.getName("loginAttempts"), user.getLoginAttempts());
        NodeUtils.setProperty(node, NodeUtils.getName("roles"), NodeUtils.getValueArray(roleNodes));
        node.setProperty(NodeUtils.getName("timeZoneId"), user.getTimeZoneId());
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public Date getLastLoggedIn() {
        return lastLoggedIn;
    }

    public void setLastLoggedIn(Date lastLoggedIn) {
        this.lastLoggedIn = lastLoggedIn;
    }

    public long getLoginAttempts() {
        return loginAttempts;
    }

    public void setLoginAttempts(long loginAttempts) {
        this.loginAttempts = loginAttempts;
    }

    /**
     * Returns a new list holding the same role objects, so adding or removing entries does not
     * change this user's list. A null roles list makes the loop throw NullPointerException.
     */
    public List<UserRole> getUserRolesModel() throws RepositoryException {
        List<UserRole> userRoleModels = new ArrayList<UserRole>();
        for (UserRole userRole : roles) {
            userRoleModels.add(userRole);
        }
        return userRoleModels;
    }

    public void setRoles(List<UserRole> roles) {
        this.roles = roles;
    }

    public List<UserRole> getRoles() {
        return roles;
    }

    /**
     * BCrypt salts each hash, so encoding the same password twice gives different strings. Check a
     * password with BCryptPasswordEncoder.matches rather than by comparing encodings.
     */
    public static String getEncodedPassword(String clearTextPassword) {
        return new BCryptPasswordEncoder().encode(clearTextPassword);
    }

    public String getName() {
        // This is plain concatenation, so a null part appears as "null": first name "Sam" with no
        // last name gives "Sam null".
        String name = firstName + " " + lastName;
        return name;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

}
