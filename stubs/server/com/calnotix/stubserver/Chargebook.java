package com.calnotix.stubserver;

/**
 * The users' uploaded account books and their MD5s.
 */
public class Chargebook {

    static Chargebook register(StubServer server) {
        Chargebook area = new Chargebook();
        return area;
    }
}
