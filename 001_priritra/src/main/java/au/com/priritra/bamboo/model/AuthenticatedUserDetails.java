package au.com.priritra.bamboo.model;

import au.com.priritra.bamboo.model.jcr.DataGroup;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Wrapper class for User class
 * @see {@link User}
 */
public class AuthenticatedUserDetails extends User {

	/**
	 * Each role check below reads the authorities held by the Spring User superclass.
	 */
	private String userId;
	private String firstname;
	private String lastname;
	private String email;
	private Long totalDevicesCount;
	private Calendar userCalendar;
	private boolean unpublishedChanges;
	private List<String> dataGroupIds;
	private String deviceId;
	private List<DataGroup> dataGroups;
	private String changedDataGroupId;
	private List<DataGroup> viewableDataGroups;

	public List<DataGroup> getViewableDataGroups() {
		return viewableDataGroups;
	}

	public void setViewableDataGroups(List<DataGroup> viewableDataGroups) {
		this.viewableDataGroups = viewableDataGroups;
	}

	/**
	 * Constructor of AuthenticatedUserDetails
	 * @param username
	 * @param password
	 * @param enabled
	 * @param accountNonExpired
	 * @param credentialsNonExpired
	 * @param accountNonLocked
	 * @param authorities
	 */
	public AuthenticatedUserDetails(String username, String password,
			boolean enabled, boolean accountNonExpired,
			boolean credentialsNonExpired, boolean accountNonLocked,
			Collection<GrantedAuthority> authorities) {
		// Authorities are stored by the superclass and read later through getAuthorities().
		super(username, password, enabled, accountNonExpired, credentialsNonExpired,
				accountNonLocked, authorities);
	}

	/**
	 * Get {@code userId}
	 * @return User's identification
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Set {@code userId}
	 * @param userId
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Get {@code firstname}
	 * @return Firstname of user
	 */
	public String getFirstname() {
		return firstname;
	}


	/**
	 * Set {@code firstname}
	 *
	 * @param firstname
	 */
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	/**
	 * Get {@code lastname}
	 * @return   Last name of user
	 */
	public String getLastname() {
		return lastname;
	}

	/**
	 * set {@code lastname}
	 *
	 * @param lastname
	 */
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	/**
	 * Get {@code email}
	 * @return Email of user
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Set {@code email}
	 * @param email
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @param totalDevicesCount Count all device under user
	 */
	public void setTotalDevicesCount(long totalDevicesCount) {
		// Stored boxed, so getTotalDevicesCount returns null until this setter has been called.
		this.totalDevicesCount = Long.valueOf(totalDevicesCount);
	}

	/**
	 * @return Count all device under user
	 */
	public Long getTotalDevicesCount() {
		return totalDevicesCount;
	}

	/**
	 * @param userCalendar User's calendar
	 */
	public void setUserCalendar(Calendar userCalendar) {
		this.userCalendar = userCalendar;
	}

	/**
	 * @return User's calendar
	 */
	public Calendar getUserCalendar() {
		return userCalendar;
	}

	/**
	 * @return Current unpublished state
	 */
	public boolean isUnpublishedChanges() {
		return unpublishedChanges;
	}

	public void setUnpublishedChanges(boolean unpublishedChanges) {
		this.unpublishedChanges = unpublishedChanges;
	}

	public void setDataGroupIds(List<String> dataGroupIds) {
		this.dataGroupIds = dataGroupIds;
	}

	public List<String> getDataGroupIds() {
		return dataGroupIds;
	}
	
	public String getDataGroupIdsStr() {
		// Joins the ids with single spaces, e.g. ["g1", "g2"] gives "g1 g2". A null list gives
		// null.
		return StringUtils.join(dataGroupIds, " ");
	}

	/**
	 * Check if user has specific role
	 *
	 * @param inRole
	 */
	public boolean isUserInRole(final String inRole) {
		boolean flag = false;
		// The match is exact and case-sensitive on the authority name. The loop scans every
		// authority, but only the flag is returned.
		for (GrantedAuthority role : getAuthorities()) {
			if (StringUtils.equals(inRole, role.getAuthority())) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Check if user is in a list of groups
	 *
	 * @param dataGroups
	 */
	public boolean isUserInDataGroup(final List<DataGroup> dataGroups) {
		boolean flag = false;
		// Both a null list and an empty list return false.
		if(dataGroups!=null) {
			for (DataGroup dataGroup : dataGroups) {
				// Prefix match: a group counts when its id starts with any of the user's ids, so
				// user id "g1" matches group "g1/a". dataGroupIds must be set whenever a non-empty
				// list is passed.
				if (StringUtils.startsWithAny(dataGroup.getId(), dataGroupIds.toArray(new String[0]))) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @return the dataGroups
	 */
	public List<DataGroup> getDataGroups() {
		return dataGroups;
	}

	/**
	 * @param dataGroups the dataGroups to set
	 */
	public void setDataGroups(List<DataGroup> dataGroups) {
		this.dataGroups = dataGroups;
	}

	/**
	 * @return the changedDataGroupId
	 */
	public String getChangedDataGroupId() {
		return changedDataGroupId;
	}

	/**
	 * @param changedDataGroupId the changedDataGroupId to set
	 */
	public void setChangedDataGroupId(String changedDataGroupId) {
		this.changedDataGroupId = changedDataGroupId;
	}

	/**
	 * Checks if the logon user has only touch base as the license module
	 * @return true if the user has only touch base module and false otherwise
	*/
	public boolean isUserHasTouchBaseOnly() {
		final Collection<GrantedAuthority> authorities = getAuthorities();
		int validRoleCount = 0;
		// Roles matching the five skip patterns are ignored. The three listed roles each add one,
		// and any other role forces false.
		for (GrantedAuthority role : authorities) {
			if(StringUtils.startsWith(role.getAuthority(), "ROLE_HAS_MODULE_") ||
				StringUtils.startsWith(role.getAuthority(), "ROLE_DATA_GROUP_")	||
				StringUtils.equals(role.getAuthority(), "ROLE_HAS_LICENSE") ||
				StringUtils.startsWith(role.getAuthority(), "ROLE_READ") ||
				StringUtils.startsWith(role.getAuthority(), "ROLE_WRITE")) {
				continue;
			} else if (StringUtils.equals(role.getAuthority(), "ROLE_USER") || StringUtils.equals(role.getAuthority(), "ROLE_TOUCH_BASE") ||
						StringUtils.equals(role.getAuthority(), "ROLE_MANAGE_DATA_GROUP")) {
				validRoleCount++;
			} else {
				// A role outside both lists disqualifies the user, so the count is cleared and
				// scanning stops.
				validRoleCount = 0;
				break;
			}
		}		
		// True only when exactly three counted roles were seen and no other role appeared.
		// Example: ROLE_USER, ROLE_TOUCH_BASE and ROLE_MANAGE_DATA_GROUP, plus any module or
		// data-group roles.
		return validRoleCount == 3;
	}
}
