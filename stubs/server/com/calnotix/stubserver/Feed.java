package com.calnotix.stubserver;

/**
 * Moments, evaluations, reports and earnings of the 福利社 feed.
 */
public class Feed {

    static Feed register(StubServer server) {
        Feed area = new Feed();
        return area;
    }
}
