package com.fennetro.quran.FaresAbbad;

import java.util.Locale;

/**
 * Server statistics of a SHOUTcast v1 stream, as reported by its /7.html status page. The page
 * body is one line: CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
public class ShoutcastStats {
    // Shared "no stats" marker. Callers compare against it by reference.
    private static final ShoutcastStats EMPTY = new ShoutcastStats("");

    /**
     * Filled from the STATUS field, the second in the line, not the first.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    private ShoutcastStats(final String streamTitle) {
        // Stored as "" when null, so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The song title the server reports, or "" when it reports none.
     */
    public String getStreamTitle() {
        return this.streamTitle;
    }

    public static ShoutcastStats empty() {
        return EMPTY;
    }

    /**
     * Parses a /7.html body. Returns null when the body does not hold the six numeric fields.
     * The song title may itself contain commas, so everything after the sixth comma belongs to it.
     */
    public static ShoutcastStats parse(final String html) {
        if (html == null) {
            return null;
        }
        // The limit of 7 keeps commas in the title: "3,1,10,100,5,128,A, B" gives the title "A,
        // B".
        final String[] fields = extractBody(html).split(",", 7);
        // Exactly six fields is accepted and gives an empty title.
        if (fields.length < 6) {
            return null;
        }
        final int[] values = new int[6];
        for (int i = 0; i < 6; i++) {
            try {
                // Spaces around a number are allowed, but any field that is not an int rejects the
                // whole page.
                values[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        final ShoutcastStats stats = new ShoutcastStats(fields.length > 6 ? decodeEntities(fields[6]).trim() : "");
        // The fields are assigned in page order, which differs from the order the fields are
        // declared.
        stats.currentListeners = values[0];
        stats.online = values[1];
        stats.peakListeners = values[2];
        stats.maxListeners = values[3];
        stats.uniqueListeners = values[4];
        stats.bitrate = values[5];
        return stats;
    }

    // The text between <body> and </body>, or the whole page with its tags removed.
    private static String extractBody(final String html) {
        final String lower = html.toLowerCase(Locale.US);
        String body = html;
        final int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            final int bodyStart = lower.indexOf('>', bodyTag);
            if (bodyStart >= 0) {
                final int bodyEnd = lower.indexOf("</body", bodyStart);
                // With no closing tag, the body runs to the end of the page.
                body = html.substring(bodyStart + 1, bodyEnd >= 0 ? bodyEnd : html.length());
            }
        }
        // Removes any tags left inside the body, such as a wrapping <p>.
        return body.replaceAll("<[^>]*>", "").trim();
    }

    // Decodes the named entities a status page uses plus numeric ones (&#39; &#x27;).
    private static String decodeEntities(final String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        final StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            final char c = text.charAt(i);
            final int semicolon = c == '&' ? text.indexOf(';', i) : -1;
            // The entity needs at least one character and must close within ten characters.
            // Otherwise "&" is kept as a literal.
            if (semicolon > i + 1 && semicolon - i <= 10) {
                final String entity = text.substring(i + 1, semicolon);
                final int decoded = decodeEntity(entity);
                // Unknown or invalid entities are copied unchanged.
                if (decoded >= 0) {
                    out.appendCodePoint(decoded);
                    i = semicolon + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static int decodeEntity(final String entity) {
        if (entity.startsWith("#")) {
            try {
                // "#x27" is read as hex 0x27 and "#39" as decimal 39. A bare "#" fails to parse
                // and returns -1.
                final int codePoint = entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
                        ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                return Character.isValidCodePoint(codePoint) ? codePoint : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        switch (entity) {
            case "amp":
                return '&';
            case "lt":
                return '<';
            case "gt":
                return '>';
            case "quot":
                return '"';
            case "apos":
                return '\'';
            case "nbsp":
                // Becomes an ordinary space, so the trim in parse removes it at the ends.
                return ' ';
            default:
                return -1;
        }
    }
}
