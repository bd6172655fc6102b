package wsn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class groupBroadcastThread extends Thread {
    public groupBroadcastThread() {
    }

    /**
     * The argument is ignored, so this behaves like the no-argument constructor.
     */
    public groupBroadcastThread(String str) {
    }

    @Override
    public void run() {
        try {
            System.out.println("client start.......");

            MulticastSocket multicastSocket = new MulticastSocket();
            InetAddress group = InetAddress.getByName("230.0.0.1");
            String msg = "gpl_synchron";
            // The bytes depend on the platform default charset.
            byte[] data = msg.getBytes();

            DatagramPacket packet = new DatagramPacket(data, data.length,
                    group, 12345);
            try {
                multicastSocket.send(packet);
                System.out.println("send ok");
            } catch (IOException ex) {
                System.out.println(ex.toString());
                // A failed send ends the whole JVM, not just this thread.
                System.exit(1);
            }
            multicastSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void main(String[] args) throws Exception {
        groupBroadcastThread mybc = new groupBroadcastThread();
        mybc.start();

    }

}
