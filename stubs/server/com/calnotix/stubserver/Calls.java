package com.calnotix.stubserver;

/**
 * Video calls: tokens, call events and billing, gifts, random match, ratings.
 */
public class Calls {

    static Calls register(StubServer server) {
        Calls area = new Calls();
        return area;
    }
}
