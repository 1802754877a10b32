/*
 * Runs MessageSender against the broker and naming server of ApplicationServerStandIn and observes
 * what it sends through a consumer on the configured response queue. The server runs once for the
 * class, while connect and disconnect give each test its own client connection. Before a sender is
 * built, the response queue's name is unbound or bound to a dead link, which steers its
 * constructor into creating the queue or into retrying. The reconnect test replaces the server's
 * broker with restartedBroker, and stop shuts that one down after the server.
 */
package de.seldelia.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldelia.wwt.container.ApplicationServerStandIn;
import de.seldelia.wwt.logic.ejb.assignment.AssignmentSessionStandIn;

import javax.ejb.EJBException;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * MessageSender's constructor retries endlessly, so each test has a timeout. The tests run by name, so
 * that the broker restart comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageSenderTest {

	private static final ApplicationServerStandIn server = new ApplicationServerStandIn();
	/**
	 * This one name is both the JNDI name that is unbound or bound and the queue that replies are
	 * read from.
	 */
	private static final String queueName = AssignmentConfiguration.getInstance().getString("response.queueName");
	/** the broker that replaces the stand-in's one in the reconnect test */
	private static BrokerService restartedBroker;
	private Connection connection;
	private Session session;
	private MessageConsumer replies;

	@BeforeClass
	public static void start() throws Exception {
		server.start(new AssignmentSessionStandIn());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		if (restartedBroker != null) {
			restartedBroker.stop();
			restartedBroker.waitUntilStopped();
		}
	}

	@Before
	public void connect() throws JMSException {
		connection = new ActiveMQConnectionFactory(ApplicationServerStandIn.BROKER_URL).createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		replies = session.createConsumer(session.createQueue(queueName));
	}

	@After
	public void disconnect() throws JMSException {
		connection.close();
	}

	private String receive(long millis) throws JMSException {
		TextMessage reply = (TextMessage) replies.receive(millis);
		return reply == null ? null : reply.getText();
	}

	/**
	 * Ignoring NamingException lets a test start from an unbound name whether or not an earlier
	 * test bound it.
	 */
	private static void unbindTheResponseQueue(InitialContext ctx) {
		try {
			ctx.unbind(queueName);
		} catch (NamingException notBound) {
		}
	}

	@Test(timeout = 60000)
	public void aFailedAttemptLeavesNoConnectionOpen() throws Exception {
		InitialContext ctx = new InitialContext();
		unbindTheResponseQueue(ctx);
		// bound, but leading nowhere: the lookup fails, and so does binding the created queue
		ctx.bind(queueName, new LinkRef("nowhere"));
		// This is the broker embedded in this JVM by the server, whose client count shows the
		// connections left open.
		BrokerService broker = BrokerRegistry.getInstance().findFirst();
		int connections = broker.getRegionBroker().getClients().length;
		// The constructor runs on its own thread because it keeps retrying while the name points
		// nowhere; the 7 s sleep lets several attempts fail.
		Thread retrying = new Thread(MessageSender::new);
		retrying.start();
		Thread.sleep(7000);
		// Once the name is free, the next attempt can create and bind the queue, so the
		// constructor returns and join ends.
		ctx.unbind(queueName);
		retrying.join();
		// The count before already includes this test's own connection, so exactly one more client
		// means only the successful sender's connection stayed open.
		assertEquals(connections + 1, broker.getRegionBroker().getClients().length);
	}

	@Test(timeout = 60000)
	public void createsAndBindsTheResponseQueueThenFindsItByLookup() throws Exception {
		InitialContext ctx = new InitialContext();
		unbindTheResponseQueue(ctx);
		// The name was unbound just before, so this sender creates the queue and binds it.
		new MessageSender();
		assertTrue(ctx.lookup(queueName) instanceof Queue);
		// binding the name a second time would fail and be retried forever
		MessageSender sender = new MessageSender();
		sender.sendMessage(session.createTextMessage("<direct/>"));
		assertEquals("<direct/>", receive(10000));
	}

	@Test(timeout = 60000)
	public void reconnectsWhenTheBrokerIsBack() throws Exception {
		// Built while the first broker runs; by name order the earlier tests have already bound
		// the queue.
		MessageSender sender = new MessageSender();
		BrokerService broker = BrokerRegistry.getInstance().findFirst();
		broker.stop();
		broker.waitUntilStopped();
		try {
			sender.sendText("<lost/>");
			fail("a reply that cannot be sent must not pass as sent");
		} catch (EJBException expected) {
		}
		// The new broker listens on the same URL, so the sender can reconnect there; it is not
		// persistent, so it starts with empty queues.
		restartedBroker = new BrokerService();
		restartedBroker.setPersistent(false);
		restartedBroker.setUseJmx(false);
		restartedBroker.addConnector(ApplicationServerStandIn.BROKER_URL);
		restartedBroker.start();
		// The client connection died with the old broker, so it is reopened against the new one.
		disconnect();
		connect();
		String reply = null;
		// Each round sends again and waits 1 s, ignoring failures until the sender reconnects; the
		// 60 s test timeout bounds the loop.
		while (reply == null) {
			try {
				sender.sendText("<again/>");
			} catch (EJBException notYetReconnected) {
			}
			reply = receive(1000);
		}
		assertEquals("<again/>", reply);
	}

	@Test(timeout = 60000)
	public void defaultQueueNameWhenNoneIsConfigured() throws Exception {
		// the test settings alone configure neither the queue name nor clientIP
		Object sender = new TestSettingsOnly().loadClass(MessageSender.class.getName()).getConstructor().newInstance();
		sender.getClass().getMethod("sendText", String.class).invoke(sender, "<default/>");
		assertEquals("<default/>", receive(10000));
	}
}
