/* Stand-in for the outside library's log codes: only the code the callers use. */
package com.esri.arcgis.discovery;

public enum CommonLogCode {
	NO_CODE
}
