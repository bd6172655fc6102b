/*
 * Builds a SOAP 1.1 envelope for a WS-BaseNotification Subscribe or Unsubscribe command and POSTs
 * it to the broker URL. The envelope's body names the consumer address and a Simple-dialect topic
 * expression. Both public methods only pass the command element name to the one private sender,
 * which also reads and reports the reply.
 */
package wsn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends WS-BaseNotification Subscribe and Unsubscribe commands to a WSN broker as SOAP 1.1 over
 * HTTP. Failures are only printed and the caller goes on.
 */
public class sendWsnCommand
{

    /**
     * 发送订阅命令
     */
    public void sendSubscribeCommand(String subscriberAddr, String brokeUrl, String topic)
    {
        send("Subscribe", subscriberAddr, brokeUrl, topic);
    }

    /**
     * 发送取消订阅命令; the broker finds the subscription by subscriber and topic.
     */
    public void sendCancleSubscribeCommand(String subscriberAddr, String brokeUrl, String topic)
    {
        send("Unsubscribe", subscriberAddr, brokeUrl, topic);
    }

    private void send(String command, String subscriberAddr, String brokeUrl, String topic)
    {
        // Only the two caller values are escaped, because the command name comes from the two
        // wrappers. A null subscriber or topic throws NullPointerException here, before the try,
        // so unlike an I/O error it reaches the caller.
        String[] values = { subscriberAddr, topic };
        for (int i = 0; i < values.length; i++)
        {
            // The & must be replaced first, or the &lt; made from < would become &amp;lt;. Quotes
            // are left alone, which is enough because both values go into element text and not
            // into attributes. For example, a&b<c becomes a&amp;b&lt;c.
            values[i] = values[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:b=\"http://docs.oasis-open.org/wsn/b-2\""
                + " xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Body><b:" + command + ">"
                + "<b:ConsumerReference><a:Address>" + values[0] + "</a:Address></b:ConsumerReference>"
                + "<b:Filter><b:TopicExpression"
                + " Dialect=\"http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple\">" + values[1]
                + "</b:TopicExpression></b:Filter></b:" + command + "></s:Body></s:Envelope>";
        try
        {
            // A malformed brokeUrl raises MalformedURLException, which is an IOException, so it is
            // printed by the catch below like a refused connection.
            HttpURLConnection http = (HttpURLConnection) new URL(brokeUrl).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            try (OutputStream out = http.getOutputStream())
            {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int status = http.getResponseCode();
            // getInputStream throws for a status of 400 or more, so the error stream is read
            // instead. The error stream may be null when the server sent no body, and the answer
            // is then empty.
            InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status / 100 != 2)
            {
                // Header field 0 is the status line, for example "HTTP/1.1 500 Internal Server
                // Error", and it is printed with the reply body.
                System.out.println(command + " refused: " + http.getHeaderField(0) + " " + answer);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

}
