/*
 * Reads and changes users, groups, group memberships and servers in the portal's PostgreSQL
 * database. Every public method hands a lambda to execute, which opens a fresh JDBC connection
 * from the config store settings, runs the lambda and closes the connection, so no connection or
 * transaction spans two calls. Each lambda prepares one statement and passes it to readUsers,
 * readGroups or readServers, which build data objects by column position. Because of that, each
 * *_COLUMNS constant and its reader must list columns in the same order. Every failure surfaces as
 * a GWException.
 */
package com.esri.gw.db;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.gw.GWException;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWServer;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// the portal database (PostgreSQL, tables in gw-schema.sql); each call opens and closes its own connection
public class GWDatabase {

	private static final String DRIVER = "org.postgresql.Driver";
	/**
	 * Member type stored when addGroupUsers is given null.
	 */
	private static final String DEFAULT_MEMBER_TYPE = "member";
	/**
	 * Sort column used when getAccountUsers gets no sort field or one that is not listed.
	 */
	private static final String DEFAULT_SORT_FIELD = "username";
	// the columns a user list may be sorted by
	private static final List<String> USER_SORT_FIELDS = Arrays.asList("username", "fullname", "email", "account_id",
			"provider", "idp_username", "role", "preferred_view");

	/**
	 * This order fixes the indexes readUsers reads, from 1 for username to 8 for preferred_view.
	 * The u alias must match every query that uses it.
	 */
	private static final String USER_COLUMNS = "u.username, u.fullname, u.email, u.account_id, u.provider, u.idp_username, u.role, u.preferred_view";
	/**
	 * This order fixes readGroups' indexes from 1 for group_id to 5 for provider_group_name. The g
	 * alias lets the same text serve the join in getUserGroups.
	 */
	private static final String GROUP_COLUMNS = "g.group_id, g.title, g.owner, g.provider, g.provider_group_name";
	private static final String SERVER_COLUMNS = "name, url, admin_url";

	// the work done on one connection
	private interface Work<T> {
		/**
		 * Runs on a connection that execute closes right after, so the connection must not be kept
		 * past the call.
		 */
		T run(Connection conn) throws SQLException;
	}

	public GWDatabase() {
	}

	/**
	 * A null provider returns an empty list, because in SQL a comparison with NULL is never true.
	 */
	public List<GWGroup> getAllGroupsWithProvider(final String provider) {
		return execute(conn -> {
			try (PreparedStatement st = conn.prepareStatement("SELECT " + GROUP_COLUMNS
					+ " FROM gw_groups g WHERE g.provider = ? ORDER BY g.group_id")) {
				st.setString(1, provider);
				return readGroups(st);
			}
		});
	}

	/**
	 * Only groups with a row in gw_group_members for this user are returned, ordered by group id,
	 * and the list is empty when there are none.
	 */
	public List<GWGroup> getUserGroups(final String username) {
		return execute(conn -> {
			try (PreparedStatement st = conn.prepareStatement("SELECT " + GROUP_COLUMNS
					+ " FROM gw_groups g JOIN gw_group_members m ON m.group_id = g.group_id"
					+ " WHERE m.username = ? ORDER BY g.group_id")) {
				st.setString(1, username);
				return readGroups(st);
			}
		});
	}

	// adds the users to the group; a member already there stays as it is
	public void addGroupUsers(final String groupId, String memberType, final List<String> usernames) {
		final String type = (memberType == null) ? DEFAULT_MEMBER_TYPE : memberType;
		execute(conn -> {
			// For PostgreSQL, ON CONFLICT needs a unique index on (group_id, username). A name
			// repeated in usernames is also skipped by it.
			try (PreparedStatement st = conn.prepareStatement("INSERT INTO gw_group_members (group_id, username, member_type)"
					+ " VALUES (?, ?, ?) ON CONFLICT (group_id, username) DO NOTHING")) {
				// One statement is reused for every user. JDBC connections auto-commit by default,
				// so each insert commits on its own and a failure partway keeps the users added
				// before it. An empty list still opens a connection but inserts nothing.
				for (String username : usernames) {
					st.setString(1, groupId);
					st.setString(2, username);
					st.setString(3, type);
					st.executeUpdate();
				}
			}
			return null;
		});
	}

