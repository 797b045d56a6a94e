/*
 * Loads a whole file as UTF-8 text in the constructor, lets chained replace calls substitute
 * tokens in memory, and rewrites the same file only when write is called; without that call the
 * edits are lost.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Fills the tokens of a template file in place.
 */
public class TemplateEditor {

	private final File file;
	private String content;

	public TemplateEditor(String path) throws IOException {
		file = new File(path);
		content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	// replaces every occurrence of token (a null value is written as "")
	public TemplateEditor replace(String token, String value) {
		content = content.replace(token, value == null ? "" : value);
		return this;
	}

	public void write() throws IOException {
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
