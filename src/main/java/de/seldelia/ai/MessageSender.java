package de.seldelia.ai;

import java.util.Properties;

import javax.ejb.EJBException;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class sends Messages (usually XML) to a queue so other systems can process them.
 */
public class MessageSender {

	private static final Log log = LogFactory.getLog(MessageSender.class);

	AssignmentConfiguration config = AssignmentConfiguration.getInstance();
	
	private InitialContext ctx;
	private QueueConnectionFactory queueConnectionFactory;
	private QueueConnection queueConnection;
	private QueueSession queueSession;
	private QueueSender queueSender;
	/**
	 * Name of the outgoing queue; replaced by the configured value on initialization
	 */
	public String queueName = "queue/AssignmentResponseQueue";

	/**
	 * Read once per instance and used as the naming provider URL on every initialization,
	 * including reconnects.
	 */
	private String clientIP = config.getString("clientIP");

	/**
	 * Default Constructor, retries until the queue is initialized
	 */
	public MessageSender() {
		// The constructor never gives up; it retries every 5 seconds and swallows interrupts.
		boolean successful = false;
		while (!successful) {
			successful = initializeQueue();
			if (!successful) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/**
	 * Initializes queue and queue sender
	 * @return true, if the initialization was successful
	 */
	private synchronized boolean initializeQueue() {
		// The queue name is re-read on every initialization; a configured value replaces the
		// field's initial value, which stays the default when none is configured.
		if (config.containsKey("response.queueName")) {
			queueName = config.getString("response.queueName");
		}
		Properties properties = new Properties();
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        properties.put(Context.URL_PKG_PREFIXES, "org.jnp.interfaces");
        properties.put(Context.PROVIDER_URL, clientIP);
        try {
            ctx = new InitialContext(properties);
        } catch (NamingException e) {
            e.printStackTrace();
            return false;
        }
        
        // Lookup the JMS Connection
        try {
            queueConnectionFactory = (QueueConnectionFactory) ctx.lookup("java:/ConnectionFactory");
            queueConnection = queueConnectionFactory.createQueueConnection();
            queueSession = queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
            
            Queue queue;
            try {
				queue = (Queue) ctx.lookup(queueName);
			} catch (NameNotFoundException ex) {
				log.debug("queue not found, create new");
				// If the name is not bound, the queue is created and bound under that name, so
				// later lookups find it.
				queue = queueSession.createQueue(queueName);
				ctx.bind(queueName, queue);
			}
            try {
				// If this step fails, the connection and the context are closed before returning
				// false, so the caller can retry from scratch.
				queueConnection.setExceptionListener(new ExceptionListenerImpl());
                queueSender = queueSession.createSender(queue);
            } catch (Exception e) {
                e.printStackTrace();
                closeAfterFailure();
                return false;
            }
        } catch (NamingException e1) {
            e1.printStackTrace();
            closeAfterFailure();
            return false;
        } catch (JMSException e1) {
            e1.printStackTrace();
            closeAfterFailure();
            return false;
        }
        return true;
	}

	/**
	 * Closes the connection and the naming context of a failed initialization, so a retry does not leak them
	 */
	private void closeAfterFailure() {
		try {
			if (queueConnection != null) {
				queueConnection.close();
			}
		} catch (JMSException ignored) {
		}
		try {
			ctx.close();
		} catch (NamingException ignored) {
		}
	}

	/**
	 * Sends one XML String
	 * @param txtMsg	the message to send
	 * @throws EJBException	if it cannot be sent, so the container does not take the request as done
	 */
	public synchronized void sendMessage(TextMessage txtMsg) {
		try {
			queueSender.send(txtMsg);
		} catch (JMSException e) {
			e.printStackTrace();
			throw new EJBException("cannot send the message", e);
		}
	}
	
	

	/**
	 * Sends a text message to the response queue
	 * @param text		the message text
	 * @throws EJBException	if it cannot be sent, so the container does not take the request as done
	 */
	public synchronized void sendText(String text) {
		try {
			log.info("send text message: " + text);
			TextMessage msg = queueSession.createTextMessage(text);
			queueSender.send(msg);
		} catch (JMSException e) {
			e.printStackTrace();
			throw new EJBException("cannot send the message", e);
		}
	}


	private class ExceptionListenerImpl implements ExceptionListener {

		 public static final int NUM_RETRIES = 50;
		
		/**
		 * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
		 */
		@Override
        public void onException(javax.jms.JMSException e) {
        	// At most 50 attempts with 5 seconds between failures, about four minutes of waiting
        	// before giving up.
        	for (int i = 0; i < NUM_RETRIES; ++i) {
        		// have to re-create connection/session/sender
        		log.warn("Connection has problems, trying to re-create it, attempt " + (i+1) + " ...");
				try {
					// The broken connection is closed first because initializeQueue replaces the
					// connection, session and sender fields.
					queueConnection.close();
				} catch (Exception ignored) {}
        		final boolean setupOK = initializeQueue();
        		if (setupOK) {
        			log.info("Connection re-established");
        			return;
        		} else {
        			log.error("Re-creating connection failed, retrying ...");
        			try {
						Thread.sleep(5000);
					} catch (InterruptedException ignored) {}
        		}
        	}
        	log.error("Cannot re-establish connection, giving up ...");
        }
		
	}
}
