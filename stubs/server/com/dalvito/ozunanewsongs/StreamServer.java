package com.dalvito.ozunanewsongs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the internet radio server of the screens' "stream" tracks. It streams an endless
 * 440 Hz tone (WAV, 8 kHz, 16 bit, mono) at every path but /7.html, and serves there the
 * SHOUTcast-style status line: current listeners, status, peak, max, unique listeners, bitrate,
 * song title. Runs on 127.0.0.1:
 * <pre>java stubs/server/com/dalvito/ozunanewsongs/StreamServer.java PORT</pre>
 * (the tests and the app's start command also start it in-process, stubs/server being a test
 * source folder of the pom).
 */
public final class StreamServer {

    static final String SONG_TITLE = "Tone 440 Hz";
    static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;

    private int listeners;
    private int peakListeners;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();

    public static HttpServer start(int port) throws IOException {
        final StreamServer state = new StreamServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                    state.status(exchange);
                } else {
                    state.stream(exchange);
                }
            }
        });
        server.start();
        return server;
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The second field is always 1 here, whereas a SHOUTcast server reports 0 there while
            // no source is connected.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + BITRATE_KBPS + "," + SONG_TITLE;
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            // The count is never checked against MAX_LISTENERS, so connections beyond 32 are still
            // served, unlike SHOUTcast, which turns them away.
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(wavHeader());
            byte[] second = new byte[SAMPLE_RATE * 2];
            for (long sample = 0; ; ) {
                for (int i = 0; i < SAMPLE_RATE; i++, sample++) {
                    short value = (short) (Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE) * 8000);
                    second[2 * i] = (byte) value;
                    second[2 * i + 1] = (byte) (value >> 8);
                }
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    /**
     * A WAV header whose sizes say "as long as it goes".
     */
    private static byte[] wavHeader() {
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putInt(header, 4, -1);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        header[20] = 1;
        header[22] = 1;
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE * 2);
        header[32] = 2;
        header[34] = 16;
        put(header, 36, "data");
        putInt(header, 40, -1);
        return header;
    }

    private static void put(byte[] buffer, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            buffer[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Stream server on http://127.0.0.1:" + port + "/ (status page /7.html)");
    }
}
