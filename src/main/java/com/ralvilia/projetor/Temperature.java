package com.ralvilia.projetor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Lê a maior temperatura de CPU/GPU das zonas térmicas do /sys.
 */
final class Temperature {

    /**
     * In the milli-degree unit used by readHighest, 100_000 is 100 °C.
     */
    static final int GRAPH_SCALE = 100_000;

    private Temperature() {
    }

    static int readHighest() {
        return readHighest(new File("/sys/class/thermal"));
    }

    /**
     * Returns the maximum in milli-degrees over zones whose type contains "cpu" or "gpu",
     * case-insensitively. It is -1 when the directory can't be listed, no zone matches, or every
     * matching value is invalid. For cpu 45000 and gpu 52000 the result is 52000.
     */
    static int readHighest(File root) {
        int highest = -1;
        try {
            File[] zones = root.listFiles();
            if (zones == null) return -1;
            for (File zone : zones) {
                if (!zone.getName().startsWith("thermal_zone")) continue;
                // An unreadable type reads as "", which matches neither word, so that zone is
                // skipped.
                String type = readLine(new File(zone, "type"))
                        .toLowerCase(Locale.ROOT);
                if (!type.contains("cpu") && !type.contains("gpu")) continue;
                highest = Math.max(highest,
                        readValue(new File(zone, "temp")));
            }
        } catch (SecurityException e) {
            return -1;
        }
        return highest;
    }

    /** Valor da zona em mil-graus, ou -1 se vazio, ilegível ou fora de
     *  0–200 °C. */
    private static int readValue(File file) {
        try {
            int mc = Integer.parseInt(readLine(file));
            // Bounds are inclusive: 200000 is kept, 200001 and negative readings give -1. A -1
            // never raises the maximum.
            return mc >= 0 && mc <= 200_000 ? mc : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Primeira linha do arquivo, sem espaços nas pontas; "" se não der
     *  pra ler. */
    private static String readLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException | SecurityException ignored) {
            return "";
        }
    }
}
