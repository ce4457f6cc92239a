/*
 * Declares position listing, creation, renaming and deletion. These calls work like the identity
 * ones, with positid and positname as the fields and the caller's token placed in the
 * Authorization header.
 */
package com.lansarix.world.network.api

import com.lansarix.world.network.BaseResponse
import com.lansarix.world.network.EmptyData
import com.lansarix.world.network.model.PositionIdData
import com.lansarix.world.network.model.PositionItem

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface PositionApi {
    // ---- 职位管理 ----

    @GET("api/get_positions.php")
    suspend fun getPositions(
        @Header("Authorization") token: String
    ): Response<BaseResponse<List<PositionItem>>>

    /**
     * Posts positname alone; a successful reply carries a PositionIdData payload.
     */
    @FormUrlEncoded
    @POST("api/add_position.php")
    suspend fun addPosition(
        @Header("Authorization") token: String,
        @Field("positname") positname: String
    ): Response<BaseResponse<PositionIdData>>

    /**
     * Renames by id. Both fields are required and always sent.
     */
    @FormUrlEncoded
    @POST("api/update_position.php")
    suspend fun updatePosition(
        @Header("Authorization") token: String,
        @Field("positid") positid: Int,
        @Field("positname") positname: String
    ): Response<BaseResponse<EmptyData>>

    /**
     * Removes a position given only its positid; the reply's data is the EmptyData placeholder.
     */
    @FormUrlEncoded
    @POST("api/delete_position.php")
    suspend fun deletePosition(
        @Header("Authorization") token: String,
        @Field("positid") positid: Int
    ): Response<BaseResponse<EmptyData>>
}
