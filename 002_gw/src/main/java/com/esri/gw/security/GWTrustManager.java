/*
 * The contract for a component that loads its trusted machines each time init is called.
 */
package com.esri.gw.security;

public interface GWTrustManager {

	// (re)reads the trusted machines
	void init();
}
