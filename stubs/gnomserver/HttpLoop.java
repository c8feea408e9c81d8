/*
 * Stand-in for the app's own server, for running and testing on this machine: the plain HTTP/1.1
 * listener under GnomServer (one request per connection, on 127.0.0.1). Written on a ServerSocket
 * rather than com.sun.net.httpserver because that one rewrites header names ("Set-cookie"), and
 * the app reads its cookie with getHeaderFields().get("Set-Cookie"), which the JDK's
 * HttpURLConnection matches case-sensitively.
 */
package gnomserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HttpLoop {

    interface Handler {
        GnomServer.Response handle(RawRequest request);
    }

    static class RawRequest {
        String method;
        String path;
        String rawQuery;
        final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    private final ServerSocket socket;
    private final ExecutorService executor;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Handler handler;
    private volatile boolean running = true;

    HttpLoop(int port, Handler handler) throws IOException {
        this.handler = handler;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gnomserver");
            t.setDaemon(true);
            return t;
        });
        executor.execute(this::acceptLoop);
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void close() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
        // A stopped server drops its open connections, so a client waiting for a reply gets an
        // error at once instead of after its read timeout.
        for (Socket s : connections) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = socket.accept();
                connections.add(s);
                if (!running) s.close();
                executor.execute(() -> serve(s));
            } catch (SocketException e) {
                return;     // closed
            } catch (Exception e) {
                if (!running) return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket conn = s) {
            conn.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(conn.getInputStream());
            RawRequest req = read(in);
            if (req == null) return;
            GnomServer.Response res = handler.handle(req);
            write(conn.getOutputStream(), res, "HEAD".equalsIgnoreCase(req.method));
        } catch (Exception ignored) {
        } finally {
            connections.remove(s);
        }
    }

    private static RawRequest read(InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) return null;
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return null;
        RawRequest req = new RawRequest();
        req.method = parts[0];
        String target = parts[1];
        int q = target.indexOf('?');
        req.path = q < 0 ? target : target.substring(0, q);
        req.rawQuery = q < 0 ? null : target.substring(q + 1);
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            req.headers.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
                    .add(line.substring(colon + 1).trim());
        }
        String te = req.header("Transfer-Encoding");
        if (te != null && te.toLowerCase().contains("chunked")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) break;
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    while ((line = readLine(in)) != null && !line.isEmpty()) {
                        // trailers are dropped
                    }
                    break;
                }
                bos.write(readFully(in, n));
                readLine(in);
            }
            req.body = bos.toByteArray();
        } else {
            String cl = req.header("Content-Length");
            int n = cl == null ? 0 : Integer.parseInt(cl.trim());
            req.body = readFully(in, n);
        }
        return req;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("body cut short");
            off += r;
        }
        return b;
    }

    /** A line in ISO-8859-1 without its CRLF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') bos.write(c);
        }
        if (c < 0 && bos.size() == 0) return null;
        return new String(bos.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, GnomServer.Response res, boolean head) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", res.contentType);
        headers.put("Content-Length", String.valueOf(res.body.length));
        headers.put("Connection", "close");
        headers.putAll(res.headers);
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(res.code).append(' ').append(reason(res.code)).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(res.body);
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 601: return "Wrong Server";
            case 602: return "No Such User";
            default: return "Status";
        }
    }
}
