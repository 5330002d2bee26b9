/*
 * Builds JSON string literals by hand, escaping the text one character at a time.
 */
package com.ralvilia.projetor;

/** Pedaços de JSON montados à mão. */
final class Json {
    private Json() {
    }

    /** Literal de texto JSON entre aspas; null vira null. */
    static String str(String s) {
        if (s == null) return "null";
        StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                    else out.append(ch);
            }
        }
        return out.append('"').toString();
    }
}
