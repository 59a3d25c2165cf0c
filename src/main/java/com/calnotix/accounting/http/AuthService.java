/*
 * Retrofit interface for registration, device token, login, verification codes and password reset
 * against its own auth host, with each reply wrapped in AuthResp.
 */
package com.calnotix.accounting.http;

import com.calnotix.accounting.bean.AuthInfo;
import com.calnotix.accounting.bean.AuthResp;
import com.calnotix.callkit.bean.user.UserInfo;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AuthService {
    /**
     * Created once when the interface is first used, on ApiHelper's shared signing client.
     */
    AuthService API = ApiHelper.createService("https://auth.example", AuthService.class);

    /**
     * 注册用户
     */
    @POST("/v1/user/register")
    Observable<AuthResp<UserInfo>> register(@Body AuthInfo user);

    /**
     * Paths starting with "/" resolve from the host root, while the relative ones below resolve
     * under the base URL's path, as Retrofit joins URLs; this call sends no body.
     */
    @POST("/v1/user/register/device")
    Observable<AuthResp<UserInfo>> getAuthToken();


    /**
     * 登录
     */
    @POST("/v1/user/login")
    Observable<AuthResp<UserInfo>> login(@Body AuthInfo info);


    /**
     * 获取验证码
     */
    @GET("v1/basic/authcode")
    Observable<AuthResp<Boolean>> fetchAuthCode(@Query("mobile") String mobile, @Query("check") boolean check);

    /**
     * 重置密码
     */
    @POST("v1/auth/renew")
    Observable<AuthResp<UserInfo>> resetPassword(@Body AuthInfo info);
}
