/*
 * Fetches the status page that sits on the same scheme, host and port as a stream's URL and turns
 * its body into an ItemResult of listener counts, bitrate and song title. read runs on
 * TrackInfoTask's worker thread: it opens the page, returns null for any status but 200, reads the
 * text through readPage and hands it to parse. parse returns null for any page whose body does not
 * start with six numbers. The connection is disconnected in every case: after a result, after a
 * null and after an exception.
 */
package com.almedor.raydiamond_tetema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's figures from its SHOUTcast-style page scheme://host:port/7.html, whose
 * body is one line {@code CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE} (the song title is
 * the rest of the line and may contain commas).
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Used for both the connect and the read timeout, so a stalled server makes read throw an
     * IOException, which TrackInfoTask reports as a null result.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * The size is checked before each chunk is written, so the kept text can exceed this by up to
     * 1023 bytes: at 16383 bytes, one more 1024-byte chunk is still written.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public StreamInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected ItemResult read(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // A URL with no explicit port gives -1, which this constructor takes as the protocol's
        // default port; the stream's own path and query are dropped.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readPage(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read runs before the size check, so once the cap is reached one more chunk is read
            // and dropped, and the rest of the page is left unread.
            while ((n = in.read(buffer)) != -1 && out.size() < MAX_PAGE_BYTES) {
                out.write(buffer, 0, n);
            }
            // A multi-byte character cut off at the cap decodes as a replacement character.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** The figures in the page's body, or null when it does not hold them. */
    static ItemResult parse(String page) {
        // The tags are looked up in a lower-cased copy so that <BODY> is found too, and the
        // offsets are then applied to the original text so the title keeps its case.
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        // end < start covers both a missing closing tag (-1) and a closing tag placed before the
        // opening one.
        if (start < 0 || end < start) {
            return null;
        }
        // A limit of 7 keeps every comma after the sixth in the title: "3,1,10,100,8,128,Rock,
        // Paper" gives parts[6] = "Rock, Paper".
        String[] parts = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        ItemResult result = new ItemResult();
        try {
            result.currentListeners = Integer.parseInt(parts[0].trim());
            result.online = Integer.parseInt(parts[1].trim());
            result.peakListeners = Integer.parseInt(parts[2].trim());
            result.maxListeners = Integer.parseInt(parts[3].trim());
            result.uniqueListeners = Integer.parseInt(parts[4].trim());
            result.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = parts.length > 6 ? unescape(parts[6].trim()) : "";
        return result;
    }

    private static String unescape(String text) {
        // &amp; is replaced last, so "&amp;lt;" becomes the text "&lt;" and not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
