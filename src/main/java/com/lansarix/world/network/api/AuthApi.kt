/*
 * Declares the sign-in endpoints: registration, login by password, by SMS-style code or by one-key
 * token, the machine check and logout. Every reply except logout's uses the shared wrapper with a
 * typed payload.
 */
package com.lansarix.world.network.api

import com.lansarix.world.network.BaseResponse
import com.lansarix.world.network.EmptyData
import com.lansarix.world.network.model.LoginData
import com.lansarix.world.network.model.MachineCheckData

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

// ============================================================
// 接口定义
// ============================================================
interface AuthApi {

    // ---- 登录模块 ----

    @FormUrlEncoded
    @POST("api/register.php")
    suspend fun register(
        @Field("orgname") orgname: String,
        @Field("machineid") machineid: String,
        @Field("phone") phone: String,
        @Field("password") password: String,
        @Field("confirm_password") confirmPassword: String
    ): Response<BaseResponse<LoginData>>

    /**
     * All login variants return the same LoginData payload, so callers can handle their results
     * one way.
     */
    @FormUrlEncoded
    @POST("api/login.php")
    suspend fun loginByPassword(
        @Field("phone") phone: String,
        @Field("password") password: String
    ): Response<BaseResponse<LoginData>>

    /**
     * A caller that omits type sends "login"; the field is always posted.
     */
    @FormUrlEncoded
    @POST("api/send_code.php")
    suspend fun sendCode(
        @Field("phone") phone: String,
        @Field("type") type: String = "login"
    ): Response<BaseResponse<EmptyData>>

    /**
     * A non-2xx reply comes back as an unsuccessful Response with no parsed body; only transport
     * failures throw.
     */
    @FormUrlEncoded
    @POST("api/login_verify.php")
    suspend fun loginByVerifyCode(
        @Field("phone") phone: String,
        @Field("code") code: String
    ): Response<BaseResponse<LoginData>>

    @FormUrlEncoded
    @POST("api/login_one_key.php")
    suspend fun loginOneKey(
        @Field("loginToken") loginToken: String
    ): Response<BaseResponse<LoginData>>

    /**
     * The machine id travels as a URL query parameter, not as a form field.
     */
    @GET("api/check_machine.php")
    suspend fun checkMachine(
        @Query("machineid") machineid: String
    ): Response<BaseResponse<MachineCheckData>>

    /**
     * With no form annotation and no body parameter, Retrofit posts an empty body; the token
     * string goes unchanged into the Authorization header.
     */
    @POST("api/logout.php")
    suspend fun logout(@Header("Authorization") token: String): Response<BaseResponse<EmptyData>>

}
