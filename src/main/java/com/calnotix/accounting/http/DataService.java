/*
 * Retrofit interface on the first ApiHelper host for the image-service token, the version check
 * and the account book file: download, a server-side checksum lookup and a multipart upload.
 */
package com.calnotix.accounting.http;

import com.calnotix.accounting.bean.AliyunToken;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.accounting.bean.VersionInfo;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;

public interface DataService {

    DataService API = ApiHelper.createService(ApiHelper.hosts[0], DataService.class);

    /** 获取图片服务的令牌 */
    @GET("v1/auth/token")
    Observable<RespInfo<AliyunToken, Object>> fetchImageToken();

    @GET("/v1/version")
    Observable<RespInfo<VersionInfo, Object>> checkVersion();

    @GET("v1/chargebook/file/download")
    @Streaming
    Observable<ResponseBody> download();

    @GET("v1/chargebook/file/check")
    Observable<RespInfo<String, Object>> getServerFileMD5();

    /**
     * Sends one multipart part that the caller builds with its field name and file body.
     */
    @Multipart
    @POST("v1/chargebook/file/upload")
    Observable<RespInfo<String, Object>> upload(@Part MultipartBody.Part file);
}
