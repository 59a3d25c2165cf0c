/*
 * An immutable event carrying three longs; CallActivity forwards it to the chat fragment only
 * while that fragment is showing.
 */
package com.calnotix.callkit.bean.event;

/**
 * Posted when the server confirmed the start of paid time: the caller's and the callee's
 * balances, and the fee per minute.
 */
public class ChatStartEvent {
    public final long balance;
    public final long calledBalance;
    public final long initDeal;

    public ChatStartEvent(long balance, long calledBalance, long deal) {
        this.balance = balance;
        this.calledBalance = calledBalance;
        this.initDeal = deal;
    }
}
