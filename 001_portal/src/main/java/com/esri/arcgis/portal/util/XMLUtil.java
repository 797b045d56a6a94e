/*
 * Parses, queries and saves DOM documents with default JAXP factories, making a new factory on
 * every call so that no parser or XPath state is shared between calls. A missing file reads as
 * null and a malformed XPath expression gives a null result, while parse and write failures
 * propagate as exceptions.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * XML document helpers.
 */
public class XMLUtil {

	private static DocumentBuilder newBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document openXMLDocument(InputStream in) throws Exception {
		return newBuilder().parse(in);
	}

	// null when the file is missing
	public static Document openXMLDocument(String path) throws Exception {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		return newBuilder().parse(file);
	}

	// result of the XPath query on item, null when the query fails
	public static Object runXPathQuery(String expr, Object item, QName returnType) {
		try {
			// returnType is an XPathConstants QName such as NODESET or STRING, and it decides the
			// class of the returned object.
			return XPathFactory.newInstance().newXPath().evaluate(expr, item, returnType);
		} catch (XPathExpressionException e) {
			return null;
		}
	}

	public static void writeXMLDocument(Document doc, String path) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// Overwrites the file at path with the whole document, declared as UTF-8.
		transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}
}
