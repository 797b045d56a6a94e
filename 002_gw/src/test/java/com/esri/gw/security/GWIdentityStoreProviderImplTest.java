/*
 * Integration tests that run GWIdentityStoreProviderImpl against a PostgreSQL server and an
 * in-memory LDAP directory, both started once for the class in startServers. setUp rewrites the
 * site's LDAP stores, reseeds the users, groups and memberships, and builds a fresh provider wired
 * to a GWDatabase and to a relation search that records every group it reindexes. Each test drives
 * the provider, then checks memberships through the database and the recorded ids, so every test
 * relies on setUp having reset all three tables. stopServers shuts both servers down at the end.
 */
package com.esri.gw.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.security.impl.LdapIdentityStore;
import com.esri.arcgis.portal.TestHome;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.gw.data.GWGroup;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.search.GWRelationSearch;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The provider as the web start joins it, on a real PostgreSQL and a real LDAP server. */
public class GWIdentityStoreProviderImplTest {

	/**
	 * The directory's base DN. User entries sit under ou=users and group entries under ou=groups,
	 * and writeSite points the stores there.
	 */
	private static final String DN = "dc=example,dc=com";
	/**
	 * Shared by all tests and created in startServers. It is null if startup failed before it was
	 * built, which stopServers checks.
	 */
	private static InMemoryDirectoryServer ldap;

	private GWIdentityStoreProviderImpl provider;
	private GWDatabase database;
	/**
	 * JUnit builds a new test object for each method, so this set starts empty in every test. It
	 * is sorted, so comparing it with a TreeSet ignores the order in which groups were reindexed.
	 */
	private final TreeSet<String> reindexed = new TreeSet<String>();

