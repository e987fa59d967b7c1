package com.eldevio.masterkicauburungoffline;

/** The commands a player controller may support. */
public class MediaCommand {

    /**
     * SEEK_TO is the only command; PlayerController allows it for every source except a live
     * stream.
     */
    public enum Command { SEEK_TO }
}
