package com.mivorio.dev230101.app214383;

/**
 * The player the soundboard screen binds. It plays like AudioService but answers to its own
 * actions, so its commands never reach another AudioService. Its START action, sent with the
 * bind, only creates the service: there is nothing to play yet.
 */
public class SoundboardService extends AudioService {

    /**
     * All five action names are built on this prefix, so senders must use the same one.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app214383.soundboard.action.";

    @Override
    public String getPlayAction() {
        return PREFIX + "PLAY";
    }

    @Override
    public String getPauseAction() {
        return PREFIX + "PAUSE";
    }

    @Override
    public String getStopAction() {
        return PREFIX + "STOP";
    }

    @Override
    public String getPreviousAction() {
        return PREFIX + "PREVIOUS";
    }

    @Override
    public String getNextAction() {
        return PREFIX + "NEXT";
    }
}