	@BeforeClass
	public static void startServers() throws Exception {
		TestHome.create("gw-identity");
		TestHome.startPostgres();
		ConfigStoreConnection conn = new ConfigStoreConnection();
		// The connection is written to disk before any GWDatabase call, because GWDatabase.execute
		// reads it from the config store on every call.
		conn.put(ConfigStoreConnection.URL, "jdbc:postgresql://localhost:" + new ConfigManager().getDBPort() + "/postgres");
		conn.put(ConfigStoreConnection.USER, "portal");
		ConfigStoreFactory.writeConnectionToDisk(conn);
		// The schema resource is loaded through GWDatabase's class, and the whole file is sent in
		// one execute call.
		try (InputStream in = GWDatabase.class.getResourceAsStream("/gw-schema.sql")) {
			sql(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(DN);
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the listener take any free port, and writeSite reads the real port with
		// getListenPort once listening has started.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		// A null schema turns off schema checking, so entries are added without being validated
		// against object class definitions.
		config.setSchema(null);
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: " + DN, "objectClass: domain", "dc: example");
		ldap.add("dn: ou=users," + DN, "objectClass: organizationalUnit", "ou: users");
		ldap.add("dn: ou=groups," + DN, "objectClass: organizationalUnit", "ou: groups");
		// Each user's uid matches the local part of a portal username, and each user gets a
		// password built from the uid. dave exists only in the directory and has no portal user
		// row.
		for (String uid : new String[] { "alice", "bob", "dave" }) {
			ldap.add("dn: uid=" + uid + ",ou=users," + DN, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid,
					"sn: " + uid, "userPassword: pw-" + uid);
		}
		// staff holds only alice and sales holds only dave, so bob is in no directory group. The
		// tests rely on this to tell group ownership apart from group membership.
		ldap.add("dn: cn=staff,ou=groups," + DN, "objectClass: groupOfNames", "cn: staff", "member: uid=alice,ou=users," + DN);
		ldap.add("dn: cn=sales,ou=groups," + DN, "objectClass: groupOfNames", "cn: sales", "member: uid=dave,ou=users," + DN);
		ldap.startListening();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		if (ldap != null) {
			ldap.shutDown(true);
		}
		TestHome.stopPostgres();
	}

	static void sql(String... statements) throws Exception {
		ConfigStoreConnection conn = ConfigStoreFactory.getConfigStoreConnection();
		// Connects as the portal user with no password, as the written connection does. Statements
		// run in the order given, and the first failure stops the rest.
		try (Connection c = DriverManager.getConnection(conn.getString(ConfigStoreConnection.URL), "portal", null);
				Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** The site's user and group stores on the LDAP server; extra group store properties as "key": "value" pairs. */
	static void writeSite(String extraGroupStoreProperties) throws Exception {
		// The URL uses the directory's actual listen port, so this method must run after
		// startServers.
		JSONObject store = new JSONObject().put(LdapIdentityStore.URL, "ldap://localhost:" + ldap.getListenPort())
				.put(LdapIdentityStore.BIND_DN, "cn=admin").put(LdapIdentityStore.BIND_PASSWORD, "secret")
				.put(LdapIdentityStore.USER_BASE_DN, "ou=users," + DN).put(LdapIdentityStore.GROUP_BASE_DN, "ou=groups," + DN);
		// The group store starts as a copy made by round-tripping the store through JSON text, so
		// properties added to it below never reach the user store's object.
		JSONObject groupStore = new JSONObject(store.toString());
		if (extraGroupStoreProperties != null) {
			JSONObject extra = new JSONObject(extraGroupStoreProperties);
			// An extra property replaces a base property of the same name.
			for (String key : extra.keySet()) {
				groupStore.put(key, extra.get(key));
			}
		}
		JSONObject security = new JSONObject().put("properties", new JSONObject())
				.put("userStore", new JSONObject().put("type", "LDAP").put("properties", store))
				.put("groupStore", new JSONObject().put("type", "LDAP").put("properties", groupStore));
		// Overwrites site.json each time, so setUp's call discards whatever an earlier test wrote.
		TestHome.write(new ConfigManager().getContentDir() + "/site.json",
				new JSONObject().put("securityConfig", security).toString());
	}

	@Before
	public void setUp() throws Exception {
		// Resets the site to plain LDAP user and group stores before every test.
		writeSite(null);
		// Rows are deleted members first, then refilled. alice and bob are directory users of one
		// account, and admin has no provider. g1 (Staff) and g2 (Sales) map to the directory
		// groups staff and sales, g3 has another provider and no matching directory group, and g4
		// is local. bob owns g2, and alice starts in g3 only.
		sql("DELETE FROM gw_group_members", "DELETE FROM gw_groups", "DELETE FROM gw_users",
				"INSERT INTO gw_users (username, idp_username, provider, account_id) VALUES"
						+ " ('alice@example.com', 'alice@example.com', 'enterprise', '0123456789ABCDEF'),"
						+ " ('bob@example.com', 'bob@example.com', 'enterprise', '0123456789ABCDEF'),"
						+ " ('admin', null, null, '0123456789ABCDEF')",
				// the provider of the directory's groups is a hidden string
				"INSERT INTO gw_groups (group_id, title, owner, provider, provider_group_name) VALUES"
						+ " ('g1', 'Staff', 'admin', '', 'staff'), ('g2', 'Sales', 'bob@example.com', '', 'sales'),"
						+ " ('g3', 'Old', 'admin', 'enterprise', 'old'), ('g4', 'Local', 'admin', null, null)",
				"INSERT INTO gw_group_members (group_id, username) VALUES ('g3', 'alice@example.com')");
		// as the web start joins it, with a relation search that notes the groups handed to it
		database = new GWDatabase();
		// The database and the relation search are both set before init runs.
		provider = new GWIdentityStoreProviderImpl();
		provider.setDatabase(database);
		// The subclass records a group only after the real reindex has finished, so a reindex that
		// fails is never recorded.
		provider.setRelationSearch(new GWRelationSearch(database) {
			@Override
			public void addGroup(String groupId) {
				super.addGroup(groupId);
				reindexed.add(groupId);
			}
		});
		provider.init();
	}

	/**
	 * getUserGroups returns ids in group id order, so the lists can be compared as given.
	 */
	private List<String> groupsOf(String username) {
		List<String> ids = new ArrayList<String>();
		for (GWGroup g : database.getUserGroups(username)) {
			ids.add(g.getGroupId());
		}
		return ids;
	}

	/**
	 * bob is in no directory group but owns Sales, so he counts as a member of it. alice is in the
	 * directory's staff group, so she counts for Staff. Neither reaches the other group.
	 */
	@Test
	public void isUserInGroupByOwnerOrDirectoryMembership() {
		GWGroup staff = database.getGroupByTitle("Staff");
		GWGroup sales = database.getGroupByTitle("Sales");
		assertTrue(provider.isUserInGroup(database.getUser("bob@example.com"), sales));
		assertTrue(provider.isUserInGroup(database.getUser("alice@example.com"), staff));
		assertFalse(provider.isUserInGroup(database.getUser("alice@example.com"), sales));
		assertFalse(provider.isUserInGroup(database.getUser("bob@example.com"), staff));
	}

	/**
	 * The first refresh adds alice to g1 and removes her from g3, and both changed groups are
	 * reindexed. After every membership row is deleted, an immediate second refresh leaves her
	 * with no groups and reindexes nothing, so a repeat refresh is skipped.
	 */
	@Test
	public void refreshUserMembershipOncePerHour() throws Exception {
		provider.refreshUserMembership(database.getUser("alice@example.com"));
		assertEquals(List.of("g1"), groupsOf("alice@example.com"));
		assertEquals(new TreeSet<String>(List.of("g1", "g3")), reindexed);

		reindexed.clear();
		sql("DELETE FROM gw_group_members");
		provider.refreshUserMembership(database.getUser("alice@example.com"));
		assertEquals(List.of(), groupsOf("alice@example.com"));
		assertTrue(reindexed.isEmpty());
	}

	/**
	 * Refreshing by name keeps alice in g3 and adds her to g1, and adds bob to g2, the group he
	 * owns. Only g1 and g2 are reindexed.
	 */
	@Test
	public void refreshUserMembershipByNames() {
		provider.refreshUserMembership(new String[] { "alice@example.com", "bob@example.com" });
		assertEquals(List.of("g1", "g3"), groupsOf("alice@example.com"));
		assertEquals(List.of("g2"), groupsOf("bob@example.com"));
		assertEquals(new TreeSet<String>(List.of("g1", "g2")), reindexed);
	}

	/**
	 * A batch that contains an unknown user, or a user with no provider, fails as a whole. alice
	 * stays in g3 only and nothing is reindexed, so the names are checked before anything changes.
	 */
	@Test
	public void refreshUserMembershipRefusesUnknownAndBuiltInUsers() {
		for (String name : new String[] { "nobody@example.com", "admin" }) {
			try {
				provider.refreshUserMembership(new String[] { "alice@example.com", name });
				fail(name + " was refreshed");
			} catch (RuntimeException expected) {
			}
		}
		assertEquals(List.of("g3"), groupsOf("alice@example.com"));
		assertTrue(reindexed.isEmpty());
	}

	/**
	 * alice is first put into g2 by hand. A missing title and g4, which has no provider, are each
	 * refused without any reindex. Refreshing Staff then adds alice to g1 and leaves her g2 row
	 * alone, since only that group is rebuilt, and only g1 is reindexed.
	 */
	@Test
	public void refreshGroupMembership() throws Exception {
		sql("INSERT INTO gw_group_members (group_id, username) VALUES ('g2', 'alice@example.com')");
		for (String title : new String[] { "Unknown", "Local" }) {
			try {
				provider.refreshGroupMembership(new String[] { title });
				fail(title + " was refreshed");
			} catch (RuntimeException expected) {
			}
		}
		assertTrue(reindexed.isEmpty());

		provider.refreshGroupMembership(new String[] { "Staff" });
		assertEquals(List.of("g1", "g2", "g3"), groupsOf("alice@example.com"));
		assertEquals(List.of(), groupsOf("bob@example.com"));
		assertEquals(new TreeSet<String>(List.of("g1")), reindexed);
	}

	@Test
	public void initSchedulesMembershipRefreshForLdapGroupStore() throws Exception {
		// without the refresh settings the start time is a hidden string (empty) that init can't read: it says why
		List<LogRecord> logged = new ArrayList<LogRecord>();
		// Captures every record the provider's logger publishes during the second init of setUp's
		// provider.
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				logged.add(r);
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger(GWIdentityStoreProviderImpl.class.getName()).addHandler(handler);
		try {
			provider.init();
		} finally {
			// The handler is removed in finally so it cannot leak into later tests.
			Logger.getLogger(GWIdentityStoreProviderImpl.class.getName()).removeHandler(handler);
		}
		// Without the refresh settings, init cannot parse them. It logs a severe record carrying
		// the NumberFormatException, stays unconfigured and schedules nothing.
		assertFalse(provider.configured);
		assertTrue(logged.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getThrown() instanceof NumberFormatException));
		assertEquals(0, scheduler(provider).getQueue().size());

		// the refresh settings' keys are hidden strings: one value serves as interval (hours) and start time (h, m)
		writeSite("{\"\": \"12\"}");
		// This new provider reads the site with the extra group store property.
		GWIdentityStoreProviderImpl configured = new GWIdentityStoreProviderImpl();
		configured.setDatabase(database);
		configured.setRelationSearch(new GWRelationSearch(database));
		// The scheduler is taken before init so that the finally block can shut it down even if
		// init throws.
		ScheduledThreadPoolExecutor executor = scheduler(configured);
		try {
			configured.init();
			assertTrue(configured.configured);
			assertTrue(configured.isGroupsProviderConfigured());
			// Exactly one refresh task is queued.
			assertEquals(1, executor.getQueue().size());

			// the task pages through the account whose id is a hidden string: the first user by name counts too,
			// and a user without provider is passed over
			sql("UPDATE gw_users SET account_id = '' WHERE provider IS NOT NULL",
					"INSERT INTO gw_users (username, account_id) VALUES ('zoe', '')");
			// The task is taken off the queue and run on the test thread, so its effect can be
			// checked without waiting for the schedule, and the executor cannot run it again.
			// Afterwards alice is in g1 and g3 and bob is in g2.
			Runnable task = executor.getQueue().peek();
			executor.remove(task);
			task.run();
			assertEquals(List.of("g1", "g3"), groupsOf("alice@example.com"));
			assertEquals(List.of("g2"), groupsOf("bob@example.com"));
		} finally {
			// shutdownNow stops the executor's thread and drops anything still queued.
			executor.shutdownNow();
		}
	}

	/**
	 * With the same site, no enterprise user store is built. User lookups return null and password
	 * validation returns false rather than throwing.
	 */
	@Test
	public void userLookupsWithoutStoreUrl() throws Exception {
		writeSite("{\"\": \"12\"}");
		GWIdentityStoreProviderImpl configured = new GWIdentityStoreProviderImpl();
		try {
			configured.init();
			// the user store's URL key is a hidden string: no enterprise user store is made
			assertFalse(configured.isEnterpriseUserStoreProviderConfigured());
			assertNull(configured.getUser("alice@example.com"));
			assertNull(configured.searchUser("alice"));
			assertFalse(configured.validateUser("alice@example.com", "pw-alice"));
		} finally {
			scheduler(configured).shutdownNow();
		}
	}

	// the provider's refresh scheduler
	private static ScheduledThreadPoolExecutor scheduler(GWIdentityStoreProviderImpl p) throws Exception {
		// Reads the provider's private scheduler field by reflection. The cast requires the field
		// to hold a ScheduledThreadPoolExecutor, which AsyncExecutor is.
		Field scheduler = GWIdentityStoreProviderImpl.class.getDeclaredField("scheduler");
		scheduler.setAccessible(true);
		return (ScheduledThreadPoolExecutor) scheduler.get(p);
	}
}
