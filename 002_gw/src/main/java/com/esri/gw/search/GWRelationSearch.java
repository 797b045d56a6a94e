/*
 * Keeps, for each group id, the set of member usernames loaded from GWDatabase, and addGroup
 * replaces a group's whole set with a fresh read. Both the map and each set are concurrent, so
 * other threads can read them while a group is reloaded.
 */
package com.esri.gw.search;

import com.esri.gw.db.GWDatabase;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// in-memory index of group memberships: group id -> usernames
public class GWRelationSearch {

	protected GWDatabase database;
	protected Map<String, Set<String>> groupMembers = new ConcurrentHashMap<String, Set<String>>();

	public GWRelationSearch(GWDatabase database) {
		this.database = database;
	}

	// reindexes the group's members from the database
	public void addGroup(String groupId) {
		List<String> usernames = database.getGroupUsers(groupId);
		// The new set is filled before it is put in the map, so a reader never sees a half-filled
		// set for that group.
		Set<String> members = ConcurrentHashMap.newKeySet();
		members.addAll(usernames);
		groupMembers.put(groupId, members);
	}
}
