/*
 * Loads Brazil's public M3U channel list and turns it into Channel records. load keeps a copy in
 * the app's files directory and downloads again only when the copy is missing or older than 24 h.
 * If the download fails it reads the existing copy, and with no readable copy it returns an empty
 * list. parse pairs each #EXTINF line with the next URL line.
 */
package com.ralvilia.projetor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Canais a partir da lista publica iptv-org do Brasil, com copia local em
 * cache.
 */
final class Iptv {
    private Iptv() {}

    /** Lista unica de todos os canais do Brasil. */
    static final String LIST_URL = "https://iptv-org.github.io/iptv/countries/br.m3u";
    /**
     * 24 h in milliseconds, 86,400,000.
     */
    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L; // 24h
    /**
     * Captures the quoted value of the group-title attribute.
     */
    private static final Pattern GROUP = Pattern.compile("group-title=\"([^\"]*)\"");

    final static class Channel {
        final String name, group, url;
        Channel(String name, String group, String url) {
            this.name = name; this.group = group; this.url = url;
        }
    }

    /** Cache local, baixado de novo quando passa de 24h. Se a rede falhar, a
     * ULTIMA copia local segue valendo; sem copia, a lista fica vazia. */
    static List<Channel> load(Context ctx) {
        File cache = new File(ctx.getFilesDir(), "iptv_br.m3u");
        String ultimo = null;
        // Writing the file updates its modification time, which restarts the 24 h window.
        if (!cache.isFile() || System.currentTimeMillis() - cache.lastModified() > MAX_AGE_MS) {
            try {
                ultimo = download(LIST_URL);
                // If writing fails after a good download, ultimo is already set, so the fresh text
                // is still parsed.
                try (FileOutputStream out = new FileOutputStream(cache)) {
                    out.write(ultimo.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // rede indisponivel: cai no cache
            }
        }
        // The cache is read only when no download was made or the download failed.
        if (ultimo == null && cache.isFile()) {
            try (InputStream in = new FileInputStream(cache)) {
                ultimo = readAll(in);
            } catch (IOException ignored) {
                // sem cache legivel: lista vazia
            }
        }
        // Always returns a new list, never null.
        return ultimo == null ? new ArrayList<>() : parse(ultimo);
    }

    static List<Channel> parse(String m3u) {
        List<Channel> out = new ArrayList<>();
        String name = null, group = "";
        // Splitting on \n and then trimming also removes the \r of CRLF files.
        for (String raw : m3u.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF")) {
                int comma = line.lastIndexOf(',');
                // The name is the text after the last comma, or "Canal" if there is no comma. The
                // next step removes tags in parentheses or brackets.
                name = comma >= 0 ? line.substring(comma + 1).trim() : "Canal";
                // "BandeirantesHD (1080p) [Geo-bloqueado]" -> "BandeirantesHD"
                name = name.replaceAll("\\s*[\\(\\[][^\\)\\]]*[\\)\\]]", "").trim();
                Matcher m = GROUP.matcher(line);
                // Only the first of the semicolon-separated groups is kept; "Noticias;Esportes"
                // gives "Noticias", and a missing attribute gives "".
                group = m.find() ? m.group(1).split(";")[0] : "";
            } else if (!line.isEmpty() && !line.startsWith("#") && name != null) {
                // The group is not cleared here, so a later #EXTINF without group-title resets it
                // to "". A URL line with no pending name is ignored, and an #EXTINF with no URL is
                // replaced by the next one.
                out.add(new Channel(name, group, line));
                name = null;
            }
        }
        return out;
    }

    private static String download(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        try (InputStream in = c.getInputStream()) {
            // Any status other than 200 is an IOException, so load falls back to the cached copy.
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            return readAll(in);
        } finally {
            c.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        // Stops when read returns -1 or 0; the bytes are then decoded as UTF-8.
        for (int n; (n = in.read(chunk)) > 0;) {
            buf.write(chunk, 0, n);
        }
        return buf.toString("UTF-8");
    }
}