	public void removeGroupUsers(final String groupId, final List<String> usernames) {
		execute(conn -> {
			// A username that is not in the group deletes nothing and raises no error.
			try (PreparedStatement st = conn.prepareStatement("DELETE FROM gw_group_members WHERE group_id = ? AND username = ?")) {
				for (String username : usernames) {
					st.setString(1, groupId);
					st.setString(2, username);
					st.executeUpdate();
				}
			}
			return null;
		});
	}

	// the user, null when none
	public GWUser getUser(final String username) {
		return execute(conn -> {
			try (PreparedStatement st = conn.prepareStatement("SELECT " + USER_COLUMNS + " FROM gw_users u WHERE u.username = ?")) {
				st.setString(1, username);
				List<GWUser> users = readUsers(st);
				// If several rows match, only the first is returned.
				return users.isEmpty() ? null : users.get(0);
			}
		});
	}

	// the group, null when none
	public GWGroup getGroupByTitle(final String title) {
		return execute(conn -> {
			try (PreparedStatement st = conn.prepareStatement("SELECT " + GROUP_COLUMNS + " FROM gw_groups g WHERE g.title = ?")) {
				st.setString(1, title);
				List<GWGroup> groups = readGroups(st);
				// Titles are compared exactly. If two groups share a title, the first row the
				// database returns wins, and no ORDER BY fixes which row that is.
				return groups.isEmpty() ? null : groups.get(0);
			}
		});
	}

	public int getNumAccountUsers(final String accountId) {
		return execute(conn -> {
			try (PreparedStatement st = conn.prepareStatement("SELECT COUNT(*) FROM gw_users WHERE account_id = ?")) {
				st.setString(1, accountId);
				try (ResultSet rs = st.executeQuery()) {
					// COUNT(*) always returns exactly one row, so next() is not checked; an
					// account with no users gives 0.
					rs.next();
					return rs.getInt(1);
				}
			}
		});
	}

	// one page of the account's users; start counts from 1 (0 is the first row too), the sort field one of USER_SORT_FIELDS (else username)
	public List<GWUser> getAccountUsers(final String accountId, final int start, final int num, String sortField, boolean sortDesc) {
		// ORDER BY columns cannot be bound as parameters, so only listed names enter the SQL text.
		// For example, " Email " becomes email and gives ORDER BY u.email ASC, u.username, while
		// "name" is not listed and falls back to username.
		String field = DEFAULT_SORT_FIELD;
		if (sortField != null && USER_SORT_FIELDS.contains(sortField.trim().toLowerCase()))
			field = sortField.trim().toLowerCase();
		// username is a second sort key, so rows with equal values in the sort column keep the
		// same order from page to page.
		final String order = " ORDER BY u." + field + (sortDesc ? " DESC" : " ASC") + ", u.username";
		return execute(conn -> {
			try (PreparedStatement st = conn.prepareStatement("SELECT " + USER_COLUMNS + " FROM gw_users u WHERE u.account_id = ?"
					+ order + " LIMIT ? OFFSET ?")) {
				st.setString(1, accountId);
				st.setInt(2, num);
				// start 1 gives offset 0 and start 11 gives offset 10, while 0 or a negative start
				// is raised to 0. Pages of num rows therefore begin at start, counting from 1.
				st.setInt(3, Math.max(start - 1, 0));
				return readUsers(st);
			}
		});
	}

	public List<GWServer> getRootRegisteredServers() {
		return execute(conn -> {
			try (PreparedStatement st = conn.prepareStatement("SELECT " + SERVER_COLUMNS
					+ " FROM gw_servers WHERE root = ? ORDER BY server_id")) {
				// Only rows whose root column is true are returned, in server_id order.
				st.setBoolean(1, true);
				return readServers(st);
			}
		});
	}

