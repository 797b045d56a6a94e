/*
 * Static helpers: find a request parameter whatever its name's case, test a string for blankness,
 * and build a success reply as JSON.
 */
package com.esri.gw.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GWUtil {

	// value of the first parameter whose name matches ignoring case, else null
	public static String getParamIgnoreCase(String name, HttpServletRequest request) {
		if (name == null || request == null)
			return null;
		// Every parameter name is scanned, so F and f both find the f parameter. When names differ
		// only in case, the first in enumeration order wins.
		Enumeration<String> names = request.getParameterNames();
		while (names != null && names.hasMoreElements()) {
			String paramName = names.nextElement();
			if (name.equalsIgnoreCase(paramName))
				return request.getParameter(paramName);
		}
		return null;
	}

	// null or blank
	public static boolean isEmpty(String value) {
		// A string of only whitespace, such as "  ", counts as empty.
		return value == null || value.trim().length() == 0;
	}

	// {"success": success} plus the message when there is one
	public static JSONObject successJson(boolean success, String message) {
		JSONObject json = new JSONObject();
		json.put("success", success);
		// A null message leaves the key out altogether rather than writing JSON null.
		if (message != null)
			json.put("message", message);
		return json;
	}
}
