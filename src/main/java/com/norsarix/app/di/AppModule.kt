/*
 * Hilt bindings for the app-wide preferences manager and the photo cropper.
 */
package com.norsarix.app.di

import android.content.Context
import com.norsarix.app.data.repository.LocalInventories
import com.norsarix.app.portrait.AndroidPhotoCropper
import com.norsarix.app.portrait.PhotoCropper
import com.norsarix.app.util.PreferencesManager
import com.norsarix.app.util.ServiceEndpoints
import dagger.Lazy
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * One manager is shared app-wide, built with the built-in endpoints and a lambda that reads
     * the LocalInventories store. Because dagger.Lazy defers creation, LocalInventories is created
     * only when the lambda first runs, not when the manager is built.
     */
    @Provides
    @Singleton
    fun providePreferencesManager(
        @ApplicationContext context: Context,
        local: dagger.Lazy<LocalInventories>,
    ): PreferencesManager = PreferencesManager(context, ServiceEndpoints.builtIn) { local.get().store }

    /**
     * Unscoped, but it always returns the AndroidPhotoCropper object itself.
     */
    @Provides
    fun providePhotoCropper(): PhotoCropper = AndroidPhotoCropper
}
