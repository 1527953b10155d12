package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A live stream's status, as its Shoutcast server's status page (7.html) gives it. */
public class TrackMetadata {
    private static final TrackMetadata EMPTY =
            new TrackMetadata(new String[] {"0", "0", "0", "0", "0", "0", ""});
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.DOTALL);

    public final int currentListeners;
    /** Nonzero while the stream is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    private TrackMetadata(String[] fields) {
        currentListeners = Integer.parseInt(fields[0].trim());
        online = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6].trim();
    }

    /** The one "no status" value; screens tell it apart by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a status page. Its body holds, comma-separated: current listeners, status, peak
     * listeners, max listeners, unique listeners, bitrate and the song title (which may hold commas).
     *
     * @throws NumberFormatException when the page holds no such body
     */
    public static TrackMetadata fromHTML(String html) {
        Matcher body = BODY.matcher(html);
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            throw new NumberFormatException("Not a status page: " + html);
        }
        return new TrackMetadata(fields);
    }

    /** The song playing now, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
