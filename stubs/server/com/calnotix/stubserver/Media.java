package com.calnotix.stubserver;

/**
 * The image store (an object store the Aliyun OSS SDK uploads to) and the files it serves.
 */
public class Media {

    static Media register(StubServer server) {
        Media area = new Media();
        return area;
    }
}