	public List<GWServer> getServers(final String accountId) {
		return execute(conn -> {
			try (PreparedStatement st = conn.prepareStatement("SELECT " + SERVER_COLUMNS
					+ " FROM gw_servers WHERE account_id = ? ORDER BY server_id")) {
				// Returns the account's servers in server_id order, or an empty list when it has
				// none.
				st.setString(1, accountId);
				return readServers(st);
			}
		});
	}

	// usernames of the group's members
	public List<String> getGroupUsers(final String groupId) {
		return execute(conn -> {
			// Sorted by username, so the list GWRelationSearch loads has a fixed order.
			try (PreparedStatement st = conn.prepareStatement("SELECT username FROM gw_group_members WHERE group_id = ? ORDER BY username")) {
				st.setString(1, groupId);
				List<String> usernames = new ArrayList<String>();
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next())
						usernames.add(rs.getString(1));
				}
				return usernames;
			}
		});
	}

	// runs the work on a new connection of the config store and closes it
	private <T> T execute(Work<T> work) {
		try {
			// The connection settings are read again on every call, so a rewritten config store
			// applies from the next call onward.
			ConfigStoreConnection store = ConfigStoreFactory.getConfigStoreConnection();
			// loaded here: in a web app the driver manager does not find the driver by itself
			Class.forName(DRIVER);
			// The user and the password are optional and are passed as null when they are not set.
			try (Connection conn = DriverManager.getConnection(store.getString(ConfigStoreConnection.URL),
					store.optString(ConfigStoreConnection.USER, null), store.optString(ConfigStoreConnection.PASSWORD, null))) {
				return work.run(conn);
			}
		} catch (Exception e) {
			// Every exception, including those thrown inside the work, becomes a GWException whose
			// message starts with the database error text.
			throw new GWException("Portal database error: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads every row of the query into a user object, using the positions set by USER_COLUMNS.
	 */
	private static List<GWUser> readUsers(PreparedStatement st) throws SQLException {
		List<GWUser> users = new ArrayList<GWUser>();
		try (ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				GWUser user = new GWUser();
				user.setUsername(rs.getString(1));
				user.setFullName(rs.getString(2));
				user.setEmail(rs.getString(3));
				user.setAccountId(rs.getString(4));
				user.setProvider(rs.getString(5));
				user.setIdpUsername(rs.getString(6));
				user.setRole(toRole(rs.getString(7)));
				user.setPreferredView(rs.getString(8));
				users.add(user);
			}
		}
		return users;
	}

	/**
	 * Same pattern as readUsers, with the positions set by GROUP_COLUMNS.
	 */
	private static List<GWGroup> readGroups(PreparedStatement st) throws SQLException {
		List<GWGroup> groups = new ArrayList<GWGroup>();
		try (ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				GWGroup group = new GWGroup();
				group.setGroupId(rs.getString(1));
				group.setTitle(rs.getString(2));
				group.setOwner(rs.getString(3));
				group.setProvider(rs.getString(4));
				group.setProviderGroupName(rs.getString(5));
				groups.add(group);
			}
		}
		return groups;
	}

	/**
	 * Same pattern as readUsers, with the positions set by SERVER_COLUMNS.
	 */
	private static List<GWServer> readServers(PreparedStatement st) throws SQLException {
		List<GWServer> servers = new ArrayList<GWServer>();
		try (ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				GWServer server = new GWServer();
				server.setName(rs.getString(1));
				server.setUrl(rs.getString(2));
				server.setAdminUrl(rs.getString(3));
				servers.add(server);
			}
		}
		return servers;
	}

	// the role of a row; null when empty or not one this gateway knows
	private static GWUserRole toRole(String value) {
		if (value == null)
			return null;
		for (GWUserRole role : GWUserRole.values()) {
			if (role.name().equalsIgnoreCase(value.trim()))
				return role;
		}
		return null;
	}
}
