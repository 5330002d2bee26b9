/*
 * Measures real internet download speed by fetching a large binary body over HTTPS. It reads for
 * at most 8 s or 20,000,000 bytes, whichever comes first, and converts the result to kilobits per
 * second. Any bad status, content type, short body or too-small sample throws IOException.
 * shouldTest decides when a new measurement is due. It blocks, so it must run off the main thread.
 */
package com.ralvilia.projetor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class InternetSpeed {
    static final long SAMPLE_NANOS = 8_000_000_000L;
    static final int MAX_BYTES = 20_000_000;

    private InternetSpeed() {}

    /** Executar fora da thread principal; mede download real da internet. */
    static int measureKbps() throws IOException {
        // The current nanoTime goes into the query, so each request has a distinct URL.
        URL url = new URL("https://speed.cloudflare.com/__down?bytes="
                + MAX_BYTES + "&cache=" + System.nanoTime());
        return measureKbps(url);
    }

    static int measureKbps(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(3_000);
        connection.setUseCaches(false);
        // Redirects are not followed, so a redirect reply is not 200 and fails the test.
        connection.setInstanceFollowRedirects(false);
        // Asks for uncompressed data so the bytes read match the bytes actually transferred.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Resposta inesperada");
            }
            String contentType = connection.getContentType();
            if (contentType == null
                    || !contentType.startsWith("application/octet-stream")) {
                throw new IOException("Conteudo inesperado");
            }
            try (InputStream input = connection.getInputStream()) {
                return sample(input);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static int sample(InputStream input) throws IOException {
        byte[] buffer = new byte[32_768];
        long bytes = 0;
        long start = System.nanoTime();
        // Both limits are checked before each read, so one blocking read can go past 8 s by up to
        // the 3 s read timeout.
        while (bytes < MAX_BYTES && System.nanoTime() - start < SAMPLE_NANOS) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            // Caps each read so the total never goes above MAX_BYTES.
            int limit = (int) Math.min(buffer.length, MAX_BYTES - bytes);
            int read = input.read(buffer, 0, limit);
            if (read < 0) throw new IOException("Download incompleto");
            bytes += read;
        }
        // Less than 64 KiB is treated as too small to give a meaningful rate.
        if (bytes < 65_536) throw new IOException("Amostra insuficiente");
        return kbps(bytes, System.nanoTime() - start);
    }

    static int kbps(long bytes, long elapsedNanos) throws IOException {
        if (bytes <= 0 || elapsedNanos <= 0) {
            throw new IOException("Sem dados suficientes");
        }
        // bits / seconds / 1000 = bytes*8e6/ns; e.g. 10,000,000 bytes in 8e9 ns gives 10,000 kbps.
        double value = (bytes * 8_000_000.0) / elapsedNanos;
        // The result is kept between 1 and Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, Math.round(value)));
    }

    static boolean shouldTest(boolean enabled, boolean measuring,
                              boolean refresh, long last, long now) {
        // Due when enabled and not already measuring, and when a refresh is forced, there is no
        // earlier run, the clock went backwards, or 5 minutes passed; e.g. last 1,000,000 and now
        // 1,300,000 is exactly 300,000 ms, so true.
        return enabled && !measuring
                && (refresh || last <= 0 || now < last || now - last >= 5 * 60_000L);
    }
}
