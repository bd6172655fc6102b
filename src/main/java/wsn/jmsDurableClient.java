package wsn;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

/**
 * A durable subscription keeps messages on the broker for its client ID and name while the client
 * is offline.
 */
public class jmsDurableClient implements MessageListener {
	private TopicConnection connection;
	private TopicSession session;
	sendWsnCommand swc = new sendWsnCommand();

	/**
	 * 连接ActiveMQ
	 * @throws Exception 
	 */
	public void conn(String amqUrl) throws Exception{
		
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(amqUrl);

		// Not started here. Delivery begins only when main calls start() after subscribing.
		connection = factory.createTopicConnection();
		
	}
	
	
	/**
	 * 开始持久订阅
	 */
	protected void startSubscribe(String topic,String subscriberAddr,String brokeUrl) throws Exception
	{

		try {
			// JMS allows the client ID to be set only before any other use of the connection, so
			// only the first call sets it.
			if (connection.getClientID() == null) {
				connection.setClientID(subscriberAddr);
			}
			
			session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic jmsTopic = new ActiveMQTopic(topic);

			// The client ID and this subscription name, the topic, together identify the durable
			// subscription on the broker.
			TopicSubscriber subscriber =
				  session.createDurableSubscriber(jmsTopic,topic);

			subscriber.setMessageListener(this);
		} catch (JMSException e) {
			e.printStackTrace();
		} 
		
	}
	

	
	public static void main(String[] args) throws Exception {
		jmsDurableClient jc = new jmsDurableClient();
	
		jc.conn("tcp://localhost:61616");
		jc.startSubscribe("gpltopic", "http://gpl3/pullpoint3/endp3", "http://203.0.113.10:8192/Broker/");

		jc.startSubscribe("gplaaa", "http://gpl3/pullpoint3/endp3", "http://203.0.113.10:8192/Broker/");
		
		jc.connection.start();

		
	}

	@Override
	public void onMessage(Message m) {
		try {
			System.out.println(((TextMessage) m).getText());
		} catch (JMSException e) {
			e.printStackTrace();
		} 
		
	}

}
