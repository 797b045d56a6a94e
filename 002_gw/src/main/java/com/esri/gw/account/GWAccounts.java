/*
 * Holds a portal hostname that is set from outside; subclasses read the protected field directly.
 */
package com.esri.gw.account;

public class GWAccounts {

	protected String portalHostname;

	public void setPortalHostname(String portalHostname) {
		this.portalHostname = portalHostname;
	}
}
