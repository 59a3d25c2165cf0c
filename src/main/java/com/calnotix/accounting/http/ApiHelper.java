/*
 * Builds Retrofit services over one shared OkHttp client whose interceptor adds a signed
 * User-Agent header and a source header to every request. The signature comes from buildSign,
 * which combines the request path, the local clock shifted by a server-derived offset and a masked
 * user id, then RSA-encrypts the result with signKey. Device, channel and package fields live in
 * one static NetConfig that init fills from a Context, so init should run before the first
 * request. setTimeOffset keeps the clock offset in step with server replies.
 */
package com.calnotix.accounting.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.calnotix.accounting.prefs.AuthPrefs;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.callkit.http.HttpManager;
import com.calnotix.callkit.util.DeviceUtils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiHelper {
    /**
     * Base URLs for services; DataService is built on the first entry.
     */
    public static final String[] hosts = new String[] {
            "https://media.example",
            "https://ledger.example",
    };

    /**
     * Interceptors run in the order added, so the logging interceptor sees the request with the
     * signed headers already set; at level NONE it logs nothing.
     */
    static OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new UserAgentInterceptor())
            .addInterceptor(new HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.NONE))
            .build();

    /**
     * Key passed to CryptoUtil.rsaEncrypt in buildSign, taken as the bytes of the concatenated
     * string in the platform default charset.
     */
    public static final byte[] signKey = ("" +
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCgpfJMvYMZa1Id" +
            "Le/eQoxIH+OVyGQG7/NgSw3tDPotCpRLCmWWiVuxXPEgxxG15vZ0" +
            "rRKEeSQHTunI+43dd9DJoQoArxROitHCispIKTfcWCw9QahcvvRh" +
            "9dJSgNJIXWMN0a0r5cgKqD2+p4YHMrbPRlp0IAlfKa1zkCsJjGbQ" +
            "XwIDAQAB"
    ).getBytes();

    /**
     * Request metadata for every signed call, read and written through the single static config
     * instance.
     */
    public static class NetConfig {
        /** http agent */
        public final String userAgent = System.getProperty("http.agent");
        /** deviceId */
        public String deviceId;
        /** sim type */
        public String simType;
        /** offset added to the local clock when signing */
        public long timeOffset;
        /** channel */
        public String channel = "caishi";
        /** package name */
        public String packageName;
    }

    /**
     * One instance for the whole process: init and setTimeOffset write it, and the interceptor and
     * buildUserAgent read it, with no locking.
     */
    private static final NetConfig config;

    static {
        config = new NetConfig();
    }

    /**
     * Each call builds a new Retrofit over the shared client, so every service gets the same
     * signing interceptor; Gson parses bodies and the RxJava2 adapter lets methods return
     * Observable.
     */
    public static <T> T createService(String host, Class<T> clazz) {
        return new Retrofit.Builder()
                .baseUrl(HttpManager.host(host))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())// RxJava使用
                .build()
                .create(clazz);
    }

    /** Signs the request path with the clock offset and a masked user id, RSA-encrypted. */
    public static String buildSign(String path) {
        String userId = UserInfo.MINE.user_id;
        // For a nine-character id "123456789", characters 0, 1, 2, 4 and 7 give "1*2#3!5$8"; ids
        // of 8 or fewer characters are used unchanged, and a null id enters the hash input as the
        // text "null".
        if (userId != null && userId.length() > 8) {
            userId = String.format(Locale.ROOT, "%c*%c#%c!%c$%c",
                    userId.charAt(0), userId.charAt(1), userId.charAt(2), userId.charAt(4), userId.charAt(7));
        }

        // Only the part before '?' is signed, so query parameters do not change the signature.
        int index = path.indexOf('?');
        if (index != -1) path = path.substring(0, index);

        // With path "/v1/version", local time 1000 and offset 500 this yields
        // "/v1/version-1500-1.0.0-"; the hash of that string plus the user id is appended before
        // encryption.
        path = path + "-" + (System.currentTimeMillis() + config.timeOffset) + "-1.0.0-";
        byte[] md5 = (path + CryptoUtil.hashString(path + userId)).getBytes();
        return CryptoUtil.rsaEncrypt(md5, signKey);
    }

    public static class UserAgentInterceptor implements Interceptor {

        /**
         * The URI path already excludes the query; a fresh signature is computed for each request,
         * and header() replaces any User-Agent or source value already on the copy.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            // add signature
            String path = chain.request().url().uri().getPath();

            Request original = chain.request();
            Request request = original.newBuilder()
                    .header("User-Agent", buildUserAgent(buildSign(path)))
                    .header("source", config.packageName)
                    .build();

            return chain.proceed(request);
        }
    }

    /**
     * Example: server time 10500 with a local clock of 10000 stores 500, so later signatures use
     * local time plus 500 ms.
     */
    public static void setTimeOffset(long serverTime) {
        config.timeOffset = serverTime - System.currentTimeMillis();
    }

    public static void init(Context context) {
        // A stored id is reused; only when none is stored is one generated and saved, which keeps
        // the id the same across launches.
        config.deviceId = AuthPrefs.getDeviceId(context);
        if (config.deviceId == null) {
            config.deviceId = DeviceUtils.getDeviceId(context);
            AuthPrefs.setDeviceId(context, config.deviceId);
        }
        // Prefixes "0", so a SIM type of 1 becomes "01".
        config.simType = "0" + DeviceUtils.getSimType(context);
        try {
            Bundle metadata = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            // If the application info lookup throws, channel keeps its previous value, initially
            // "caishi".
            config.channel = metadata.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        config.packageName = context.getPackageName();
    }

    /**
     * Fills the header with the system agent, a fixed app tag, the channel, the current user's
     * credential, the device and SIM ids, the OS release and the signature token; netTypeId and
     * deviceTypeId are fixed values.
     */
    public static String buildUserAgent(String token) {
        return String.format(Locale.ROOT,
                "%s %s (agent:s;channel:%s;credential:%s;deviceId:%s;osTypeId:01;detailInfo:android;simTypeId:%s;netTypeId:%s;deviceTypeId:%s;osVersion:%s;token:%s)",
                config.userAgent, "LivePhoto/1.0.0", config.channel, UserInfo.MINE.credential,
                config.deviceId, config.simType, "UNKNOWN", "01", Build.VERSION.RELEASE, token);
    }
}
