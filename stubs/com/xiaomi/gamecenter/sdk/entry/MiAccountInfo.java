/*
 * Stand-in for the Xiaomi game center SDK's account: uid, session id and nickname.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {

    private final long uid;
    private final String sessionId;
    private final String nikename;

    public MiAccountInfo(long uid, String sessionId, String nikename) {
        this.uid = uid;
        this.sessionId = sessionId;
        this.nikename = nikename;
    }

    public long getUid() {
        return uid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getNikename() {
        return nikename;
    }

    @Override
    public String toString() {
        return "MiAccountInfo(" + uid + ", " + nikename + ")";
    }
}
