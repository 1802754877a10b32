package de.seldelia.ai;

import de.seldelia.wwt.logic.ejb.interfaces.assignment.AssignmentSessionLocal;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class (MDB) is an adapter between the type of messages received from outside and 
 * the type which the server can handle. It passes received XML messages to the assignment session
 * and forwards the generated responses.
 */
@MessageDriven(
        name = "AssignmentAdapterMessageBean",
        activationConfig = {
                @ActivationConfigProperty(
                        propertyName = "destinationType",
                        propertyValue = "javax.jms.Queue"
                ),
                @ActivationConfigProperty(
                        propertyName = "destination",
                        propertyValue = "queue/AssignmentRequestQueue"
                ),
                @ActivationConfigProperty(
                        propertyName = "maxSession",
                        propertyValue = "1"
                )
        }
)
public class AssignmentAdapterMessageBean implements MessageListener {

	private static final Log log = LogFactory.getLog(AssignmentAdapterMessageBean.class);

	private AssignmentConfiguration config = AssignmentConfiguration.getInstance();

	@EJB
	private AssignmentSessionLocal assignmentSession;

	private MessageSender sender;

	/**
	 * Default Constructor
	 */
	public AssignmentAdapterMessageBean() {
	}

	/**
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	@Override
	public void onMessage(Message msg) {
		log.debug("onMessage()");
		if (msg instanceof TextMessage) {
			TextMessage txtMsg = (TextMessage) msg;
			try {
				String text = txtMsg.getText();
				log.debug("received message: " + text);
				sendMessageToServer(text);
			} catch (JMSException e) {
				// A JMSException while reading the text is only logged and not rethrown, so no
				// reply is sent.
				log.error("onMessage runs into", e);
			}
		} else {
			// Non-text messages are only logged; they are never passed to the assignment session.
			log.warn("received message is not a text message");
		}
		log.debug("onMessage() finished");
	}

	/**
	 * Sends a message (in text format) to the server.
	 * @param text		the message text
	 */
	private void sendMessageToServer(String text) {
		String response = assignmentSession.parseXML(text);
		// A null or empty result from parseXML means no reply is sent for this request.
		if (response != null && response.length() > 0) {
			sendMessageToClient(response);
		}
	}

	/**
	 * Sends a text message to the client.
	 * @param text		the message text
	 */
	private void sendMessageToClient(String text) {
		// The sender is created on the first non-empty response, not at deploy time. Its
		// constructor retries every 5 seconds until the response queue is reachable, so this call
		// can block the listener indefinitely.
		if (sender == null) {
			sender = new MessageSender();
		}
		sender.sendText(text);
	}
}
