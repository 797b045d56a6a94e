/*
 * Writes a JSON object as the UTF-8 application/json body of a servlet response.
 */
package com.esri.gw.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class JSONUtil {

	// writes the json as the response body
	public static void jsonObjectResponse(JSONObject json, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("application/json");
		// The encoding must be set before getWriter, because the servlet API fixes the writer's
		// charset once the writer has been obtained.
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.write(json.toString());
		// The writer is flushed but not closed, so the container still manages the response
		// stream.
		out.flush();
	}
}
