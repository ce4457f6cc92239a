/*
 * Declares department listing, creation, update and deletion. Each call puts the caller's token
 * string unchanged into the Authorization header and gets back the shared wrapper.
 */
package com.lansarix.world.network.api

import com.lansarix.world.network.BaseResponse
import com.lansarix.world.network.EmptyData
import com.lansarix.world.network.model.DepartmentItem
import com.lansarix.world.network.model.DeptIdData

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface DepartmentApi {
    // ---- 部门管理 ----

    @GET("api/get_departments.php")
    suspend fun getDepartments(
        @Header("Authorization") token: String
    ): Response<BaseResponse<List<DepartmentItem>>>

    /**
     * Unlike update and delete, the reply carries a DeptIdData payload rather than EmptyData.
     */
    @FormUrlEncoded
    @POST("api/add_department.php")
    suspend fun addDepartment(
        @Header("Authorization") token: String,
        @Field("deptname") deptname: String,
        @Field("parentid") parentid: Int
    ): Response<BaseResponse<DeptIdData>>

    /**
     * All three fields are required and always posted, so to change only the name or only the
     * parent the caller still passes the other's current value.
     */
    @FormUrlEncoded
    @POST("api/update_department.php")
    suspend fun updateDepartment(
        @Header("Authorization") token: String,
        @Field("deptid") deptid: Int,
        @Field("deptname") deptname: String,
        @Field("parentid") parentid: Int
    ): Response<BaseResponse<EmptyData>>

    /**
     * Only the id is posted; the wrapper's data is the EmptyData placeholder.
     */
    @FormUrlEncoded
    @POST("api/delete_department.php")
    suspend fun deleteDepartment(
        @Header("Authorization") token: String,
        @Field("deptid") deptid: Int
    ): Response<BaseResponse<EmptyData>>
}
