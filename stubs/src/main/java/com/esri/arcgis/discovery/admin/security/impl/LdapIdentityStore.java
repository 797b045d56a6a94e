/* Stand-in for the outside library's LDAP identity store: users and groups over JNDI LDAP. */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

public class LdapIdentityStore implements UserStore, RoleStore {
	public static final String URL = "ldapURL";
	public static final String BIND_DN = "bindDN";
	public static final String BIND_PASSWORD = "bindPassword";
	public static final String USER_BASE_DN = "userBaseDN";
	public static final String USERNAME_ATTRIBUTE = "usernameAttribute";
	public static final String USER_SEARCH_ATTRIBUTE = "userSearchAttribute";
	public static final String FULLNAME_ATTRIBUTE = "fullnameAttribute";
	public static final String EMAIL_ATTRIBUTE = "emailAttribute";
	public static final String GROUP_BASE_DN = "groupBaseDN";
	public static final String GROUP_NAME_ATTRIBUTE = "groupNameAttribute";
	public static final String MEMBER_ATTRIBUTE = "memberAttribute";

	private Map<String, String> props;

	public LdapIdentityStore() {
	}

	// nothing is encrypted here: a plain copy
	@Override
	public Map<String, String> decrypt(Map<String, String> props) {
		return new HashMap<String, String>(props);
	}

	@Override
	public void testConnection(Map<String, String> props) throws AGSSecurityException {
		try {
			connect(props.get(URL), props.get(BIND_DN), props.get(BIND_PASSWORD)).close();
		} catch (NamingException e) {
			throw new AGSSecurityException("cannot bind to " + props.get(URL) + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void initialize(Map<String, String> props) throws AGSSecurityException {
		this.props = new HashMap<String, String>(props);
	}

	@Override
	public User getUser(String username) throws AGSSecurityException {
		return findUser(prop(USERNAME_ATTRIBUTE, "uid"), username);
	}

	@Override
	public User searchUser(String searchFieldValue) throws AGSSecurityException {
		return findUser(prop(USER_SEARCH_ATTRIBUTE, "mail"), searchFieldValue);
	}

	@Override
	public boolean validateUser(String username, String password) throws AGSSecurityException {
		// an empty password would be an unauthenticated bind, which succeeds
		if (password == null || password.isEmpty())
			return false;
		SearchResult entry = searchOne(prop(USER_BASE_DN, ""), prop(USERNAME_ATTRIBUTE, "uid"), username, new String[0]);
		if (entry == null)
			return false;
		try {
			connect(props.get(URL), entry.getNameInNamespace(), password).close();
			return true;
		} catch (NamingException e) {
			return false;
		}
	}

	@Override
	public boolean isUserInRole(String username, String role) throws AGSSecurityException {
		SearchResult user = searchOne(prop(USER_BASE_DN, ""), prop(USERNAME_ATTRIBUTE, "uid"), username, new String[0]);
		if (user == null)
			return false;
		String memberAttr = prop(MEMBER_ATTRIBUTE, "member");
		SearchResult group = searchOne(prop(GROUP_BASE_DN, ""), prop(GROUP_NAME_ATTRIBUTE, "cn"), role, new String[] { memberAttr });
		if (group == null)
			return false;
		try {
			Attribute members = group.getAttributes().get(memberAttr);
			if (members == null)
				return false;
			NamingEnumeration<?> values = members.getAll();
			while (values.hasMore()) {
				if (sameDn(String.valueOf(values.next()), user.getNameInNamespace()))
					return true;
			}
			return false;
		} catch (NamingException e) {
			throw new AGSSecurityException("cannot read the members of " + role + ": " + e.getMessage(), e);
		}
	}

	private User findUser(String attribute, String value) throws AGSSecurityException {
		String usernameAttr = prop(USERNAME_ATTRIBUTE, "uid");
		String fullnameAttr = prop(FULLNAME_ATTRIBUTE, "cn");
		String emailAttr = prop(EMAIL_ATTRIBUTE, "mail");
		SearchResult entry = searchOne(prop(USER_BASE_DN, ""), attribute, value,
				new String[] { usernameAttr, fullnameAttr, emailAttr });
		if (entry == null)
			throw new AGSSecurityException("user not found: " + value);
		Attributes attrs = entry.getAttributes();
		try {
			return new User(first(attrs, usernameAttr), first(attrs, fullnameAttr), first(attrs, emailAttr));
		} catch (NamingException e) {
			throw new AGSSecurityException("cannot read user " + value + ": " + e.getMessage(), e);
		}
	}

	// first entry under base (subtree) whose attribute equals value, null when none
	private SearchResult searchOne(String base, String attribute, String value, String[] returning)
			throws AGSSecurityException {
		try {
			DirContext ctx = connect(props.get(URL), props.get(BIND_DN), props.get(BIND_PASSWORD));
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningAttributes(returning);
				// the value goes in as a filter argument: JNDI escapes it (RFC 4515)
				NamingEnumeration<SearchResult> results = ctx.search(base, "(" + attribute + "={0})",
						new Object[] { value }, controls);
				try {
					return results.hasMore() ? results.next() : null;
				} finally {
					results.close();
				}
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			throw new AGSSecurityException("LDAP search for " + attribute + "=" + value + " failed: " + e.getMessage(), e);
		}
	}

	private static DirContext connect(String url, String bindDn, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		if (bindDn != null && !bindDn.isEmpty()) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, bindDn);
			env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		}
		return new InitialDirContext(env);
	}

	private static String first(Attributes attrs, String name) throws NamingException {
		Attribute attr = attrs.get(name);
		return attr == null || attr.size() == 0 ? null : String.valueOf(attr.get());
	}

	// DNs compare without regard to case or spacing
	private static boolean sameDn(String a, String b) {
		try {
			return new LdapName(a).equals(new LdapName(b));
		} catch (InvalidNameException e) {
			return a.equalsIgnoreCase(b);
		}
	}

	private String prop(String key, String def) {
		String value = props.get(key);
		return value == null || value.isEmpty() ? def : value;
	}
}
