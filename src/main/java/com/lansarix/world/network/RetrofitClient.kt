/*
 * Builds one shared HTTP client and, on first use, the Retrofit proxy behind every endpoint, with
 * Gson turning JSON bodies into the response classes.
 */
package com.lansarix.world.network

import com.lansarix.world.BuildConfig

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// ============================================================
// Retrofit 单例
// ============================================================
object RetrofitClient {

    private const val BASE_URL = "https://service.example/main_api/"

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Bodies and headers carry passwords and tokens, so only a debug build logs them.
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Every call goes through this one client and shares its connection pool; each timeout limits
     * a single phase, and the read limit applies to each read, not to the whole response.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Built on first access under the lazy lock, so the system property is read once and setting
     * it later has no effect.
     */
    val instance: ApiService by lazy {
        // The base URL must end with a slash or build() throws; relative paths such as
        // api/login.php then resolve beneath it.
        Retrofit.Builder()
            // The JVM property world.api.url points the app at another server, such as the one in stubs/.
            .baseUrl(System.getProperty("world.api.url", BASE_URL))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
