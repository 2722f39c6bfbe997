/*
 * Stand-in for the native engine's consent screen (see stubs/native/notgame.c): the player's
 * answer, which the engine keeps and Callback.IsGDPRAccept reports.
 */
package com.telbelor;

public class EngineStandIn {
    public static native void acceptGDPR(boolean accept);
}
