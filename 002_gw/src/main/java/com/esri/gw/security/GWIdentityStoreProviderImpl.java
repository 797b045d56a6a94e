/*
 * Connects the portal to an enterprise LDAP or Windows directory for signing in, looking up and
 * searching users, and keeps directory-backed group memberships in the portal database in step
 * with the directory. init reads the site security configuration, picks up username and case
 * rules, and, for an LDAP or Windows group store, schedules a recurring MembershipRefreshTask; it
 * then calls updateIdentityStore, which builds, tests and initializes the user store. Lookup
 * methods turn directory users into GWUser records. Membership checks go through a lazily created
 * role store. The refresh methods diff each user's computed groups against the database, apply the
 * changes and pass every changed group to the relation search.
 */
package com.esri.gw.security;

import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreFactory;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.LdapIdentityStore;
import com.esri.arcgis.discovery.admin.security.util.DCInfo;
import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.util.HashUtil;
import com.esri.gw.GWException;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.search.GWGroupSearch;
import com.esri.gw.search.GWRelationSearch;
import com.esri.gw.util.GWUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GWIdentityStoreProviderImpl extends GWIdentityStoreProvider {
	private static final Log log = LogFactory
			.getLog(GWIdentityStoreProviderImpl.class);
	/**
	 * Log and exception texts, property keys and fixed values are all read from this table by
	 * index, so the same index can serve as a message in one place and a key in another.
	 */
	private static final String[] strings = new String[] {
		/* 0 */"", "", "", "", "", "", "", "", "", "",
		/* 10 */"", "", "", "", "", "", "", "", "", "",
		/* 20 */"", "", "", "", "", "", "", "", "", "",
		/* 30 */"", "", "", "", "", "", "", "", "", "",
		/* 40 */"", "", "", "", "", "", "", "", "", "",
		/* 50 */"", "", "", "", "", "", "", "", "", "",
		/* 60 */"", "", "", "", "", "", "", "", "", "",
		/* 70 */"", "", "", "", "", "", "", "", "", "",
		/* 80 */"",
	};

	// messages and query values of the scheduled membership refresh
	private static final String[] taskStrings = new String[] {
		/* 0 */"", "", "", "", "", "", "",
	};

	/**
	 * Null means no user store is configured; init then returns early and updateIdentityStore is
	 * never reached.
	 */
	IdentityStoreConfig userStoreConfig = null;
	IdentityStoreConfig groupStoreConfig = null;
	IdentityStoreType userStoreType = null;
	String baseDn = null;
	String bindName = null;
	String url = null;
	String usernameAttribute = null;
	/**
	 * Set only after updateIdentityStore gets through decrypt, testConnection and initialize;
	 * while false, getUser and searchUser retry that setup on each call.
	 */
	boolean initialized = false;
	/**
	 * True for an LDAP or Windows store whose required properties were found, even if the later
	 * connection test failed.
	 */
	boolean enterpriseUserStore = false;
	UserStore userStore = null;
	/**
	 * Placed between the user part and the domain part when a directory name is rewritten into a
	 * portal username.
	 */
	private String domainSeparator = "";
	/**
	 * Length limits default to 2 and 25; init replaces them from user store properties and keeps
	 * the default when a value does not parse.
	 */
	private int minUsernameChars = 2;
	private int maxUsernameChars = 25;
	/**
	 * Reset to true at the start of every init, so only the current configuration can turn it off.
	 */
	boolean caseSensitive = true;
	/**
	 * True when the configured properties name a user search filter; searchUser returns null
	 * without asking the store while this is false.
	 */
	boolean userSearchFieldConfigured = false;
	/**
	 * Created on first use in isUserInGroup from the group store configuration; init clears it so
	 * a reloaded configuration is picked up.
	 */
	RoleStore roleStore = null;
	GWDatabase database = null;
	GWGroupSearch groupSearch = null;
	GWRelationSearch relationSearch = null;
	/**
	 * Hours between scheduled refreshes; a group store property can override the default of 24.
	 */
	int refreshIntervalHours = DEFAULT_MEMBERSHIP_REFRESH_INTERVAL_HOURS;
	String refreshStartTime = "";
	boolean refreshEnabled = true;
	SecurityConfig securityConfig = null;

	/**
	 * Username to the time in milliseconds of its last membership refresh; the single-user refresh
	 * skips any user refreshed within the last hour.
	 */
	private Map<String, Long> lastUserRefresh = new HashMap<String, Long>();
	/**
	 * Username to the hash of the directory group set last applied, letting the single-user
	 * refresh skip database work when nothing changed.
	 */
	private Map<String, String> userGroupsHash = new HashMap<String, String>();
	private Map<String, Long> lastBaseDnRefresh = new HashMap<String, Long>();
	/**
	 * Group title to the time of its last refresh by refreshGroupMembership.
	 */
	private Map<String, Long> lastGroupRefresh = new HashMap<String, Long>();
	/**
	 * Runs MembershipRefreshTask at the fixed rate set up in init.
	 */
	private AsyncExecutor scheduler = new AsyncExecutor();

	/**
	 * Account id given to every directory user by getUser; refreshGroupMembership pages through
	 * this account's users.
	 */
	public static final String DEFAULT_ACCOUNT_ID = "0123456789ABCDEF";

	public static final String ENABLE_AUTOMATIC_ACCOUNT_CREATION = "";
	public static final int DEFAULT_MEMBERSHIP_REFRESH_INTERVAL_HOURS = 24;
	public static final String DEFAULT_MEMBERSHIP_REFRESH_START_TIME = "";

	/**
	 * Each lookup along the chain of site manager, security manager and security config must
	 * succeed; a null link throws, and the outer catch logs it and returns, so configured stays
	 * false. Group store settings, and the refresh schedule when they call for one, are read
	 * before the user store settings.
	 */
	public void init() {
		try {
			caseSensitive = true;
			// ensure the siteManager is available
			SiteManager siteManager = SiteManager.getInstance();
			if (siteManager == null) {
				log
						.error(strings[37]);
				throw new GWException(strings[24]);
			}
			SiteSecurityManager securityManager = siteManager
					.getSiteSecurityManager();
			if (securityManager == null) {
				log
						.error(strings[27]);
				throw new GWException(strings[24]);
			}
			securityConfig = securityManager.getSecurityConfig();
			if (securityConfig == null) {
				log.error(strings[19]);
				throw new GWException(strings[37]);
			}

			// user store configuration
			userStoreConfig = securityConfig.getUserStoreConfig();
			// Without a user store the provider stays unconfigured and no schedule is created.
			if (userStoreConfig == null) {
				log.info(strings[20]);
				return;
			}

			// validate group store
			groupStoreConfig = securityConfig.getGroupStoreConfig();
			if (groupStoreConfig != null) {
				roleStore = null;
				Map<String, String> props = groupStoreConfig
						.getAllProperties();
				if (props != null) {
					// A non-numeric interval makes parseInt throw; the outer catch then stops init
					// before the user store is set up.
					if (props
							.containsKey(strings[25]))
						refreshIntervalHours = Integer.parseInt(props
								.get(strings[25]));
					if (props.containsKey(strings[30]))
						refreshStartTime = props
								.get(strings[30]);
					if (props.containsKey(strings[34]))
						refreshEnabled = Boolean.parseBoolean(props
								.get(strings[34]));
					log
							.info(strings[35]
									+ (refreshEnabled ? strings[23]
											: strings[38]));

					// Only LDAP and Windows group stores get the scheduled refresh; other group
					// store types keep the interval and flags but never run the task.
					if ((groupStoreConfig.getType() == IdentityStoreType.LDAP)
							|| (groupStoreConfig.getType() == IdentityStoreType.WINDOWS)) {

						// get the next run time from the start time and the
						// interval
						int startHour = Integer.parseInt(refreshStartTime
								.split("")[0]);
						int startMinute = Integer.parseInt(refreshStartTime
								.split("")[1]);
						// For the default 24 hours this is 86,400,000 ms.
						long interval = TimeUnit.MILLISECONDS.convert(
								refreshIntervalHours, TimeUnit.HOURS);
						// calculate the next run time
						Calendar cal = Calendar.getInstance();
						long now = cal.getTimeInMillis();
						// first time today
						cal.set(Calendar.HOUR_OF_DAY, startHour);
						cal.set(Calendar.MINUTE, startMinute);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						long nextRunDate = cal.getTimeInMillis();
						while (nextRunDate <= now) {
							nextRunDate = nextRunDate + interval;
						}
						// start the refresh scheduler at the next run date
						Date startDate = new Date(nextRunDate);

						// Measured against a fresh clock reading, so the delay is the time left
						// until startDate at the moment of scheduling.
						long initialDelay = startDate.getTime()
								- System.currentTimeMillis();

						// The first run happens at startDate and later runs follow every interval.
						scheduler.scheduleAtFixedRate(
								new MembershipRefreshTask(), initialDelay,
								interval, TimeUnit.MILLISECONDS);

						log
								.info(strings[22]
										+ startDate
										+ strings[33]
										+ refreshIntervalHours + "");
					}

				}
			}

			Map<String, String> props = userStoreConfig.getAllProperties();
			if (!GWUtil.isEmpty(props
					.get(strings[28])))
				domainSeparator = props
						.get(strings[28]);
			if (!GWUtil.isEmpty(props
					.get(strings[36]))) {
				// A bad number is logged at debug level only and the default stays in force.
				try {
					minUsernameChars = Integer.valueOf(props
							.get(strings[36]));
				} catch (Exception e) {
					log
							.debug(strings[29]
									, e);
				}
			}
			if (!GWUtil.isEmpty(props
					.get(strings[32]))) {
				try {
					maxUsernameChars = Integer.valueOf(props
							.get(strings[32]));
				} catch (Exception e) {
					log
							.debug(strings[31]
									, e);
				}
			}
			String caseSensitiveStr = props
					.get(strings[26]);
			// Case sensitivity is turned off only when the trimmed, lower-cased value equals one
			// specific token; any other non-empty value leaves it on.
			if (!GWUtil.isEmpty(caseSensitiveStr)) {
				caseSensitiveStr = caseSensitiveStr.trim().toLowerCase();
				if (caseSensitiveStr.equals(strings[21]))
					caseSensitive = false;
			}

		} catch (Exception ex) {
			// Any failure above ends init here, so updateIdentityStore is not called and
			// configured stays false.
			log.error(ex.getLocalizedMessage(), ex);
			return;
		}
		// updateIdentityStore catches its own failures, so configured becomes true once the
		// properties are read, even when the store did not initialize; the lookup methods retry
		// setup while initialized is false.
		updateIdentityStore();
		// store is valid, ok to call for role checks
		configured = true;
	}

	/**
	 * Picks the store implementation from the configured type, checks the required properties in
	 * order and returns at the first missing one with a warning, then decrypts the properties,
	 * tests the connection and initializes the store. Only a complete pass sets initialized; init,
	 * getUser, searchUser and validateUser call this.
	 */
	public void updateIdentityStore() {
		try {
			// A null userStoreConfig makes getType throw here, which is logged and ends setup with
			// nothing changed.
			userStoreType = userStoreConfig.getType();
		} catch (Exception ex) {
			log.info(strings[56]);
			return;
		}

		// Cleared first so an earlier successful setup does not survive a failed one.
		enterpriseUserStore = false; // will be updated in following switch
		userSearchFieldConfigured = false;
		Map<String, String> props = userStoreConfig.getAllProperties();
		// This fixed entry is added before the type checks, so it travels with the properties into
		// decrypt and initialize for both store types.
		props.put(strings[51], strings[13]);
		try {
			switch (userStoreType) {
			// LDAP needs url, username attribute, base DN and bind name, checked in that order.
			case LDAP:
				// ldap checks
				// check url configured
				url = props.get(strings[15]);
				if (GWUtil.isEmpty(url)) {
					log.warn(strings[57]);
					return;
				}
				url = url.trim();
				// check username attribute configured
				usernameAttribute = props
						.get(strings[12]);
				if (GWUtil.isEmpty(usernameAttribute)) {
					log.warn(strings[50]);
					return;
				}
				// check basedn configured
				baseDn = props.get(strings[48]);
				if (GWUtil.isEmpty(baseDn)) {
					log.warn(strings[49]);
					return;
				}
				baseDn = baseDn.trim();
				// check bindDn configured
				bindName = props.get(strings[52]);
				if (GWUtil.isEmpty(bindName)) {
					log.warn(strings[58]);
					return;
				}
				// check if filter configured, may be in advanced settings
				if (!GWUtil
						.isEmpty(props.get(strings[53])))
					userSearchFieldConfigured = true;

				this.userStore = new LdapIdentityStore();
				enterpriseUserStore = true;

				break;

			// Windows needs only base DN and bind name here; the URL and username attribute come
			// from dcLdapSettings.
			case WINDOWS:
				// basedn
				baseDn = props.get(strings[48]);
				if (GWUtil.isEmpty(baseDn)) {
					log.warn(strings[49]);
					return;
				}
				// username
				bindName = props.get(strings[52]);
				if (GWUtil.isEmpty(bindName)) {
					log.warn(strings[58]);
					return;
				}
				bindName = bindName.trim();
				// check if filter configured, may be in advanced settings
				if (!GWUtil
						.isEmpty(props.get(strings[53])))
					userSearchFieldConfigured = true;

				// domain controller LDAP settings, overridden by the configured ones
				Map<String, String> activeDirProps = dcLdapSettings();
				activeDirProps.putAll(props);
				props = activeDirProps;

				ActiveDirectoryIdentityStore adUserStore = new ActiveDirectoryIdentityStore();
				this.userStore = adUserStore;

				enterpriseUserStore = true;

				break;

			default:
				enterpriseUserStore = false;
				log
						.warn(strings[55]);
				return;
			}

			if (this.userStore == null) {
				log.warn(strings[54]);
				return;
			}

			// The three calls run in order and must all succeed; a failed connection test leaves
			// the store object assigned but initialized false.
			Map<String, String> decryptedProps = this.userStore
					.decrypt(props);
			// test the connection before initializing
			this.userStore.testConnection(decryptedProps);
			// actual init and check
			this.userStore.initialize(decryptedProps);
			initialized = true;

		} catch (Exception ex) {
			// After a failure here enterpriseUserStore can be true while initialized is false, so
			// each later lookup runs this setup again.
			log.warn(strings[54], ex);
		}
	}

	/**
	 * Returns null unless the provider is configured with an enterprise store; on success the
	 * result carries the rewritten portal username, full name falling back to that username, email
	 * falling back to empty, the default account, the account_user role and the directory provider
	 * name. Any store failure is logged and also gives null.
	 */
	@Override
	public GWUser getUser(String username) {
		if (!configured)
			return null;

		// only enterprise identity store returns a user
		if (enterpriseUserStore) {
			if (!initialized)
				updateIdentityStore();
			// Normalized first so a Windows store is asked with the domain-first form that
			// normalizeUsername builds.
			username = normalizeUsername(username);

			try {
				if (this.userStore == null) {
					return null;
				}
				// A null user from the store makes the getFullname call below throw, and the catch
				// turns that into a null result.
				User user = this.userStore.getUser(username);
				GWUser retUser = new GWUser();

				// move the leading part behind the domain separator
				String portalUsername = username;
				int sep = 0;
				if ((sep = portalUsername.indexOf("")) > 0) {
					String domain = portalUsername.substring(0, sep);
					portalUsername = portalUsername.substring(sep + 1);
					if (!GWUtil.isEmpty(domain))
						portalUsername += domainSeparator + domain;
				}
				retUser.setUsername(portalUsername);

				String fullName = user.getFullname();
				fullName = (GWUtil.isEmpty(fullName)) ? portalUsername : fullName;
				retUser.setFullName(fullName);

				String email = user.getEmail();
				email = (GWUtil.isEmpty(email)) ? "" : email;
				retUser.setEmail(email);
				retUser.setAccountId(DEFAULT_ACCOUNT_ID);
				// Keeps the name the store was asked with; isUserInGroup prefers it over the
				// portal username when no search field is configured.
				retUser.setIdpUsername(username);
				retUser
						.setProvider(strings[18]);
				retUser.setRole(GWUserRole.account_user);
				retUser.setPreferredView(strings[17]);
				return retUser;

			} catch (Exception ex) {
				log.warn(
						strings[0],
						ex);
			}
		}

		return null;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Setting false makes the next getUser or searchUser run updateIdentityStore again.
	 */
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	@Override
	public String getDomainSeperator() {
		return domainSeparator;
	}

	public void setDomainSeperator(String domainSeperator) {
		this.domainSeparator = domainSeperator;
	}

	/**
	 * Read from admin properties when the class loads; of these constants, dcLdapSettings uses the
	 * username attribute and the users class filter.
	 */
	public static final String dcUsernameAttribute = AdminProperties
					.get("");

	public static final String dcUsersClassFilter = AdminProperties
			.get("");

	public static final String dcRolenameAttribute = AdminProperties
					.get("");
	public static final String dcGroupsClassFilter = AdminProperties
					.get("");
	public static final String dcMemberAttrInRoles = AdminProperties
					.get("");
	public static final String dcMemberOfAttrInRoles = AdminProperties
			.get("");
	public static final String dcMemberOfAttrInUsers = AdminProperties
			.get("");

	/**
	 * Builds the two LDAP defaults for a Windows store from the domain controller: a URL made of
	 * the controller's LDAP URL, a joining value and the users class filter, and the username
	 * attribute. It throws UnsupportedOperationException when the lower-cased system property
	 * lacks the required token, and a missing property makes toLowerCase throw.
	 */
	private static Map<String, String> dcLdapSettings() throws Exception {
		Map<String, String> ldapProps = new HashMap<String, String>();
		String instName = System.getProperty(strings[14])
				.toLowerCase();
		if (!instName.contains(strings[10]))
			throw new UnsupportedOperationException(strings[16]);

		DCUtil.initialize(strings[13]);
		DCInfo dcInfo = DCUtil.getDCInfo();

		// LDAP URL of the domain controller with the users filter
		final String ldapUrl = dcInfo.ldapURL + strings[11]
				+ dcUsersClassFilter;

		ldapProps.put(strings[15], ldapUrl);
		ldapProps.put(strings[12], dcUsernameAttribute);

		return ldapProps;
	}

	/**
	 * Looks a user up through the configured search field rather than by username. It returns null
	 * when unconfigured, not an enterprise store or without a search field; unlike getUser, a
	 * store failure is rethrown as GWException. The result has only username, full name and email
	 * set.
	 */
	@Override
	public GWUser searchUser(String searchFieldValue) {
		if (!configured)
			return null;

		if (!enterpriseUserStore)
			return null;

		if (!initialized)
			updateIdentityStore();

		GWUser retUser = null;

		// if enterprise search field not configured, silently skip
		if (!userSearchFieldConfigured)
			return retUser;

		try {
			if (this.userStore == null) {
				return retUser;
			}

			User user = this.userStore.searchUser(searchFieldValue);
			GWUser gwUser = new GWUser();

			// move the leading part behind the domain separator
			String portalUsername = user.getUsername();
			int sep = 0;
			if ((sep = portalUsername.indexOf("")) > 0) {
				String domain = portalUsername.substring(0, sep);
				portalUsername = portalUsername.substring(sep + 1);
				if (!GWUtil.isEmpty(domain))
					portalUsername += domainSeparator + domain;
			}
			gwUser.setUsername(portalUsername);

			String fullName = user.getFullname();
			fullName = (GWUtil.isEmpty(fullName)) ? portalUsername : fullName;
			gwUser.setFullName(fullName);

			String email = user.getEmail();
			email = (GWUtil.isEmpty(email)) ? ""
					: email;
			gwUser.setEmail(email);
			retUser = gwUser;
		} catch (Exception ex) {
			log
					.warn(strings[0],
							ex);
			throw new GWException(strings[0]);
		}

		return retUser;
	}

	@Override
	public int getMinUsernameChars() {
		return minUsernameChars;
	}

	public void setMinUsernamechars(int minchars) {
		this.minUsernameChars = minchars;
	}

	@Override
	public int getMaxUsernamechars() {
		return maxUsernameChars;
	}

	public void setMaxUsernamechars(int maxchars) {
		this.maxUsernameChars = maxchars;
	}

	@Override
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/**
	 * Decides directory membership for one user and group. The group owner always counts as a
	 * member; otherwise the role store is asked with one or two name forms. Role store failures
	 * count as not a member, and other failures are wrapped in RuntimeException.
	 */
	public boolean isUserInGroup(GWUser user, GWGroup group) {

		try {
			// group owner as member
			if (isGroupOwner(user, group))
				return true;

			// With no group store configured roleStore stays null; each isUserInRole call below
			// then throws inside its own try block and the answer is false.
			if (this.roleStore == null) {
				SecurityConfig config = SiteManager.getInstance()
						.getSiteSecurityManager().getSecurityConfig();
				if (config != null && config.getGroupStoreConfig() != null) {
					this.roleStore = IdentityStoreFactory.getRoleStore(config
							.getGroupStoreConfig());
				}
			}

			// Directory groups are matched by their provider group name; the title is used when
			// none is stored.
			String groupName = (group.getProviderGroupName() != null) ? group
					.getProviderGroupName() : group.getTitle();
			// With no search field configured the stored directory name is used, so the role store
			// sees the same form the user store was asked with.
			String searchUsername = (!isUserSearchFieldConfigured() && (user
					.getIdpUsername() != null)) ? user.getIdpUsername() : user
					.getUsername();
			long startTime = System.currentTimeMillis();

			boolean isMember = false;

			// Keeps the name before it may be shortened below, so retries can still use the full
			// form.
			final String fullUsername = searchUsername;

			if (isDomainQualified(searchUsername)) {
				try {
					// Domain-qualified names are tried as they are first.
					isMember = roleStore.isUserInRole(fullUsername, groupName);
				} catch (Exception ex) {
					log.debug(
							strings[4]
									+ fullUsername
									+ strings[3]
									+ groupName + strings[1]
									+ ex.getLocalizedMessage());
				}
			}

			if (!isMember) {
				if (searchUsername.contains("")) {
					// retry with the part before the '@'
					searchUsername = searchUsername.substring(0,
							searchUsername.lastIndexOf('@'));
					try {
						isMember = roleStore.isUserInRole(searchUsername,
								groupName);
					} catch (Exception ex) {
						log.debug(
								strings[4]
								 + searchUsername
								+ strings[3]
								+ groupName + strings[2]
								+ ex.getLocalizedMessage());
					}
				} else if (!isDomainQualified(searchUsername)) {
					// A name that is not domain-qualified is tried once in full here, because the
					// first attempt above was skipped for it.
					try {
						isMember = roleStore.isUserInRole(fullUsername,
								groupName);
					} catch (Exception ex) {
						log.debug(
								strings[4]
								 + searchUsername
								+ strings[3]
								+ groupName + strings[2]
								+ ex.getLocalizedMessage());
					}
				}
			}

			long endTime = System.currentTimeMillis();
			log.debug(strings[8] + (endTime - startTime)
					+ strings[9]
					+ searchUsername + strings[6] + groupName
					+ strings[7] + isMember + "");

			return isMember;
		} catch (Exception ex) {
			log.debug(strings[5]
					+ ex.getLocalizedMessage(), ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Case-insensitive match of the group owner against the portal username; a group without an
	 * owner never matches.
	 */
	private boolean isGroupOwner(GWUser user, GWGroup group) {
		// group owner as member
		String owner = group.getOwner();
		if ((owner != null) && owner.equalsIgnoreCase(user.getUsername()))
			return true;
		return false;
	}

	/**
	 * Refreshes one user's directory groups at most once per hour. It checks membership in every
	 * directory group, stops early when the sorted hash of that set equals the last one applied,
	 * and otherwise adds and removes database memberships and passes each changed group to the
	 * relation search. Timestamp and hash are stored only after success; a failure is rethrown as
	 * RuntimeException and retried next call.
	 */
	@Override
	public void refreshUserMembership(GWUser user) {
		// calculate the group memberships added and removed and push them into the relation search
		try {

			if (!refreshEnabled)
				return;

			if (lastUserRefresh.containsKey(user.getUsername())) {
				long lastRefresh = lastUserRefresh.get(user.getUsername());
				long diff = System.currentTimeMillis() - lastRefresh;
				// 3,600,000 ms is one hour.
				if (diff < 3600000L) { // refresh interval
					log
							.debug(strings[71]);
					return;
				}
			}

			// Directory groups are those stored under the same provider name that getUser puts on
			// directory users.
			List<GWGroup> allIdpGroups = database.getAllGroupsWithProvider(strings[18]);
			List<GWGroup> oldUserGroups = database.getUserGroups(user.getUsername());
			List<GWGroup> oldIdpGroups = new ArrayList<GWGroup>();
			// Only memberships of groups with a non-empty provider are compared, so memberships of
			// other groups are never removed here.
			for(GWGroup oldUserGroup : oldUserGroups){
				if(oldUserGroup.getProvider()!=null && !oldUserGroup.getProvider().isEmpty()){
					oldIdpGroups.add(oldUserGroup);
				}
			}

			List<GWGroup> newGroups = new ArrayList<GWGroup>();
			for(GWGroup idpGroup : allIdpGroups){
				if(isUserInGroup(user,idpGroup)){
					newGroups.add(idpGroup);
				}
			}

			String newHash = groupsHash(newGroups);
			// Matching hashes mean the same set of group names, so only the timestamp is renewed.
			if (userGroupsHash.containsKey(user.getUsername()) && userGroupsHash.get(user.getUsername()).equalsIgnoreCase(newHash)) {
				log.debug(strings[78]);
				lastUserRefresh.put(user.getUsername(), System.currentTimeMillis());
				return ;
			}

			log.debug(strings[74]);

			GroupsDiffResult diffResult = diffGroups(newGroups, oldIdpGroups);
			log.debug(strings[69]
					+ diffResult.adds);
			log.debug(strings[72]
					+ diffResult.removes);

			// One single-name list serves every add and remove call below.
			List<String> tempUserList = new ArrayList<String>();
			tempUserList.add(user.getUsername());

			log.debug(strings[75]);
			for (GWGroup addedGroup: diffResult.adds){
				database.addGroupUsers(addedGroup.getGroupId(), null, tempUserList);
			}

			log.debug(strings[77]);
			for (GWGroup removedGroup: diffResult.removes){
				database.removeGroupUsers(removedGroup.getGroupId(), tempUserList);
			}

			log.debug(strings[70]);

			// Both added and removed groups go through addGroup, so each group whose member list
			// changed reaches the relation search.
			for (GWGroup addedGroup: diffResult.adds)
				relationSearch.addGroup(addedGroup.getGroupId());
			for (GWGroup removedGroup: diffResult.removes)
				relationSearch.addGroup(removedGroup.getGroupId());
			log.debug(strings[73]+diffResult.adds.size()+strings[79]);
			log.debug(strings[73]+diffResult.removes.size()+strings[76]);

			lastUserRefresh.put(user.getUsername(), System.currentTimeMillis());
			userGroupsHash.put(user.getUsername(), groupsHash(newGroups));
		} catch (Exception ex) {
			log.debug(strings[60]
					+ ex.getLocalizedMessage(), ex);
			throw new RuntimeException(ex);
		}
		log.debug(strings[80]);
	}

	/**
	 * Batch refresh with no hourly throttle and no hash check. Every name is validated before any
	 * change, so a missing or non-directory user throws before the database is touched. Each
	 * user's membership is then checked against every directory group and applied one change at a
	 * time; changedGroups is keyed by id, so a group changed for several users goes to the
	 * relation search once. Failures are rethrown as RuntimeException.
	 */
	public void refreshUserMembership(String[] usernames) {
		try {
			long startTime = System.currentTimeMillis();
			List<GWGroup> allIdpGroups = database.getAllGroupsWithProvider(strings[18]);
			Map<String, GWGroup> idpGroupsById = new HashMap<String, GWGroup>();
			for (GWGroup group: allIdpGroups) {
				idpGroupsById.put(group.getGroupId(), group);
			}
			Map<String, GWUser> dbUsers = new HashMap<String, GWUser>();
			for (String username: usernames) {
				GWUser dbUser = database.getUser(username);
				if (dbUser == null) {
					throw new Exception(
							strings[63]+ username + strings[41]);
				} else if (dbUser.getProvider() == null
						|| dbUser.getProvider().equalsIgnoreCase(strings[39])) {
					throw new Exception(strings[62]
							+ dbUser.getUsername()
							+ strings[61]);
				}
				dbUsers.put(dbUser.getUsername(), dbUser);
			}
			Map<String, GWGroup> changedGroups = new HashMap<String, GWGroup>();
			for (GWUser dbUser: dbUsers.values()) {
				List<GWGroup> oldUserGroups = database.getUserGroups(dbUser.getUsername());
				Map<String, GWGroup> oldIdpGroupsById = new HashMap<String, GWGroup>();
				for(GWGroup oldUserGroup : oldUserGroups){
					if(oldUserGroup.getProvider()!=null && !oldUserGroup.getProvider().isEmpty()){
						oldIdpGroupsById.put(oldUserGroup.getGroupId(), oldUserGroup);
					}
				}
				for (GWGroup idpGroup: allIdpGroups) {
					if (isUserInGroup(dbUser, idpGroup)) {
						if (!oldIdpGroupsById.containsKey(idpGroup.getGroupId())) {
							// add user to group
							database.addGroupUsers(idpGroup.getGroupId(), null,
									Arrays.asList(new String[] { dbUser.getUsername() }));
							changedGroups.put(idpGroup.getGroupId(), idpGroup);
						}
					} else {
						if (oldIdpGroupsById.containsKey(idpGroup.getGroupId())) {
							// remove user from group
							database.removeGroupUsers(idpGroup.getGroupId(),
									Arrays.asList(new String[] { dbUser.getUsername() }));
							changedGroups.put(idpGroup.getGroupId(), idpGroup);
						}
					}
				}
			}
			for (GWGroup group: changedGroups.values()) {
				relationSearch.addGroup(group.getGroupId());
			}
			// Timestamps are stored under the names as passed in, which the single-user refresh
			// then reads for its hourly check.
			for (String username: usernames)
				lastUserRefresh.put(username, System.currentTimeMillis());
			long endTime = System.currentTimeMillis();
			log.debug(strings[59]
					+ (endTime - startTime) + strings[42]);
		} catch (Exception ex) {
			log.warn(strings[60]
					+ ex.getLocalizedMessage(), ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Refreshes the given groups for every directory user of the default account. Group titles are
	 * validated first, and an unknown title or a group without a provider throws before any
	 * change. The user's current groups are loaded again for each group and user pair, so work
	 * grows with groups times users. Changed groups go to the relation search once each.
	 */
	public  void refreshGroupMembership(String[] groupTitles) {
			try {
				long startTime = System.currentTimeMillis();
				Map<String, GWGroup> dbGroups = new HashMap<String, GWGroup>();
				for (String groupTitle: groupTitles) {
					GWGroup dbGroup = database.getGroupByTitle(groupTitle);
					if (dbGroup == null) {
						throw new Exception(strings[45]+ groupTitle + strings[41]);
					} else if (dbGroup.getProvider() == null) {
						throw new Exception(strings[44] + dbGroup.getTitle()
								+ strings[46]);
					}
					dbGroups.put(dbGroup.getGroupId(), dbGroup);
				}
				// The count is read first so that one request from offset 0 returns every account
				// user.
				int numUsers = database.getNumAccountUsers(DEFAULT_ACCOUNT_ID);
				List<GWUser> allUsers = database.getAccountUsers(DEFAULT_ACCOUNT_ID, 0, numUsers,
						strings[40], false);
				Map<String, GWUser> idpUsers = new HashMap<String, GWUser>();
				for (GWUser idpUser: allUsers) {
					if (idpUser.getProvider() == null
							|| idpUser.getProvider().equalsIgnoreCase(strings[39]))
						continue;
					idpUsers.put(idpUser.getUsername(), idpUser);
				}
				Map<String, GWGroup> changedGroups = new HashMap<String, GWGroup>();
				for (GWGroup dbGroup: dbGroups.values()) {
					for (GWUser idpUser: idpUsers.values()) {
						List<GWGroup> oldUserGroups = database.getUserGroups(idpUser.getUsername());
						Map<String, GWGroup> oldIdpGroups = new HashMap<String, GWGroup>();
						for(GWGroup oldUserGroup : oldUserGroups){
							if(oldUserGroup.getProvider()!=null && !oldUserGroup.getProvider().isEmpty()){
								oldIdpGroups.put(oldUserGroup.getGroupId(), oldUserGroup);
							}
						}
						if (isUserInGroup(idpUser, dbGroup)) {
							if (!oldIdpGroups.containsKey(dbGroup.getGroupId())) {
								// add user to group
								database.addGroupUsers(dbGroup.getGroupId(), null,
										Arrays.asList(new String[] { idpUser.getUsername() }));
								changedGroups.put(dbGroup.getGroupId(), dbGroup);
							}
						} else {
							if (oldIdpGroups.containsKey(dbGroup.getGroupId())) {
								// remove user from group
								database.removeGroupUsers(dbGroup.getGroupId(),
										Arrays.asList(new String[] { idpUser.getUsername() }));
								changedGroups.put(dbGroup.getGroupId(), dbGroup);
							}
						}
					}
				}
				for (GWGroup group: changedGroups.values()) {
					relationSearch.addGroup(group.getGroupId());
				}
				for (String groupTitle: groupTitles)
					lastGroupRefresh.put(groupTitle, System.currentTimeMillis());
				long endTime = System.currentTimeMillis();
				log.debug(strings[43]
						+ (endTime - startTime) + strings[42]);
			} catch (Exception ex) {
				log.debug(strings[47]
						+ ex.getLocalizedMessage(), ex);
				throw new RuntimeException(ex);
			}
		}

	/**
	 * Scheduled refresh that walks the account's users in pages of 100, keeps those with a
	 * directory provider and hands each page to the batch refreshUserMembership. A failed page is
	 * logged and the next page still runs; any other failure is logged, so no exception leaves
	 * run.
	 */
	private class MembershipRefreshTask implements Runnable {
		@Override
		public void run() {
			try {
				log
						.info(taskStrings[3]);
				int numUsers = database.getNumAccountUsers(taskStrings[5]);
				// Pages are rounded up: 250 users give 2 full pages plus 1, so 3 pages with
				// starting offsets 1, 101 and 201.
				int numPages = numUsers / 100;
				if ((numUsers % 100) > 0)
					numPages++;
				for (int page = 0; page < numPages; ++page) {
					int from = page * 100 + 1;
					List<GWUser> currentPage = database.getAccountUsers(taskStrings[5], from, 100,
							taskStrings[6],
							false);

					List<String> usersWithProvider = new ArrayList<String>();
					for (GWUser u : currentPage) {
						if (u.getProvider() == null || u.getProvider().equalsIgnoreCase(
								taskStrings[0]))
							continue;
						usersWithProvider.add(u.getUsername());
					}

					try {
						// An empty page of directory users still calls the batch refresh, which
						// then changes nothing.
						refreshUserMembership(usersWithProvider.toArray(new String[0]));
					} catch (Exception ex) {
						log
								.error(taskStrings[4]
										+ usersWithProvider,
										ex);
					}
				}
				log.info(taskStrings[1]);
			} catch (Exception ex) {
				log.warn(taskStrings[2]
						, ex);
				// quiet failure on scheduled task
			}
		}

	}

	/**
	 * Looks at the text from the last '@' onward; names that pass are returned unchanged by
	 * normalizeUsername and queried as they are first by isUserInGroup.
	 */
	private boolean isDomainQualified(String username) {
		if (username.contains("")) {
			String domainPart = username.substring(username.lastIndexOf('@'));
			return domainPart.contains("");
		}
		return false;
	}

	/**
	 * Sets the store up when it is missing, then checks the password with the normalized name and,
	 * if that fails, with the name exactly as given. AGSSecurityException is logged and gives
	 * false; a missing store also gives false, and other runtime exceptions are not caught here.
	 */
	public boolean validateUser(String username, String password) {
		try {
			if (this.userStore == null && userStoreConfig != null)
				updateIdentityStore();

			String normalName = normalizeUsername(username);
			log
					.debug(strings[67]
							+ normalName
							+ strings[65]);
			boolean valid = this.userStore != null ? this.userStore
					.validateUser(normalName, password) : false;
			log
					.debug(strings[68]
							+ normalName
							+ strings[64]
							+ valid);
			if (!valid) {
				log.debug(strings[67]
						+ username
						+ strings[65]);
				valid = this.userStore != null ? this.userStore.validateUser(
						username, password)
						: false;
				log.debug(strings[68]
						+ username + strings[64]
						+ valid);
			}
			return valid;
		} catch (AGSSecurityException e) {
			log
					.debug(strings[66]
							+ e.getLocalizedMessage(), e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * False when there is no security config, it has no properties, or the flag is absent.
	 */
	public boolean isAutomaticAccountCreationEnabled() {
		if (securityConfig != null && securityConfig.getProperties() != null) {
			return securityConfig.getProperties().optBoolean(
				"" , false);
		}
		return false;
	}

	@Override
	public boolean isUserSearchFieldConfigured() {
		return userSearchFieldConfigured;
	}

	public void setUserSearchFieldConfigured(boolean userSearchFieldConfigured) {
		this.userSearchFieldConfigured = userSearchFieldConfigured;
	}

	public GWDatabase getDatabase() {
		return database;
	}

	/**
	 * database and relationSearch must be set before any refresh or scheduled run, since those
	 * paths use them without null checks.
	 */
	public void setDatabase(GWDatabase database) {
		this.database = database;
	}

	public GWGroupSearch getGroupSearch() {
		return groupSearch;
	}

	public void setGroupSearch(GWGroupSearch groupSearch) {
		this.groupSearch = groupSearch;
	}

	public GWRelationSearch getRelationSearch() {
		return relationSearch;
	}

	public void setRelationSearch(GWRelationSearch relationSearch) {
		this.relationSearch = relationSearch;
	}

	/**
	 * Domain-qualified names are left alone. For a Windows store, user@domain becomes the domain,
	 * a joining value and then the user, the form that getUser's separator rewrite splits again.
	 * Names for other store types pass through unchanged.
	 */
	private String normalizeUsername(String username){
		if(isDomainQualified(username))
			return username;

		// windows store: move the part after the '@' to the front
		if(userStoreType!=null && IdentityStoreType.WINDOWS.equals(userStoreType) && username.contains("")){
			int sep = username.lastIndexOf('@');
			String domain = username.substring(sep + 1);
			String user = username.substring(0, sep);
			return domain + "" + user;
		}

		return username;
	}

	/**
	 * Sorting makes the hash independent of order, so groups named B, A and A, B hash the same; a
	 * null or empty list gives an empty string, which refreshUserMembership compares like any
	 * other hash.
	 */
	private String groupsHash(List<GWGroup> groups){
		if(groups==null || groups.size()==0)
			return "";

		String[] groupProviderNames = new String[groups.size()];
		int i=0;
		for(GWGroup group : groups){
			groupProviderNames[i++] = group.getProviderGroupName();
		}
		Arrays.sort(groupProviderNames);
		return HashUtil.getSHAHash(Arrays.toString(groupProviderNames));
	}

	@Override
	public boolean isGroupsProviderConfigured() {
		// Reads the current site configuration on each call rather than the groupStoreConfig saved
		// by init.
		SecurityConfig config = SiteManager.getInstance()
				.getSiteSecurityManager().getSecurityConfig();
		if (config != null && config.getGroupStoreConfig() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Compares by group id: new ids 1, 2 against old ids 2, 3 give adds of 1 and removes of 3.
	 * Lookups use maps, but the lists are walked as given, so an id repeated in one list is
	 * reported as many times as it appears there.
	 */
	private GroupsDiffResult diffGroups(List<GWGroup> newGroups, List<GWGroup> oldGroups) {
		GroupsDiffResult result = new GroupsDiffResult();
		result.adds = new ArrayList<GWGroup>();
		result.removes = new ArrayList<GWGroup>();
		Map<String, GWGroup> oldGroupsById = new HashMap<String, GWGroup>();
		Map<String, GWGroup> newGroupsById = new HashMap<String, GWGroup>();
		for (GWGroup oldGroup: oldGroups)
			oldGroupsById.put(oldGroup.getGroupId(), oldGroup);
		for (GWGroup newGroup: newGroups)
			newGroupsById.put(newGroup.getGroupId(), newGroup);
		for (GWGroup newGroup: newGroups) {
			if (!oldGroupsById.containsKey(newGroup.getGroupId()))
				result.adds.add(newGroup);
		}
		for (GWGroup oldGroup: oldGroups) {
			if (!newGroupsById.containsKey(oldGroup.getGroupId()))
				result.removes.add(oldGroup);
		}
		return result;
	}

	@Override
	public boolean isEnterpriseUserStoreProviderConfigured() {
		return enterpriseUserStore;
	}

	/**
	 * Filled only by diffGroups, which always sets both lists, possibly empty.
	 */
	public class GroupsDiffResult { public List<GWGroup> adds; public List<GWGroup> removes; }
}
