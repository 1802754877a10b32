/*
 * Tests the message bean end to end through ApplicationServerStandIn. A request goes as a JMS
 * message to the request queue, the deployed bean hands its text to the session given at start,
 * and any reply is read from the configured response queue. That session records each text in
 * requests and answers "" for "empty answer"; for other texts it answers what
 * AssignmentSessionStandIn.parseXML gives, which is null for text that is not XML. Both tests
 * share the connection, session and consumer that start opens.
 */
package de.seldelia.ai;

import static org.junit.Assert.assertEquals;

import de.seldelia.wwt.container.ApplicationServerStandIn;
import de.seldelia.wwt.logic.ejb.assignment.AssignmentSessionStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AssignmentAdapterMessageBeanTest {

	/** the requests that reached the assignment session */
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static final ApplicationServerStandIn server = new ApplicationServerStandIn();
	private static Connection connection;
	private static Session session;
	private static MessageConsumer replies;

	@BeforeClass
	public static void start() throws Exception {
		AssignmentSessionStandIn standIn = new AssignmentSessionStandIn();
		server.start(xml -> {
			requests.add(xml);
			// "empty answer" covers the "" case, and "plain text" reaches parseXML and gives null,
			// so the second test covers both no-reply answers.
			return xml.equals("empty answer") ? "" : standIn.parseXML(xml);
		});
		connection = new ActiveMQConnectionFactory(ApplicationServerStandIn.BROKER_URL).createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The consumer exists before any test sends, so replies wait on the queue until nextReply
		// takes them.
		replies = session.createConsumer(session.createQueue(AssignmentConfiguration.getInstance().getString("response.queueName")));
	}

	@AfterClass
	public static void stop() throws Exception {
		connection.close();
		server.stop();
	}

	private static void request(Message message) throws JMSException {
		session.createProducer(session.createQueue(ApplicationServerStandIn.REQUEST_QUEUE)).send(message);
	}

	private static String nextReply() throws JMSException {
		// Waits up to 10 s; a missing reply returns null, so assertEquals fails instead of the
		// test hanging.
		TextMessage reply = (TextMessage) replies.receive(10000);
		return reply == null ? null : reply.getText();
	}

	@Test(timeout = 60000)
	public void anXmlRequestGetsItsReply() throws Exception {
		request(session.createTextMessage("<order id=\"1\"/>"));
		assertEquals("<reply request=\"order\"/>", nextReply());
	}

	@Test(timeout = 60000)
	public void noReplyForANullOrEmptyAnswerNorForANonTextMessage() throws Exception {
		int before = requests.size();
		request(session.createTextMessage("plain text"));
		request(session.createTextMessage("empty answer"));
		// A bytes message has no text, and the expected list below leaves it out, so it never
		// reaches the session.
		request(session.createBytesMessage());
		request(session.createTextMessage("<task/>"));
		// requests are handled in order, so the first reply is the one to the last request
		assertEquals("<reply request=\"task\"/>", nextReply());
		// Only entries from before onward are checked, because the other test may already have
		// added its request.
		assertEquals(Arrays.asList("plain text", "empty answer", "<task/>"), requests.subList(before, requests.size()));
	}
}
