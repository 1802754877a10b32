package de.seldelia.wwt.logic.ejb.assignment;

import de.seldelia.wwt.logic.ejb.interfaces.assignment.AssignmentSessionLocal;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the server's assignment logic: it parses the request as XML and answers a reply that
 * names the request's root element; text that is not XML gives null, so that no reply is sent.
 */
public class AssignmentSessionStandIn implements AssignmentSessionLocal {

	@Override
	public String parseXML(String xml) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			String root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement().getTagName();
			return "<reply request=\"" + root + "\"/>";
		} catch (ParserConfigurationException | SAXException | IOException e) {
			return null;
		}
	}
}
