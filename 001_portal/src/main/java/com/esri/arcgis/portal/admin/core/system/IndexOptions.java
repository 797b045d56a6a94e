/*
 * An enum with no constants, so null is the only IndexOptions value a caller can pass.
 */
package com.esri.arcgis.portal.admin.core.system;

/** Kinds of search reindexing. */
public enum IndexOptions {
	;
}
