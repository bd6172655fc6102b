/*
 * Client that pairs broker-side subscribe and cancel commands, sent through sendWsnCommand, with
 * an ActiveMQ connection used for receiving and publishing. conn must be called first, because
 * subscribing and publishing both use the connection it stores. Incoming text messages are handed
 * to a processMessage implementation whose class name is set by setImplClass and which findClass
 * creates anew for each message. Cancelling and synchronising also announce themselves on a UDP
 * multicast group through the two broadcast thread classes.
 */
package wsn;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

public class jmsClient implements MessageListener
{
    private Connection connection;
    /**
     * Holds only the session from the latest startSubscribe or startSubscribe2 call; earlier
     * sessions stay open along with their consumers.
     */
    private Session session;
    private Session pubSession;
    sendWsnCommand swc = new sendWsnCommand();
    /**
     * Fully qualified name of the processMessage class. It must be set before messages arrive;
     * otherwise the lookup in onMessage fails and the error is only printed.
     */
    public String messageProcessClassName;

    public void setImplClass(String implClass)
    {
        messageProcessClassName = implClass;
    }

    /**
     * 连接ActiveMQ
     * 
     */
    public void conn(String amqUrl) throws Exception
    {

        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(amqUrl);
        connection = factory.createConnection();
        // Because the connection is already started, consumers registered later receive messages
        // as soon as their listener is set.
        connection.start();

    }

    /**
     * 发送订阅命令并开始订阅
     */
    public void startSubscribe(String topic, String subscriberAddr, String brokeUrl) throws Exception
    {

        try
        {
            // The broker command goes out first. A JMSException after it is printed and the
            // command undone.
            swc.sendSubscribeCommand(subscriberAddr, brokeUrl, topic);
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic jmsTopic = new ActiveMQTopic(topic);
            MessageConsumer consumer = session.createConsumer(jmsTopic);
            consumer.setMessageListener(this);
        }
        catch (JMSException e)
        {
            e.printStackTrace();
            swc.sendCancleSubscribeCommand(subscriberAddr, brokeUrl, topic);
        }

    }

    /**
     * 发布到特定的topic
     * 
     * @throws JMSException
     * @throws UnknownHostException
     */
    public void pubMessage(String topic, String messageContent, String url) throws JMSException, UnknownHostException
    {

        // Each call opens a new session and producer, and closes them after the send.
        pubSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic jmsTopic = new ActiveMQTopic(topic);
        MessageProducer producer = pubSession.createProducer(jmsTopic);
        TextMessage message = pubSession.createTextMessage();
        message.setText(messageContent);
        InetAddress addr = InetAddress.getLocalHost();
        String sendIp = addr.getHostAddress();// 本机ip
        // Consumers can read the sender's local IP and the topic from these two string properties.
        message.setStringProperty("senderIp", sendIp); // 消息的发送者ip
        message.setStringProperty("sendTopic", topic);
        producer.send(message);
        pubSession.close();

    }

    public void sychronSub()
    {
        // 广播订阅
        groupBroadcastThread mybc2 = new groupBroadcastThread();
        // Only sends the fixed synchronisation datagram in the background; no JMS work is done
        // here.
        mybc2.start();

    }

    /**
     * 发送订阅命令并开始订阅
     */
    public void startSubscribe2(String topic, String subscriberAddr, String brokeUrl) throws Exception
    {

        try
        {
            swc.sendSubscribeCommand(subscriberAddr, brokeUrl, topic);
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic jmsTopic = new ActiveMQTopic(topic);
            MessageConsumer consumer = session.createConsumer(jmsTopic);
            consumer.setMessageListener(this);
        }
        catch (JMSException e)
        {
            e.printStackTrace();
            swc.sendCancleSubscribeCommand(subscriberAddr, brokeUrl, topic);
        }

    }

    /**
     * 取消订阅
     * 
     * @throws JMSException
     */
    public void cancelSubscribe(String brokeUrl, String subscriberAddr, String topic) throws JMSException
    {

        // The broker command is sent before the multicast notice, and the local consumer for the
        // topic is not closed here.
        swc.sendCancleSubscribeCommand(subscriberAddr, brokeUrl, topic);

        // 广播发送取消订阅通知
        groupbroad_canclesub mybc = new groupbroad_canclesub();
        mybc.setCancleTopic(topic);// 取消订阅主题
        mybc.setCancleBroke(brokeUrl);// 取消订阅主题所在的地址
        mybc.start();

    }

    public static void main(String[] args) throws Exception
    {
        jmsClient jc = new jmsClient();
        String host = System.getProperty("wsn.host", "203.0.113.10");

        jc.setImplClass("wsn.processImpl");
        jc.conn("tcp://" + host + ":61616");
        // Both subscriptions share one subscriber address and broker URL, and the second call
        // replaces the session field.
        jc.startSubscribe("gplch4", "http://gpl3/pullpoint3/endp3", "http://" + host + ":8192/Broker/");
        jc.startSubscribe("gplch3", "http://gpl3/pullpoint3/endp3", "http://" + host + ":8192/Broker/");

    }

    @Override
    public void onMessage(Message m)
    {
        try 
        {
            // The getBytes call with GBK is what can raise UnsupportedEncodingException; the text
            // passed on is the one read again on the next line.
            String returnMessage = new String(((TextMessage) m).getText().getBytes("GBK"));

            returnMessage = ((TextMessage) m).getText();
            processMessage processor;
            try 
            {
                // A new handler is created for every message. A null or unknown class name throws
                // inside this try and is only printed, so that message is dropped.
                processor = findClass.zhao(messageProcessClassName);
                processor.process(returnMessage);
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }

        }
        catch (UnsupportedEncodingException e1) 
        {
            e1.printStackTrace();
        }
        catch (JMSException e) {
            e.printStackTrace();
        }

    }

}
