import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test's own tiny server on the camera's port. Each request of transponder.cgi gets the next
 * reply of the script after the line OK, and its connection stays open; a null reply ends the
 * stream before its first line. When the script is used up the port is closed, so that a further
 * connect fails. Other paths get 404.
 */
class ScriptedServer implements AutoCloseable {
    private final ServerSocket socket;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    /**
     * Written by the server thread and read by the test thread.
     */
    volatile int streams;

    ScriptedServer(byte[]... replies) throws IOException {
        // The port is the same as CameraServer's, so only one of them can listen at a time.
        socket = new ServerSocket(SSA_General.SERVER_PORT, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> serve(replies));
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(byte[][] replies) {
        try {
            // Only transponder.cgi requests use up a reply; 404s do not.
            while (streams < replies.length) {
                Socket client = socket.accept();
                open.add(client);
                // Only the request line is read; headers are ignored.
                String request = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII")).readLine();
                OutputStream out = client.getOutputStream();
                if (request != null && request.startsWith("GET /transponder.cgi?")) {
                    out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("US-ASCII"));
                    byte[] reply = replies[streams++];
                    if (reply == null) {
                        // The client gets the status line and then end of stream, before any OK
                        // line. The socket stays in open until close().
                        client.shutdownOutput();
                        continue;
                    }
                    out.write("OK\n".getBytes("US-ASCII"));
                    out.write(reply);
                } else {
                    out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("US-ASCII"));
                    client.close();
                }
                out.flush();
            }
            // After the last reply the port closes, so a reconnect is refused.
            socket.close();
        } catch (IOException e) {
            // closed by the test
        }
    }

    public void close() throws IOException {
        socket.close();
        for (Socket client : open)
            client.close();
    }
}
