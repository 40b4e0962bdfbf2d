/*
 * Hilt supplies one app-wide OkHttpClient, so every injection point in the singleton component
 * shares the same configured client.
 */
package com.norsarix.app.data.remote

import com.norsarix.app.telemetry.ClientTelemetry
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object ApiModule {

    /**
     * Telemetry's interceptor wraps each request; reads and writes get 60 seconds, twice the
     * 30-second connect limit.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(telemetry: ClientTelemetry): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(telemetry.interceptor())
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

}
