/*
 * Defines what a call offers its callers: the states a call passes through, NORMAL or RANDOM
 * ringing, the actions reported as call events, and operations to ring, connect, bill, send gifts
 * and end the call.
 */
package com.calnotix.callkit.call;

import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.PeerInfo;

public interface CallControl {
	enum CallState {
		INITIAL, WAITING, RINGING, REFUSED, CALLING, BILLING, CLOSED
	}

    /**响铃方式**/
	enum CallMode {
		NORMAL,
		RANDOM
	}

	enum CallAction {
		ACCEPT, REFUSE, HANGUP, FAILED, BUSYING, TIMEOUT, VIDEOON, VIDEOFF, KICKOUT, NEXTONE
	}

	void sendGift(final GiftInfo gift);

	void setVideoEnabled(boolean enabled);

	void connect();

	void cancel();

	void close();

	void ring();

	void startBilling();

	PeerInfo getPeer();

	boolean isConnected();

	String getSecret();

	String getChannel();

	float getRate();

	CallMode getMode();

	long getFreeDuration();
}
