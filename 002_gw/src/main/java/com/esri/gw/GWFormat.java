/*
 * json is the only value, so GWRequest.getFormat returns either json or null.
 */
package com.esri.gw;

// response formats of a request (parameter f)
public enum GWFormat {
	json
}
