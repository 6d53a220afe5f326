/*
 * Stand-in for the release host and the two mod CDNs, which cannot be reached here. It listens on
 * a loopback port as an HTTPS proxy: a CONNECT to one of the three hosts on port 443 is answered by
 * this program itself, with TLS under a self-signed certificate, and each GET gets the bytes of the
 * file <folder>/<host><path>, or 404. Run it through stubs/serve.
 */
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ReleaseServer {
    static final Set<String> HOSTS = Set.of("releases.example", "cdn.modrinth.com", "mediafilez.forgecdn.net");

    public static void main(String[] args) throws Exception {
        var folder = Path.of(args[0]).toRealPath();
        var password = args[3].toCharArray();
        var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[2]), password), password);
        var tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        try (var server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Serving " + folder + " as an HTTPS proxy on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                var client = server.accept();
                new Thread(() -> serve(client, tls, folder)).start();
            }
        }
    }

    static void serve(Socket client, SSLContext tls, Path folder) {
        try (client) {
            var connect = head(client.getInputStream()).split(" ");
            var host = connect[1].replaceFirst(":443$", "");
            if (!connect[0].equals("CONNECT") || !connect[1].endsWith(":443") || !HOSTS.contains(host)) {
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (var socket = (SSLSocket) tls.getSocketFactory().createSocket(client, host, 443, false)) {
                socket.setUseClientMode(false);
                var get = head(socket.getInputStream()).split(" ");
                var file = folder.resolve(host + URI.create(get[1]).getPath()).normalize();
                var found = get[0].equals("GET") && file.startsWith(folder.resolve(host)) && Files.isRegularFile(file);
                var body = found ? Files.readAllBytes(file) : new byte[0];
                System.out.println(get[0] + " https://" + host + get[1] + (found ? " 200" : " 404"));
                var out = socket.getOutputStream();
                out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (IOException | RuntimeException failure) {
            System.err.println("Stand-in request failed: " + failure);
        }
    }

    /* Reads a request head byte by byte, so nothing of the TLS handshake after it is consumed. */
    static String head(InputStream in) throws IOException {
        var head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            var c = in.read();
            if (c < 0) throw new EOFException("The request ended early");
            head.append((char) c);
        }
        return head.toString();
    }
}
