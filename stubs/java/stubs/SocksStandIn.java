/*
 * Stand-in (not part of the app): a small SOCKS 4/4a/5 proxy, CONNECT only, on 127.0.0.1. The app's JVM is pointed at it
 * with -DsocksProxyHost/-DsocksProxyPort, so that its connections to outside hosts (the database download server, the
 * upload SFTP server) reach the local stand-ins instead, without the app's host names being changed or known here:
 * a connection goes to the backend registered for its host, else to the one registered for its port.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocksStandIn implements AutoCloseable {

    private final ServerSocket server;
    private final Map<String, Integer> byHost = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> byPort = new ConcurrentHashMap<>();

    public SocksStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "socks-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Connections to this host name, on any port, go to the given local port. */
    public void routeHost(String host, int localPort) {
        byHost.put(host.toLowerCase(), localPort);
    }

    /** Connections to any other host on this port go to the given local port. */
    public void routePort(int port, int localPort) {
        byPort.put(port, localPort);
    }

    /** The JVM settings that send the app's connections through this proxy. */
    public void useForThisJvm() {
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", String.valueOf(port()));
    }

    public static void stopUsingForThisJvm() {
        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "socks-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            int version = in.readUnsignedByte();
            String host;
            int port;
            if (version == 5) {
                int methods = in.readUnsignedByte();
                in.readFully(new byte[methods]);
                // Method 0 (no authentication) is chosen whatever methods the client listed,
                // unlike a standard SOCKS 5 server, which answers 0xFF when it accepts none of the
                // offered methods.
                out.write(new byte[]{5, 0});
                in.readUnsignedByte();
                int command = in.readUnsignedByte();
                in.readUnsignedByte();
                int type = in.readUnsignedByte();
                if (type == 1) {
                    byte[] a = new byte[4];
                    in.readFully(a);
                    host = InetAddress.getByAddress(a).getHostAddress();
                } else if (type == 3) {
                    byte[] name = new byte[in.readUnsignedByte()];
                    in.readFully(name);
                    host = new String(name, StandardCharsets.US_ASCII);
                } else {
                    byte[] a = new byte[16];
                    in.readFully(a);
                    host = InetAddress.getByAddress(a).getHostAddress();
                }
                port = in.readUnsignedShort();
                Integer target = command == 1 ? target(host, port) : null;
                out.write(new byte[]{5, (byte) (target == null ? 4 : 0), 0, 1, 0, 0, 0, 0, 0, 0});
                if (target != null) relay(c, target);
            } else if (version == 4) {
                int command = in.readUnsignedByte();
                port = in.readUnsignedShort();
                byte[] a = new byte[4];
                in.readFully(a);
                readNul(in);
                host = (a[0] == 0 && a[1] == 0 && a[2] == 0 && a[3] != 0) ? readNul(in) : InetAddress.getByAddress(a).getHostAddress();
                Integer target = command == 1 ? target(host, port) : null;
                out.write(new byte[]{0, (byte) (target == null ? 91 : 90), 0, 0, 0, 0, 0, 0});
                if (target != null) relay(c, target);
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String readNul(DataInputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int b = in.readUnsignedByte(); b != 0; b = in.readUnsignedByte()) s.append((char) b);
        return s.toString();
    }

    private Integer target(String host, int port) {
        Integer local = byHost.get(host.toLowerCase());
        return local != null ? local : byPort.get(port);
    }

    private static void relay(Socket client, int localPort) throws IOException {
        try (Socket backend = new Socket(Proxy.NO_PROXY)) {
            backend.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
            Thread up = pipe(client.getInputStream(), backend.getOutputStream(), backend);
            pipe(backend.getInputStream(), client.getOutputStream(), client).join();
            up.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread pipe(InputStream from, OutputStream to, Socket closeAtEnd) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = from.read(buf)) > 0; ) {
                    to.write(buf, 0, n);
                    to.flush();
                }
            } catch (IOException ignored) {
                // one side closed
            }
            try {
                closeAtEnd.shutdownOutput();
            } catch (IOException ignored) {
                // already closed
            }
        }, "socks-pipe");
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
