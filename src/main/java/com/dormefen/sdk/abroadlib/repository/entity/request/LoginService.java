/*
 * Declares the Retrofit calls the SDK makes to its server. initActive sends its map as a query
 * string in a GET to an absolute URL. Every other call is a form-encoded POST to a path relative
 * to the Retrofit base URL, carrying the two fields data and sign. Each call answers with the
 * XianyuBaseResponse envelope, whose payload callers decode with build.
 */
package com.dormefen.sdk.abroadlib.repository.entity.request;

import com.dormefen.sdk.abroadlib.repository.entity.reponse.XianyuBaseResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface LoginService {

    /**
     * Each map entry becomes one query parameter, and because the URL is absolute this request
     * does not use the base URL.
     */
    @GET("https://activation.example/api/sdk/activate.php")
    Call<XianyuBaseResponse> initActive(@QueryMap Map<String, Object> datas);

    /**
     * Callers prepare req_data and sign themselves; the interface only places them in the form
     * body under the names data and sign.
     */
    @FormUrlEncoded
    @POST("autologin")
    Call<XianyuBaseResponse> defaultLogin(@Field("data") String req_data, @Field("sign") String sign);

    @FormUrlEncoded
    @POST("changelogin")
    Call<XianyuBaseResponse> switchLogin(@Field("data") String req_data, @Field("sign") String sign);

    @FormUrlEncoded
    @POST("accountbind")
    Call<XianyuBaseResponse> bind(@Field("data") String req_data, @Field("sign") String sign);

    /**
     * 提交数据
     */
    @FormUrlEncoded
    @POST("pay/callback/")
    Call<XianyuBaseResponse> submitData(@Field("data") String req_data, @Field("sign") String sign);

    @FormUrlEncoded
    @POST("pay/type")
    Call<XianyuBaseResponse> payType(@Field("data") String req_data, @Field("sign") String sign);

    @FormUrlEncoded
    @POST("pay/order")
    Call<XianyuBaseResponse> payOrder(@Field("data") String req_data, @Field("sign") String sign);

    /**
     * payPlatform fills the {type} segment, so one method serves each platform; for example "xyz"
     * posts to pay/callback/xyz.
     */
    @FormUrlEncoded
    @POST("pay/callback/{type}")
    Call<XianyuBaseResponse> payCallback(@Path("type") String payPlatform, @Field("data") String req_data, @Field("sign") String sign);


}
