package wsn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class groupbroad_canclesub extends Thread {
    /**
     * Both fields default to empty strings, so running without the setters sends only the prefix
     * followed by @.
     */
    String cancelTopic = "";// 广播取消主题
    String cancelBroke = "";// 取消订阅主题所在地址

    public groupbroad_canclesub() {
    }

    public groupbroad_canclesub(String str) {
    }

    public void setCancleTopic(String strTopic) {
        this.cancelTopic = strTopic;
    }

    public String getCancleTopic() {
        return this.cancelTopic;
    }

    public void setCancleBroke(String brokeUrl) {
        this.cancelBroke = brokeUrl;
    }

    public String getCancleBroke() {
        return this.cancelBroke;
    }

    @Override
    public void run() {
        try {
            System.out.println("client start.......");

            MulticastSocket multicastSocket = new MulticastSocket();
            InetAddress group = InetAddress.getByName("230.0.0.1");
            String msg = "gpl_canclsub";
            String broadcast_topic = this.getCancleTopic();// 订阅主题
            String proxy_wsn_add = this.getCancleBroke();// 订阅主题所在的服务器地址
            String broadcast_data = broadcast_topic + "@" + proxy_wsn_add;
            System.out.println("========send subscribe topic is:"
                    + broadcast_data);
            msg = msg + broadcast_data;

            byte[] data = msg.getBytes();

            DatagramPacket packet = new DatagramPacket(data, data.length,
                    group, 12345);
            try {
                multicastSocket.send(packet);
                System.out.println("send ok");
            } catch (IOException ex) {
                System.out.println(ex.toString());
                System.exit(1);
            }
            multicastSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void main(String[] args) throws Exception {
        jmsClient jc = new jmsClient();
        // The broker host comes from the wsn.host system property, with a built-in default.
        String host = System.getProperty("wsn.host", "203.0.113.10");
        // cancelSubscribe takes the broker URL first, then the subscriber address, then the topic;
        // it sends the cancel command and then starts this thread.
        jc.cancelSubscribe("http://" + host + ":8192/Broker/",
                "http://gpl3/pullpoint3/endp3", "gplch3");

    }

}
