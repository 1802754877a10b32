package de.seldelia.wwt.logic.ejb.interfaces.assignment;

/**
 * Stand-in for the server's local interface of its assignment session.
 */
public interface AssignmentSessionLocal {

	/**
	 * @param xml	the request (XML)
	 * @return		the response (XML), or null or "" if there is nothing to answer
	 */
	String parseXML(String xml);
}
