/*
 * HttpManager builds one OkHttpClient and one Retrofit when constructed, then creates Retrofit
 * service proxies on demand and caches one per interface class. getInstance lazily makes a shared
 * instance with double-checked locking. A request from a proxy passes through the server-override
 * interceptor, then the logging interceptor, then goes to the network. getMessage replaces text
 * that names common network exceptions with a localized error string.
 */
package com.dormefen.sdk.abroadlib.http;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dormefen.sdk.abroadlib.util.ResourceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpManager {
    private final OkHttpClient okHttpClient;
    private Retrofit retrofit;
    /**
     * Holds one proxy per service interface. It is read and written only inside the synchronized
     * getApiService.
     */
    private final Map<Class<?>, Object> map = new HashMap<>();


    /**
     * volatile makes sure a thread that sees a non-null instance also sees it fully built, which
     * double-checked locking relies on.
     */
    public static volatile HttpManager instance;   // 唯一实例
    public static HttpManager getInstance() {
        if (instance ==null){
            synchronized (HttpManager.class){
                // This second check, inside the lock, keeps two threads that both passed the first
                // check from building two instances.
                if (instance ==null){
                    instance =new HttpManager();
                }
            }
        }
        return instance;
    }
    /**
     * The client must exist before initRetrofitClient, which passes it to the Retrofit builder.
     */
    public HttpManager(){
        okHttpClient = createOkHttpClient();
        initRetrofitClient();
    }

    @NonNull
    public OkHttpClient createOkHttpClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs only request lines and response status, with no headers or bodies.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                // The system property dormefen.server (an origin such as http://127.0.0.1:8080) sends
                // every request there instead, with the same path and query.
                .addInterceptor(chain -> {
                    // The property is read on every request, so setting it takes effect without
                    // rebuilding the client. If it is unset or does not parse as a URL, origin is
                    // null and the request goes through untouched.
                    HttpUrl origin = HttpUrl.parse(System.getProperty("dormefen.server", ""));
                    HttpUrl url = chain.request().url();
                    return chain.proceed(origin == null ? chain.request() : chain.request().newBuilder()
                            .url(url.newBuilder().scheme(origin.scheme()).host(origin.host()).port(origin.port()).build()).build());
                })
                .addInterceptor(httpLoggingInterceptor)
                .build();
    }

    public void initRetrofitClient() {
        this.retrofit = new Retrofit.Builder()
                .baseUrl(ProtocolConfig.DOMAIN)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())//设置使用Gson解析(记得加入依赖)
                .build();
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getApiService(Class<T> clazz) {
        // The lookup and the insert happen under one lock, so each interface class gets exactly
        // one proxy.
        Object object = this.map.get(clazz);
        if (object == null) {
            object = this.retrofit.create(clazz);
            this.map.put(clazz, object);
        }
        return (T) object;
    }

    /**
     * Replaces network error messages with the localized network error text.
     *
     * @param message errorBody
     */
    public static String getMessage(Context context, String message) {
        // These are substring checks, so "java.net.UnknownHostException: host" maps to the
        // localized text. message must be non-null.
        if (message.contains("HTTP 404 Not Found")
                || message.contains("ConnectException")
                || message.contains("HttpException")
                || message.contains("SocketTimeoutException")
                || message.contains("SSLHandshakeException")
                || message.contains("UnknownHostException")
                || message.contains("SocketException")
                || message.contains("InterruptedIOException")
                || message.contains("EOFException")
                || message.contains("BindException")
                ) {
            // Looks up the string resource named network_error through ResourceUtil.
            return context.getString(ResourceUtil.getStringId(context, "network_error"));
        }
        return message;
    }
}
