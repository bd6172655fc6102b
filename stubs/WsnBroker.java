// Stand-in for a WS-Notification broker's HTTP endpoint (http://HOST:8192/Broker/), which these
// machines lack. It keeps the subscriptions that Subscribe and Unsubscribe commands name and
// forwards no notifications: the clients take messages straight from ActiveMQ.
// Start: java stubs/WsnBroker.java [port]   (default 8192)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WsnBroker {
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String B2 = "http://docs.oasis-open.org/wsn/b-2";
    static final String WSA = "http://www.w3.org/2005/08/addressing";
    static final Set<String> subscriptions = new HashSet<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8192;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/Broker/", WsnBroker::handle);
        server.start();
        System.out.println("WSN broker stand-in on http://localhost:" + port + "/Broker/");
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] request = ex.getRequestBody().readAllBytes();
        String command = null, topic = null, subscriber = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Element env = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
            Node body = env.getElementsByTagNameNS(SOAP, "Body").item(0);
            Node cmd = body == null ? null : body.getFirstChild();
            while (cmd != null && cmd.getNodeType() != Node.ELEMENT_NODE) cmd = cmd.getNextSibling();
            if (cmd != null && B2.equals(cmd.getNamespaceURI())) {
                Element c = (Element) cmd;
                Node address = c.getElementsByTagNameNS(WSA, "Address").item(0);
                // This stub ignores the TopicExpression Dialect attribute. A WS-BaseNotification
                // broker rejects an unsupported dialect with a TopicExpressionDialectUnknownFault.
                Node expression = c.getElementsByTagNameNS(B2, "TopicExpression").item(0);
                if (address != null && expression != null) {
                    command = c.getLocalName();
                    subscriber = address.getTextContent().trim();
                    topic = expression.getTextContent().trim();
                }
            }
        } catch (Exception e) {
            // not an envelope: answered with a 400 Fault below
        }
        if (!"POST".equals(ex.getRequestMethod()) || command == null
                || !(command.equals("Subscribe") || command.equals("Unsubscribe"))) {
            System.out.println("refused: not a Subscribe or Unsubscribe command");
            answer(ex, 400, fault("Expected a Subscribe or Unsubscribe command"));
            return;
        }
        String key = subscriber + " " + topic;
        boolean done = true;
        synchronized (subscriptions) {
            if (command.equals("Subscribe")) subscriptions.add(key);
            else done = subscriptions.remove(key);
        }
        System.out.println(command + " topic=" + topic + " subscriber=" + subscriber + (done ? "" : " refused: no such subscription"));
        if (done) {
            // A WS-BaseNotification SubscribeResponse carries a SubscriptionReference. This stub
            // answers with an empty element instead.
            answer(ex, 200, "<b:" + command + "Response/>");
        } else {
            answer(ex, 500, fault("No subscription of " + subscriber + " to " + topic));
        }
    }

    static String fault(String text) {
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + text + "</faultstring></s:Fault>";
    }

    static void answer(HttpExchange ex, int status, String bodyXml) throws IOException {
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"" + SOAP
                + "\" xmlns:b=\"" + B2 + "\"><s:Body>" + bodyXml + "</s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
