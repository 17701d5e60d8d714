/*
 * Declares a Retrofit HTTP interface of four endpoints, each returning a Call of ResponseSimple; a
 * Retrofit instance builds the implementation, and callers execute or enqueue each Call.
 */
package com.alrevo.medreminder.util;

import com.alrevo.medreminder.model.ResponseSimple;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Arguments become URL query parameters, and Retrofit drops any parameter whose value is null.
     */
    @GET("authcode")
    Call<ResponseSimple> getAuthCode(@Query("phone") String phone, @Query("sign") String sign, @Query("type") Integer type);

    /**
     * Each Field argument is sent as a form-encoded pair in the POST body.
     */
    @FormUrlEncoded
    @POST("patientsignup")
    Call<ResponseSimple> registerPatient(@Field("phone") String phone, @Field("code") String authCode, @Field("pwd") String pwd, @Field("nickname") String nickName);

    @FormUrlEncoded
    @POST("feedback")
    Call<ResponseSimple> addFeedback(@Field("userid") String id , @Field("boxid") String boxId , @Field("contact") String contact, @Field("text") String text, @Field("token") String token);

    @FormUrlEncoded
    @POST("resetpwd")
    Call<ResponseSimple> resetPassword(@Field("phone") String phone, @Field("code") String authCode, @Field("pwd") String pwd);
}
