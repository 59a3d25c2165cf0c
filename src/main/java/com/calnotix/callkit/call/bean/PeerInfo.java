/*
 * Holds one call side as plain data; the no-argument constructor and public fields let a JSON
 * mapper fill it.
 */
package com.calnotix.callkit.call.bean;

/**
 * One side of a call. It travels as JSON in the invite (the caller's) and in the server's random
 * match reply (calledUser); secret is that side's channel key.
 */
public class PeerInfo {
    public String userId;
    public String userNo;
    public String nickname;
    public String avatar;
    public String secret;
    public int roleId;
    public int gender;
    public String callType;
    public long freeDuration;

    public PeerInfo() {
    }

    public PeerInfo(String userId, String userNo, String nickname, String avatar) {
        this.userId = userId;
        this.userNo = userNo;
        this.nickname = nickname;
        this.avatar = avatar;
    }

    /**
     * Chains to the four-argument constructor; callType and freeDuration keep their defaults, null
     * and 0.
     */
    public PeerInfo(String userId, String userNo, String nickname, String avatar, String secret, int roleId, int gender) {
        this(userId, userNo, nickname, avatar);
        this.secret = secret;
        this.roleId = roleId;
        this.gender = gender;
    }
}
