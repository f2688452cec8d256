// Part of the stand-in server (see StubServer): its listening side. Each connection on the HTTP
// port, or on the HTTPS port after TLS, is relayed to the internal HttpServer, with the scheme added
// as a header. Characters that java.net.URI (and so HttpServer, which then answers 400 itself)
// rejects in a request line are percent-encoded: OkHttp sends the "{" and "}" of the
// hws.m.taobao.com query as they are.
package stubserver;

import java.io.*;
import java.net.*;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

final class Relay {
    static final String SCHEME_HEADER = "X-Stub-Scheme";
    private static final Pattern LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)");

    static void listen(ServerSocket server, String scheme, InetSocketAddress backend, ExecutorService pool) {
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    pool.execute(() -> relay(client, scheme, backend, pool));
                } catch (IOException e) { /* closed by stop() */ }
            }
        });
    }

    private static void relay(Socket client, String scheme, InetSocketAddress backend, ExecutorService pool) {
        try (client; Socket back = new Socket(backend.getAddress(), backend.getPort())) {
            pool.execute(() -> {
                try {
                    back.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException e) { /* either side closed */ } finally {
                    close(client);
                    close(back);
                }
            });
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = back.getOutputStream();
            for (String head; (head = readHead(in)) != null; ) {
                int eol = head.indexOf("\r\n");
                out.write((fix(head.substring(0, eol)) + "\r\n" + SCHEME_HEADER + ": " + scheme + head.substring(eol)).getBytes(ISO_8859_1));
                if (head.toLowerCase(Locale.ROOT).contains("transfer-encoding: chunked")) {
                    in.transferTo(out);
                    break;
                }
                Matcher length = LENGTH.matcher(head);
                out.write(in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0));
                out.flush();
            }
        } catch (IOException e) { /* connection ended */ }
    }

    /** The request head up to and including the blank line, or null at the end of the stream. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0; ) {
            b.append((char) c);
            if (c == '\n' && b.length() >= 4 && b.lastIndexOf("\r\n\r\n") == b.length() - 4) return b.toString();
        }
        return null;
    }

    private static String fix(String requestLine) {
        StringBuilder b = new StringBuilder();
        for (char c : requestLine.toCharArray()) {
            b.append(c >= ' ' && c < 127 && "{}|\\^`\"<>".indexOf(c) < 0 ? String.valueOf(c) : String.format("%%%02X", (int) c));
        }
        return b.toString();
    }

    private static void close(Socket s) {
        try { s.close(); } catch (IOException e) { /* already closed */ }
    }
}
