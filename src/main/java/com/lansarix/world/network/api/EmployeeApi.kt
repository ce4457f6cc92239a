/*
 * Declares employee endpoints: a filtered, paged list, a single lookup, create, update, delete,
 * import by multipart file upload and export as a raw download. Create and update post the same
 * profile fields, except that only create sends empno and only update sends empid. Every call
 * takes the token string as the Authorization header value.
 */
package com.lansarix.world.network.api

import com.lansarix.world.network.BaseResponse
import com.lansarix.world.network.EmptyData
import com.lansarix.world.network.model.EmpIdData
import com.lansarix.world.network.model.EmployeeListItem
import com.lansarix.world.network.model.EmployeePageData
import com.lansarix.world.network.model.ImportResultData

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * getEmployees always sends every filter, because Retrofit drops only null query values and every
 * default here is non-null; a caller that omits a filter sends its default, such as status=-1 and
 * include_sub=1.
 */
interface EmployeeApi {
    // ---- 员工管理 ----

    @GET("api/get_employees.php")
    suspend fun getEmployees(
        @Header("Authorization")           token: String,
        @Query("page")                     page: Int,
        @Query("page_size")                pageSize: Int,
        @Query("empno")                    empno: String = "",
        @Query("empname")                  empname: String = "",
        @Query("status")                   status: Int = -1,
        @Query("deptid")                   deptid: Int = 0,
        @Query("include_sub")              includeSub: Int = 1
    ): Response<BaseResponse<EmployeePageData>>

    /**
     * Looks up one record by empid, sent as a query parameter, and types it as EmployeeListItem.
     */
    @GET("api/get_one_employee.php")
    suspend fun getOneEmployee(
        @Header("Authorization") token: String,
        @Query("empid") empid: Int
    ): Response<BaseResponse<EmployeeListItem>>

    /**
     * All thirteen form fields are always posted. Dates and idcardno go as plain strings, so their
     * format is whatever the caller passes, and flags such as canLogin go as integers.
     */
    @FormUrlEncoded
    @POST("api/add_employee.php")
    suspend fun addEmployee(
        @Header("Authorization")           token: String,
        @Field("empno")                    empno: String,
        @Field("empname")                  empname: String,
        @Field("deptid")                   deptid: Int,
        @Field("identid")                  identid: Int,
        @Field("positid")                  positid: Int,
        @Field("status")                   status: Int,
        @Field("can_login")                canLogin: Int,
        @Field("gender")                   gender: Int,
        @Field("idcardno")                 idcardno: String,
        @Field("birthdate")                birthdate: String,
        @Field("hiredate")                 hiredate: String,
        @Field("remark")                   remark: String
    ): Response<BaseResponse<EmpIdData>>

    /**
     * Same fields as addEmployee, but keyed by empid and without empno, so this call carries no
     * employee number.
     */
    @FormUrlEncoded
    @POST("api/update_employee.php")
    suspend fun updateEmployee(
        @Header("Authorization")           token: String,
        @Field("empid")                    empid: Int,
        @Field("empname")                  empname: String,
        @Field("deptid")                   deptid: Int,
        @Field("identid")                  identid: Int,
        @Field("positid")                  positid: Int,
        @Field("status")                   status: Int,
        @Field("can_login")                canLogin: Int,
        @Field("gender")                   gender: Int,
        @Field("idcardno")                 idcardno: String,
        @Field("birthdate")                birthdate: String,
        @Field("hiredate")                 hiredate: String,
        @Field("remark")                   remark: String
    ): Response<BaseResponse<EmptyData>>

    /**
     * Deletes by empid alone; the reply carries only the EmptyData placeholder.
     */
    @FormUrlEncoded
    @POST("api/delete_employee.php")
    suspend fun deleteEmployee(
        @Header("Authorization") token: String,
        @Field("empid") empid: Int
    ): Response<BaseResponse<EmptyData>>

    @Multipart
    @POST("api/import_employees.php")
    suspend fun importEmployees(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part
    ): Response<BaseResponse<ImportResultData>>

    @Streaming
    @GET("api/export_employees.php")
    suspend fun exportEmployees(
        @Header("Authorization") token: String
    ): Response<ResponseBody>

}
