/*
 * Wraps a servlet request to read its response format from the f parameter, which is looked up
 * through GWUtil.
 */
package com.esri.gw;

import com.esri.gw.util.GWUtil;

import javax.servlet.http.HttpServletRequest;

public class GWRequest {

	private static final String FORMAT_PARAM = "f";

	protected HttpServletRequest request;

	public GWRequest(HttpServletRequest request) {
		this.request = request;
	}

	// the format named by the f parameter; null when absent or unknown
	public GWFormat getFormat() {
		String value = GWUtil.getParamIgnoreCase(FORMAT_PARAM, request);
		if (GWUtil.isEmpty(value))
			return null;
		value = value.trim();
		// Surrounding spaces are trimmed and case is ignored, so " JSON " selects json.
		for (GWFormat format : GWFormat.values()) {
			if (format.name().equalsIgnoreCase(value))
				return format;
		}
		return null;
	}
}
