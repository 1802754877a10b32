package de.seldelia.wwt.container;

import de.seldelia.ai.AssignmentAdapterMessageBean;
import de.seldelia.ai.AssignmentConfiguration;
import de.seldelia.wwt.logic.ejb.assignment.AssignmentSessionStandIn;
import de.seldelia.wwt.logic.ejb.interfaces.assignment.AssignmentSessionLocal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

/**
 * Stand-in for the application server's part, for runs on this machine: an embedded ActiveMQ broker
 * (not persistent), the JNP naming server on localhost:1099 holding the broker's connection factory as
 * "java:/ConnectionFactory" and the request queue, and the message bean deployed as the container would.
 * Its main also plays the outside system: each line of standard input goes to the request queue as a
 * text message, and each reply on the configured response queue is printed to standard output.
 */
public class ApplicationServerStandIn {

	public static final String BROKER_URL = "tcp://localhost:61616";
	public static final String REQUEST_QUEUE = "queue/AssignmentRequestQueue";

	private BrokerService broker;
	private NamingBeanImpl naming;
	private Main namingServer;
	private Connection containerConnection;

	/**
	 * Starts broker and naming, binds the connection factory and the request queue and deploys the bean.
	 * @param assignmentSession		the session that is injected into the bean's @EJB field
	 */
	public void start(AssignmentSessionLocal assignmentSession) throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.jnp.interfaces");
		System.setProperty("java.rmi.server.hostname", "localhost");
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(BROKER_URL);
		broker.start();
		naming = new NamingBeanImpl();
		naming.start();
		namingServer = new Main();
		namingServer.setNamingInfo(naming);
		namingServer.setBindAddress("localhost");
		namingServer.setRmiBindAddress("localhost");
		namingServer.setPort(1099);
		namingServer.start();
		InitialContext ctx = new InitialContext();
		ctx.bind("java:/ConnectionFactory", new ActiveMQConnectionFactory(BROKER_URL));
		ctx.createSubcontext("queue");
		ctx.bind(REQUEST_QUEUE, new ActiveMQQueue(REQUEST_QUEUE));
		deploy(ctx, new AssignmentAdapterMessageBean(), assignmentSession);
	}

	/**
	 * Injects the session into the bean and delivers to it, on one session, the messages of the
	 * destination that its activationConfig names.
	 */
	private void deploy(Context ctx, AssignmentAdapterMessageBean bean, AssignmentSessionLocal assignmentSession) throws Exception {
		for (Field field : bean.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(EJB.class)) {
				field.setAccessible(true);
				field.set(bean, assignmentSession);
			}
		}
		String destination = null;
		for (ActivationConfigProperty property : bean.getClass().getAnnotation(MessageDriven.class).activationConfig()) {
			if (property.propertyName().equals("destination")) {
				destination = property.propertyValue();
			}
		}
		containerConnection = ((ConnectionFactory) ctx.lookup("java:/ConnectionFactory")).createConnection();
		Session session = containerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer((Queue) ctx.lookup(destination)).setMessageListener(bean);
		containerConnection.start();
	}

	public void stop() throws Exception {
		containerConnection.close();
		namingServer.stop();
		naming.stop();
		broker.stop();
		broker.waitUntilStopped();
	}

	public static void main(String[] args) throws Exception {
		ApplicationServerStandIn server = new ApplicationServerStandIn();
		server.start(new AssignmentSessionStandIn());
		Connection connection = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
		Session replies = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		String responseQueue = AssignmentConfiguration.getInstance().getString("response.queueName");
		replies.createConsumer(replies.createQueue(responseQueue)).setMessageListener(reply -> {
			try {
				System.out.println(((TextMessage) reply).getText());
			} catch (JMSException e) {
				e.printStackTrace();
			}
		});
		connection.start();
		Session requests = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = requests.createProducer(requests.createQueue(REQUEST_QUEUE));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			producer.send(requests.createTextMessage(line));
		}
		Thread.sleep(5000);
		connection.close();
		server.stop();
		// the bean's MessageSender is never closed and would retry its lost connection for minutes
		System.exit(0);
	}
}
