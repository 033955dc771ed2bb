package com.mivorio.dev230101.app214383;

import android.text.Html;

/**
 * Statistics of a SHOUTcast v1 stream server, read from its 7.html status page.
 */
public class TrackMetadata
{
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public String getSongTitle()
    {
        return this.songTitle;
    }

    /** The shared "no metadata" instance; callers compare it by reference. */
    public static TrackMetadata empty()
    {
        return EMPTY;
    }

    /**
     * Parses the 7.html page: {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
     * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}. The song title is the rest
     * of the line, commas included. Throws IllegalArgumentException when the page does not match.
     */
    static TrackMetadata parse7Html(String html)
    {
        if(html == null)
            throw new IllegalArgumentException("No 7.html content");
        // Tags are searched in a lowered copy, but the body is cut from the original text so the
        // title keeps its case.
        String lower = html.toLowerCase(java.util.Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        // Without a body pair, the whole text with every tag stripped is parsed instead; 6 is the
        // length of "<body>".
        String body = start >= 0 && end > start ? html.substring(start + 6, end) : html.replaceAll("<[^>]*>", "");
        // The limit of 7 keeps commas inside the title in the last field; only the six numbers are
        // required, so the title may be absent.
        String[] fields = body.trim().split(",", 7);
        if(fields.length < 6)
            throw new IllegalArgumentException("Unexpected 7.html content: " + body);
        TrackMetadata metadata = new TrackMetadata();
        // A non-numeric field throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.serverStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        // The server escapes the title as HTML (for example "&amp;").
        if(fields.length > 6)
            metadata.songTitle = Html.fromHtml(fields[6]).toString().trim();
        return metadata;
    }
}
