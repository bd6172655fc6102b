/*
 * Integration tests for the wsn clients. A class-wide setup starts an in-memory ActiveMQ broker
 * and a local HTTP server that queues every POSTed body, and it sends stdout and stderr into one
 * buffer. Each test drives a client, publishes on its own topic, then checks the queue, the buffer
 * or a multicast datagram. All tests share this static state, so a test clears the queue before it
 * reads from it and matches text unique to its own topic rather than the whole buffer.
 */
package wsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * One test a job, against an embedded ActiveMQ broker and an HTTP endpoint that records what is
 * POSTed to it in place of the WSN broker.
 */
public class JobsTest {
    static BrokerService broker;
    static String amqUrl;
    static HttpServer wsn;
    static String wsnUrl;
    /**
     * The HTTP server's thread fills this queue and tests drain it with a timed poll, so it has to
     * be thread-safe.
     */
    static final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    /**
     * This buffer is never reset, so it gathers output from every test in the run.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the OS pick a free port. This connector is added first, and amqUrl is read
        // from index 0. The fixed localhost:61616 connector also makes the broker reachable there,
        // for clients started without amqUrl, as jmsDurableClient.main is.
        broker.addConnector("tcp://127.0.0.1:0");
        broker.addConnector("tcp://localhost:61616");
        broker.start();
        // The publishable string carries the port that was actually bound, not 0.
        amqUrl = broker.getTransportConnectors().get(0).getPublishableConnectString();
        wsn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wsn.createContext("/Broker/", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends a 200 with no body, so sendWsnCommand reads an empty answer and
            // prints nothing.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        wsn.start();
        wsnUrl = "http://127.0.0.1:" + wsn.getAddress().getPort() + "/Broker/";
        // Stderr goes into the same buffer, so stack traces printed by the clients can be matched.
        // That is how the bad-processor test sees ClassNotFoundException. Console output is lost
        // for the rest of the run.
        PrintStream both = new PrintStream(printed, true);
        System.setOut(both);
        System.setErr(both);
    }

    @AfterClass
    public static void stop() throws Exception {
        wsn.stop(0);
        broker.stop();
    }

    /**
     * Each call opens its own connection. Producing needs no start(), and close() also closes the
     * session and the producer.
     */
    static void publish(String topic, String... texts) throws Exception {
        Connection c = new ActiveMQConnectionFactory(amqUrl).createConnection();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer p = s.createProducer(new ActiveMQTopic(topic));
        for (String text : texts) {
            p.send(s.createTextMessage(text));
        }
        c.close();
    }

    static void awaitPrinted(String expected) throws InterruptedException {
        // The loop tries up to 100 times at 100 ms, so about 10 s, and the assertion then fails
        // with the whole buffer in its message.
        for (int i = 0; i < 100 && !printed.toString().contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue("printed: " + printed, printed.toString().contains(expected));
    }

    /** Joins 230.0.0.1:12345 on lo, runs the job and returns the payload it multicasts. */
    static String multicastOf(Runnable job) throws Exception {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Every interface must be loopback, so the datagram cannot reach a real network, and
            // the test fails in any other setup.
            assertTrue("multicast tests run only in the README's loopback-only namespace", ni.isLoopback());
        }
        // The socket binds port 12345 and joins the group before job.run, so a datagram sent at
        // once is not missed. The 10 s timeout makes receive throw instead of hanging.
        try (MulticastSocket member = new MulticastSocket(12345)) {
            member.joinGroup(new InetSocketAddress(InetAddress.getByName("230.0.0.1"), 0),
                    NetworkInterface.getByName("lo"));
            member.setSoTimeout(10000);
            job.run();
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            member.receive(packet);
            // The payload is decoded with the platform default charset. A payload longer than 1024
            // bytes would be cut short.
            return new String(packet.getData(), 0, packet.getLength());
        }
    }

    @Test
    public void clientTestPrintsEachTextOfItsTopic() throws Exception {
        new clientTest().conn(amqUrl, "t.client");
        publish("t.client", "first", "second");
        String n = System.lineSeparator();
        // Line separators on both sides match whole lines in order, so "first" must be printed
        // before "second".
        awaitPrinted(n + "first" + n + "second" + n);
    }

