/*
 * The role names a stored user row can map to; GWDatabase.toRole matches them ignoring case.
 */
package com.esri.gw.data;

public enum GWUserRole {
	account_user
}
