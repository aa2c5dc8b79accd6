// Stand-in for the internet radio server that the app's remote tracks, live stream and playlist come from.
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small localhost HTTP server (JDK HttpServer) serving what the contracts list:
 * /tracks/&lt;name&gt;, /stream, /7.html and /playlist.m3u.
 * Run it with {@code java stubs/radio/RadioServer.java [port]} from the project root.
 */
public class RadioServer {

    public static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 100;
    /** The kbit/s of the stream: its .wav is 8 kHz, 8-bit mono. */
    static final int BITRATE = 64;
    static final String STREAM_FILE = "remote488406.wav";
    static final int WAV_HEADER_SIZE = 44;
    static final String SONG_TITLE = "Stand-in Radio - Test Tone";

    private final HttpServer server;
    private final ExecutorService pool;
    private final File dir;
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private RadioServer(HttpServer server, ExecutorService pool, File dir) {
        this.server = server;
        this.pool = pool;
        this.dir = dir;
    }

    /** Starts a server on localhost; port 0 picks a free port (see {@link #port()}). */
    public static RadioServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-server");
            t.setDaemon(true);
            return t;
        });
        RadioServer radio = new RadioServer(server, pool, audioDir());
        server.createContext("/", radio::handle);
        server.setExecutor(pool);
        server.start();
        return radio;
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
        this.pool.shutdownNow();
    }

    /** The folder with the audio files: the source file's folder, else stubs/radio. */
    private static File audioDir() {
        String source = System.getProperty("jdk.launcher.sourcefile");
        if (source != null) {
            return new File(source).getAbsoluteFile().getParentFile();
        }
        return new File("stubs/radio");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/tracks/")) {
                sendTrack(ex, path.substring("/tracks/".length()));
            } else if (path.equals("/stream")) {
                sendStream(ex);
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", "<html><body>" + this.currentListeners.get() + ",1,"
                        + this.peakListeners.get() + "," + MAX_LISTENERS + "," + this.uniqueListeners.size() + ","
                        + BITRATE + "," + SONG_TITLE + "</body></html>");
            } else if (path.equals("/playlist.m3u")) {
                String base = "http://localhost:" + port() + "/tracks/";
                send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n"
                        + "#EXTINF:-1,Stand-in Remote Tone A\n" + base + "remote488406.wav\n"
                        + "#EXTINF:-1,Stand-in Remote Tone B\n" + base + "remote488407.wav\n");
            } else {
                send(ex, 404, "text/plain", "Not Found\n");
            }
        } finally {
            ex.close();
        }
    }

    private void sendTrack(HttpExchange ex, String name) throws IOException {
        File file = new File(this.dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            send(ex, 404, "text/plain", "Not Found\n");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * Streams its own .wav until the client goes away, counting it as a listener: the header once,
     * with the lengths of an endless stream, then the samples over and over at the file's byte rate.
     */
    private void sendStream(HttpExchange ex) throws IOException {
        byte[] wav = Files.readAllBytes(new File(this.dir, STREAM_FILE).toPath());
        byte[] header = Arrays.copyOf(wav, WAV_HEADER_SIZE);
        Arrays.fill(header, 4, 8, (byte) 0xff); // RIFF length: unknown
        Arrays.fill(header, 40, 44, (byte) 0xff); // data length: unknown
        int byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int samples = wav.length - WAV_HEADER_SIZE;
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        ex.sendResponseHeaders(200, 0);
        this.uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        this.peakListeners.accumulateAndGet(this.currentListeners.incrementAndGet(), Math::max);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(header);
            while (!Thread.currentThread().isInterrupted()) {
                out.write(wav, WAV_HEADER_SIZE, samples);
                out.flush();
                Thread.sleep(1000L * samples / byteRate);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stopped
        } finally {
            this.currentListeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("radio.port", DEFAULT_PORT);
        RadioServer radio = start(port);
        System.out.println("Stand-in radio server on http://localhost:" + radio.port() + "/ (audio from " + radio.dir + ")");
    }
}
