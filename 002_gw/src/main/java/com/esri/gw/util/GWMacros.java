/*
 * Guards request handling by throwing GWException for any format outside an allowed list.
 */
package com.esri.gw.util;

import com.esri.gw.GWException;
import com.esri.gw.GWFormat;

public class GWMacros {

	// throws when the format is not one of the allowed ones (null included)
	public static void throwInvalidFormatHE(GWFormat format, GWFormat[] allowed) {
		// A null format is always rejected. A null or empty allowed array rejects every format,
		// and each value is matched by reference.
		if (format != null && allowed != null) {
			for (GWFormat f : allowed) {
				if (f == format)
					return;
			}
		}
		throw new GWException("Invalid or missing format: " + format);
	}
}