    @Test
    public void subscribeSendsCommandAndHandsTextsToProcessor() throws Exception {
        posted.clear();
        jmsClient jc = new jmsClient();
        jc.setImplClass("wsn.processImpl");
        jc.conn(amqUrl);
        jc.startSubscribe("t.sub", "http://gpl3/pullpoint3/endp3", wsnUrl);
        String body = posted.poll(5, TimeUnit.SECONDS);
        // "Subscribe>" alone would also match the Unsubscribe closing tag, so Unsubscribe must be
        // absent. The >value< checks require each value to be the whole element text.
        assertTrue(body, body.contains("Subscribe>") && !body.contains("Unsubscribe")
                && body.contains(">t.sub<") && body.contains(">http://gpl3/pullpoint3/endp3<"));
        publish("t.sub", "hello");
        awaitPrinted("new message------: hello");
    }

    @Test
    public void badProcessorIsPrintedAndLaterMessagesStillHandled() throws Exception {
        jmsClient jc = new jmsClient();
        jc.conn(amqUrl);
        jc.startSubscribe("t.bad", "http://gpl3/pullpoint3/endp3", wsnUrl);
        // The processor class is set after subscribing, and the errors then seen show it is looked
        // up for each message.
        jc.setImplClass("wsn.noSuchProcessor");
        publish("t.bad", "lost");
        awaitPrinted("ClassNotFoundException: wsn.noSuchProcessor");
        jc.setImplClass("java.lang.Object");
        publish("t.bad", "lost");
        // Object loads, but it is not of the processor type the client casts to.
        awaitPrinted("ClassCastException");
        jc.setImplClass("wsn.processImpl");
        publish("t.bad", "later");
        awaitPrinted("new message------: later");
    }

    @Test
    public void pubMessageSendsTextWithSenderAndTopicAndClosesItsSession() throws Exception {
        Connection c = new ActiveMQConnectionFactory(amqUrl).createConnection();
        c.start();
        MessageConsumer consumer = c.createSession(false, Session.AUTO_ACKNOWLEDGE)
                .createConsumer(new ActiveMQTopic("t.pub"));
        jmsClient jc = new jmsClient();
        jc.conn(amqUrl);
        jc.pubMessage("t.pub", "news", amqUrl);
        TextMessage m = (TextMessage) consumer.receive(5000);
        c.close();
        // A producer count of 0 on the topic shows that pubMessage closed what it opened.
        assertEquals("producers left open", 0, broker.getDestination(new ActiveMQTopic("t.pub"))
                .getDestinationStatistics().getProducers().getCount());
        assertEquals("news", m.getText());
        assertEquals("t.pub", m.getStringProperty("sendTopic"));
        // Only the presence of senderIp is checked, since its value depends on the host.
        assertNotNull(m.getStringProperty("senderIp"));
    }

    @Test
    public void cancelSubscribeSendsUnsubscribeAndMulticastsNotice() throws Exception {
        posted.clear();
        String notice = multicastOf(() -> {
            try {
                new jmsClient().cancelSubscribe(wsnUrl, "http://gpl3/pullpoint3/endp3", "gplch3");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("gpl_canclsubgplch3@" + wsnUrl, notice);
        String body = posted.poll(5, TimeUnit.SECONDS);
        assertTrue(body, body.contains("Unsubscribe>") && body.contains(">gplch3<")
                && body.contains(">http://gpl3/pullpoint3/endp3<"));
    }

    @Test
    public void sychronSubMulticastsSyncNotice() throws Exception {
        assertEquals("gpl_synchron", multicastOf(() -> new jmsClient().sychronSub()));
    }

    @Test
    public void durableClientGetsMessagesKeptWhileOfflineAndItsSecondTopic() throws Exception {
        String id = "http://gpl3/pullpoint3/endp3";
        Connection c = new ActiveMQConnectionFactory(amqUrl).createConnection();
        // Registering this client ID and subscription name, then closing, makes the broker keep
        // kept-1 and kept-2 until a client with the same identity reconnects. That only works if
        // jmsDurableClient uses the same values.
        c.setClientID(id);
        c.createSession(false, Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(new ActiveMQTopic("gpltopic"), "gpltopic");
        c.close();
        publish("gpltopic", "kept-1", "kept-2");
        // main has to return while its consumers keep listening, or the test would block here. The
        // publish to gplaaa then shows it also listens on a second topic.
        jmsDurableClient.main(new String[0]);
        String n = System.lineSeparator();
        awaitPrinted("kept-1" + n + "kept-2" + n);
        publish("gplaaa", "second topic");
        awaitPrinted("second topic" + n);
    }
}
