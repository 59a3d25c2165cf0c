/*
 * Declares the server's REST calls for Retrofit: each method maps a path, query or body to an
 * Observable that sends the request only when subscribed, typically through
 * ResponseObserver.applySchedulers. The single API instance is built from HttpManager's base URL
 * and shared by every caller.
 */
package com.calnotix.callkit.http;

import com.calnotix.accounting.bean.AuthResp;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.accounting.http.ApiHelper;
import com.calnotix.callkit.bean.DomainInfo;
import com.calnotix.callkit.bean.EarnedInfo;
import com.calnotix.callkit.bean.LiveEvaluateInfo;
import com.calnotix.callkit.bean.ReportInfo;
import com.calnotix.callkit.bean.ReportResult;
import com.calnotix.callkit.bean.SlipType;
import com.calnotix.callkit.bean.user.MomentInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.RandomInfo;
import com.calnotix.callkit.call.bean.RandomSelection;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The call kit's server. Requests go through the app's signed client, so the server knows the
 * caller from the credential in the User-Agent. Paged lists take the target_time of the last item
 * (-1 from the newest) and a direction.
 */
public interface DataService {

    /**
     * Interface fields are static and final, so this client is created once, when DataService is
     * first used.
     */
    DataService API = ApiHelper.createService(HttpManager.getBaseUrl(), DataService.class);

    @GET("v1/domain")
    Observable<RespInfo<DomainInfo, Object>> getDomain();

    @FormUrlEncoded
    @POST("v1/log")
    Observable<AuthResp<Boolean>> submitLog(@Field("data") String pack);

    /**
     * The token comes back as a plain string in the reply.
     */
    @GET("v1/call/signal/token")
    Observable<RespInfo<String, Object>> getSignalToken();

    @GET("v1/call/im/token")
    Observable<RespInfo<String, Object>> getRongCloudToken();

    /**
     * The body is {data: encrypted JSON of the call event, targetTime}.
     */
    @POST("v1/call/heartbeat")
    Observable<RespInfo<String, Object>> heartBeat(@Body Map<String, String> body);

    /**
     * The RandomSelection object is serialized whole as the request body.
     */
    @POST("v1/call/random")
    Observable<RespInfo<String, Object>> startRandom(@Body RandomSelection selection);

    @GET("v1/call/random/info")
    Observable<RespInfo<RandomInfo, Object>> getRandomCallInfo();

    @POST("v1/call/gift")
    Observable<RespInfo<Boolean, Object>> sendGift(@Body Map<String, String> body);

    @GET("v1/call/gift/list")
    Observable<RespInfo<List<GiftInfo>, Object>> getGiftList();

    /**
     * user_id selects whose gift history is listed.
     */
    @GET("v1/call/gift/history")
    Observable<RespInfo<List<GiftInfo>, Object>> getGiftHistory(@Query("user_id") String userId);

    /**
     * The caller rates the call it just had: {user_id, channel, star_level, content}.
     */
    @POST("v1/call/evaluate")
    Observable<RespInfo<Boolean, Object>> evaluate(@Body Map<String, Object> evaluation);

    @GET("v1/user/earnings")
    Observable<RespInfo<EarnedInfo, Object>> getEarnings();

    /**
     * Takes no user id, so the answer depends only on the credential the client sends.
     */
    @GET("v1/user/info")
    Observable<RespInfo<UserInfo, Object>> getUserInfo();

    /**
     * Saves the profile fields nickname, avatar, gender, birthday and area; the result is "ok".
     */
    @POST("v1/user/profile")
    Observable<RespInfo<String, Object>> updateProfile(@Body Map<String, Object> profile);

    /**
     * Turns the signed-in device account into a registered user, who gets a user number.
     */
    @POST("v1/user/bind")
    Observable<RespInfo<UserInfo, Object>> bindUser();

    @GET("v1/users/latest")
    Observable<RespInfo<List<UserInfo>, Object>> getLatestUsers();

    @GET("v1/user/brief")
    Observable<RespInfo<UserInfo, Object>> getBriefUserInfo(@Query("user_id") String userId);

    /**
     * Retrofit sends the enum by name, so slip is "UP" or "DOWN". Example: a refresh sends
     * target_time -1 with DOWN, and the next page sends the last moment's target_time with UP.
     */
    @GET("v1/moments/online")
    Observable<RespInfo<List<MomentInfo>, Object>> getOnlineUserMoments(@Query("target_time") long lastTime,
                                                                        @Query("slip") SlipType slip, @Query("size") int size);

    /**
     * The same paging as the online feed, limited to the moments of user_id.
     */
    @GET("v1/moments/user")
    Observable<RespInfo<List<MomentInfo>, Object>> getUserMoments(@Query("target_time") long lastTime, @Query("user_id") String userId,
                                                                  @Query("slip") SlipType slip, @Query("size") int size);

    /**
     * Pages a user's evaluations the same way, with LiveEvaluateInfo.target_time as the cursor.
     */
    @GET("v1/evaluations")
    Observable<RespInfo<List<LiveEvaluateInfo>, Object>> getEvaluations(@Query("target_time") long lastTime, @Query("user_id") String userId,
                                                                        @Query("slip") SlipType slip, @Query("size") int size);

    /**
     * Returns the ReportReason entries in cause_list for the given user.
     */
    @GET("v1/report/info")
    Observable<RespInfo<ReportResult, Object>> getReportInfo(@Query("user_id") String userId);

    /**
     * ReportInfo is sent whole as the JSON body.
     */
    @POST("v1/report")
    Observable<RespInfo<Boolean, Object>> report(@Body ReportInfo info);
}
