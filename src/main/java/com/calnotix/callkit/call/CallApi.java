/*
 * Sends call-signalling requests to the server through DataService.API, and builds the parameter
 * maps those requests carry. Most requests use one envelope: the parameters are turned into JSON,
 * encrypted with CryptoUtil and stored under "data", next to "targetTime", the current time in
 * milliseconds. The call start and the numbered events all go to the heartBeat endpoint and differ
 * only in the sessionType written into the parameters. Each request is scheduled by
 * ResponseObserver.applySchedulers. Methods that take an observer subscribe it and return it, so
 * callers can keep it and dispose of it; the postEvent methods subscribe with no observer and give
 * back nothing.
 */
package com.calnotix.callkit.call;

import android.util.Log;

import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.RandomSelection;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.callkit.util.JsonUtil;
import com.calnotix.callkit.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class CallApi {

    /**
     * Takes no parameters and returns the same observer it was given, so the caller can dispose of
     * it.
     */
    public static ResponseObserver getSignalToken(
            ResponseObserver<RespInfo<String, Object>> observer) {
        ResponseObserver.applySchedulers(DataService.API.getSignalToken()).subscribeWith(observer);
        return observer;
    }

    /**
     * 开始呼叫
     */
    public static ResponseObserver startCall(Map<String, Object> params,
                                             ResponseObserver<RespInfo<String, Object>> observer) {
        HashMap map = new HashMap<>();
        // The event code is written into the caller's own map, so params is changed by this call,
        // and startCall(buildCallParams(...)) gets its sessionType here rather than from
        // buildCallParams.
        params.put("sessionType", 101); // Start the call.
        map.put("data", CryptoUtil.encrypt(JsonUtil.toJson(params)));
        map.put("targetTime", String.valueOf(System.currentTimeMillis()));
        ResponseObserver.applySchedulers(DataService.API.heartBeat(map)).subscribeWith(observer);
        return observer;
    }

    /**
     * Writes sessionType into params, which changes the caller's map, then wraps that map in the
     * encrypted envelope. For event 105 and params {channelName: "c"}, "data" is the encryption of
     * JSON that holds both channelName and sessionType 105, and "targetTime" holds the send time.
     */
    public static HashMap<String, String> buildMessage(int event, Map<String, Object> params) {
        HashMap<String, String> map = new HashMap<>();
        params.put("sessionType", event);
        map.put("data", CryptoUtil.encrypt(JsonUtil.toJson(params)));
        map.put("targetTime", String.valueOf(System.currentTimeMillis()));
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(CallApi.class, "send to server msg: event: " + event);
        }
        return map;
    }

    /**
     * 发送礼物
     *
     * @param channelName 频道号
     * @param srcUid      发送礼物用户id
     * @param dstUid      接收礼物用户id
     * @param gift        礼物数据
     */
    public static Map<String, Object> buildGiftParams(String channelName,
                                                      String srcUid, String dstUid, GiftInfo gift) {
        Map<String, Object> params = new HashMap<>();
        params.put("channelName", channelName);
        params.put("userId", srcUid);
        params.put("desUserId", dstUid);
        // gift is read directly, so a null gift throws a NullPointerException. Only giftNo and
        // count are sent.
        params.put("giftNo", gift.giftNo);
        params.put("count", gift.count);
        return params;
    }

    /**
     * Maps the caller to userId and userNo and the target to desUserId and desUserNo. No
     * sessionType is added here. CallManager passes an empty channelName and reads the real
     * channel from the server's reply.
     */
    public static Map<String, Object> buildCallParams(String channelName, String userId, String userNo,
                                                      String targetId, String targetNo) {
        Map<String, Object> params = new HashMap<>();
        params.put("channelName", channelName);
        params.put("userId", userId);
        params.put("userNo", userNo);
        params.put("desUserId", targetId);
        params.put("desUserNo", targetNo);
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(CallApi.class, "send to server msg: channel_name: " + channelName);
        }
        return params;
    }

    public static ResponseObserver startRandom(RandomSelection selection,
                                               ResponseObserver<RespInfo<String, Object>> observer) {
        // The selection object is passed to the API as it is, without the encrypted envelope.
        ResponseObserver.applySchedulers(DataService.API.startRandom(selection)).subscribeWith(observer);
        return observer;
    }

    public static void postEvent100(Map<String, Object> params) {
        // Fire-and-forget: no observer is attached and nothing is returned, so the caller never
        // sees the response.
        ResponseObserver.applySchedulers(DataService.API.heartBeat(buildMessage(100,
                params))).subscribe();
    }

    public static void postEvent105(Map<String, Object> params) {
        ResponseObserver.applySchedulers(DataService.API.heartBeat(buildMessage(105,
                params))).subscribe();
    }

    public static ResponseObserver sendEvent102(final Map<String, Object> params,
                                                ResponseObserver<RespInfo<String, Object>> observer) {
        // Unlike the postEvent methods, this one returns the observer, so the caller receives the
        // response for event 102.
        ResponseObserver.applySchedulers(DataService.API.heartBeat(buildMessage(102,
                params))).subscribeWith(observer);
        return observer;
    }

    public static void postEvent103(final Map<String, Object> params) {
        ResponseObserver.applySchedulers(DataService.API.heartBeat(buildMessage(103,
                params))).subscribe();
    }

    public static ResponseObserver sendGift(final Map<String, Object> params,
                                            ResponseObserver<RespInfo<Boolean, Object>> observer) {
        // Uses the same envelope as buildMessage but adds no sessionType and leaves params
        // unchanged. It goes to the sendGift endpoint instead of heartBeat.
        HashMap localParams = new HashMap<>();
        localParams.put("data", CryptoUtil.encrypt(JsonUtil.toJson(params)));
        localParams.put("targetTime", String.valueOf(System.currentTimeMillis()));
        ResponseObserver.applySchedulers(DataService.API.sendGift(localParams)).subscribeWith(observer);
        return observer;
    }
}
