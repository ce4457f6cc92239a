/*
 * Declares identity listing, creation, renaming and deletion. Each call sends the token as the
 * Authorization header and receives the shared wrapper, typed by what the call returns.
 */
package com.lansarix.world.network.api

import com.lansarix.world.network.BaseResponse
import com.lansarix.world.network.EmptyData
import com.lansarix.world.network.model.IdentityIdData
import com.lansarix.world.network.model.IdentityItem

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface IdentityApi {
    // ---- 身份管理 ----

    @GET("api/get_identities.php")
    suspend fun getIdentities(
        @Header("Authorization") token: String
    ): Response<BaseResponse<List<IdentityItem>>>

    /**
     * Only the name is posted; the reply's payload is IdentityIdData, not the EmptyData
     * placeholder.
     */
    @FormUrlEncoded
    @POST("api/add_identity.php")
    suspend fun addIdentity(
        @Header("Authorization") token: String,
        @Field("identname") identname: String
    ): Response<BaseResponse<IdentityIdData>>

    /**
     * Both identid and the new name are always sent; the server gets no other field to change.
     */
    @FormUrlEncoded
    @POST("api/update_identity.php")
    suspend fun updateIdentity(
        @Header("Authorization") token: String,
        @Field("identid") identid: Int,
        @Field("identname") identname: String
    ): Response<BaseResponse<EmptyData>>

    /**
     * Deletion posts nothing but identid, and the wrapper's data is EmptyData.
     */
    @FormUrlEncoded
    @POST("api/delete_identity.php")
    suspend fun deleteIdentity(
        @Header("Authorization") token: String,
        @Field("identid") identid: Int
    ): Response<BaseResponse<EmptyData>>
}
