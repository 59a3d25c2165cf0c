package com.calnotix.accounting.widgets;

/**
 * Which side's menu is open, or CLOSE when neither is.
 */
public enum  SwipeState {

    /**
     * Menu left Open
     */
    LEFTOPEN,
    /**
     * Menu right Open
     */
    RIGHTOPEN,
    /**
     * The menu is Close state
     */
    CLOSE
}
