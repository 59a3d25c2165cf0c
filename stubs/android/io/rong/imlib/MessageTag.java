/* Stand-in for RongCloud IMLib 2.x's MessageTag (not served for this build): names a message type on the wire. */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    String value();

    /**
     * None of RongCloud's flag constants, such as ISPERSISTED or ISCOUNTED, are defined here.
     */
    int flag() default 0;
}
