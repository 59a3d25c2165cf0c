/* Stand-in for RongCloud IMLib 2.x's AnnotationNotFoundException (not served for this build). */
package io.rong.imlib;

public class AnnotationNotFoundException extends Exception {
    public AnnotationNotFoundException(String message) {
        super(message);
    }
}
