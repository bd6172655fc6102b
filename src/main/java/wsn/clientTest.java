/*
 * Subscribes to an ActiveMQ topic and prints the text of each message it receives. conn builds the
 * connection, registers this object as the subscriber's listener and starts delivery, after which
 * onMessage runs once per message.
 */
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

public class clientTest implements MessageListener {
    private TopicConnection connection;

    public clientTest() {

    }

    /**
     * 连接ActiveMQ
     *
     * @throws Exception
     */
    public void conn(String brokeUrl, String topicName) throws Exception {
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
                brokeUrl);
        Topic topic = new ActiveMQTopic(topicName);
        try {
            TopicConnection connection = connectionFactory.createTopicConnection();
            connection.createSession(false,
                    Session.AUTO_ACKNOWLEDGE);
            TopicSession subSession = connection
                    .createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The true flag is noLocal, so messages published over this same connection are not
            // delivered to this subscriber.
            TopicSubscriber subscriber = subSession.createSubscriber(topic,
                    null, true);
            subscriber.setMessageListener(this);
            // The field is set only after the listener is registered; if a JMSException is thrown
            // earlier, the field keeps its previous value and the error is only printed.
            this.connection = connection;
            connection.start();

        } catch (JMSException e1) {
            e1.printStackTrace();
        }

    }

    public static void main(String[] args) throws Exception {
        clientTest ct = new clientTest();
        ct.conn("tcp://localhost:61616", "gpl");

    }

    public void onMessage(Message message) {
        try {
            TextMessage textMessage = (TextMessage) message;
            String text = textMessage.getText();
            System.out.println(text);

        } catch (JMSException jmse) {
            jmse.printStackTrace();
        }

    }

}
