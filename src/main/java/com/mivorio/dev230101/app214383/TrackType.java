package com.mivorio.dev230101.app214383;

/**
 * The kind of a track, named in the track type arrays as "audio" or "stream".
 */
public enum TrackType {
    AUDIO,
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * "stream" (any case) is a live stream; anything else is plain audio.
     */
    static TrackType fromName(String name) {
        // Null or an unknown name falls back to AUDIO; calling equalsIgnoreCase on the literal
        // never throws on null.
        return "stream".equalsIgnoreCase(name) ? LIVE_STREAM : AUDIO;
    }
}
