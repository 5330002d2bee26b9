/*
 * Computes CPU usage as a percentage from the aggregate line of /proc/stat by comparing each
 * sample against the previous one. The first call only records a baseline and returns -1. Every
 * later call returns the busy share since the last call. An unreadable or malformed line resets
 * the baseline, so the next call starts over instead of returning a wrong value.
 */
package com.ralvilia.projetor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Calcula uso de CPU via /proc/stat. A primeira leitura apenas cria a base;
 * amostras invalidas reiniciam a base em vez de enviar zero ao painel.
 */
final class HardwareUsage {
    /**
     * -1 marks that there is no baseline yet; sampleCpu treats any negative value as "first
     * sample".
     */
    private long previousTotal = -1L;
    private long previousIdle;

    /**
     * Busy share is 1 minus idle/total, rounded and clamped to 0..100; e.g. idle 300 of total 1000
     * gives 70. A zero or negative total means no time passed, so it returns -1.
     */
    static int percent(long idleDelta, long totalDelta) {
        if (totalDelta <= 0L) return -1;
        double usage = 1.0 - (double) idleDelta / totalDelta;
        return (int) Math.max(0L, Math.min(100L, Math.round(usage * 100.0)));
    }

    int readCpu() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // Only the first line is read, which in /proc/stat is the summed "cpu" line.
            return sampleCpu(reader.readLine());
        } catch (IOException | SecurityException ex) {
            resetCpu();
            return -1;
        }
    }

    int sampleCpu(String line) {
        try {
            long[] counters = cpuCounters(line);
            // A sample counts only when a baseline exists, the total advanced and idle did not go
            // backwards.
            boolean valid = previousTotal >= 0L
                    && counters[0] - previousTotal > 0L
                    && counters[1] - previousIdle >= 0L;
            long totalDelta = counters[0] - previousTotal;
            long idleDelta = counters[1] - previousIdle;
            // The baseline is stored even for an invalid sample, so the next call measures from
            // this one.
            previousTotal = counters[0];
            previousIdle = counters[1];
            return valid ? percent(idleDelta, totalDelta) : -1;
        } catch (IllegalArgumentException ex) {
            // Long.parseLong's NumberFormatException is an IllegalArgumentException, so bad
            // numbers also land here.
            resetCpu();
            return -1;
        }
    }

    private static long[] cpuCounters(String line) {
        if (line == null) throw new IllegalArgumentException();
        String[] tokens = line.trim().split("\\s+");
        // The first token must be exactly "cpu", the aggregate line, and it needs eight counters
        // after it.
        if (tokens.length < 9 || !"cpu".equals(tokens[0])) {
            throw new IllegalArgumentException();
        }
        long total = 0L;
        long idle = 0L;
        // Fields 1..8 are user, nice, system, idle, iowait, irq, softirq and steal; their sum is
        // the total time.
        for (int i = 1; i <= 8; i++) {
            long value = Long.parseLong(tokens[i]);
            if (value < 0L) throw new IllegalArgumentException();
            total += value;
            // idle + iowait representa tempo sem CPU executavel.
            if (i == 4 || i == 5) idle += value;
        }
        return new long[] { total, idle };
    }

    void resetCpu() {
        previousTotal = -1L;
        previousIdle = 0L;
    }
}
