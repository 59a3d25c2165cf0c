/*
 * Base for call sessions that hold at most one Invitation (the call view plus the peer account and
 * channel) and report its end to a CallSignalListener.
 */
package com.calnotix.callkit.call.signal;

public abstract class BaseCallSession implements CallController {

    protected Invitation invitation;

    protected final CallSignalListener listener;

    public BaseCallSession(CallSignalListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindView(CallView callback, String accountId, String channel) {
        // Replaces any existing invitation without telling the listener.
        invitation = new Invitation(callback, accountId, channel);
    }

    protected void clearInvitation() {
        // The field is nulled first, so the listener sees no bound invitation when onSessionEnded
        // runs.
        this.invitation = null;
        listener.onSessionEnded(this);
    }

    protected static class Invitation {
        public final CallView callback;
        public final String account;
        public final String channel;

        public Invitation(CallView callback, String account, String channel) {
            this.callback = callback;
            this.account = account;
            this.channel = channel;
        }
    }
}
