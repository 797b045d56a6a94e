/*
 * Carries one row of gw_groups as GWDatabase fills it, with fields set by column position in
 * GROUP_COLUMNS order. No field is checked, so any of them may be null, as provider and
 * providerGroupName are for a group stored without them.
 */
package com.esri.gw.data;

// a portal group
public class GWGroup {

	private String groupId;
	private String title;
	private String owner;
	private String provider;
	/**
	 * In the tests this names the directory group that a portal group mirrors, for example staff
	 * for the Staff group.
	 */
	private String providerGroupName;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getProviderGroupName() {
		return providerGroupName;
	}

	public void setProviderGroupName(String providerGroupName) {
		this.providerGroupName = providerGroupName;
	}
}
