/*
 * Gathers the ComponentName of every activity, receiver, service and provider that the app's own
 * package declares, disabled ones included, into one set.
 */
package com.norsarix.app.identity

import android.content.ComponentName
import android.content.Context
import android.content.pm.ComponentInfo
import android.content.pm.PackageManager

fun appComponents(context: Context): Set<ComponentName> {
    // MATCH_DISABLED_COMPONENTS keeps disabled components in the result.
    val packageInfo = context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_ACTIVITIES or
            PackageManager.GET_RECEIVERS or
            PackageManager.GET_SERVICES or
            PackageManager.GET_PROVIDERS or
            PackageManager.MATCH_DISABLED_COMPONENTS
    )
    val components = buildList<ComponentInfo> {
        // Each array is null when the package declares none of that kind, so orEmpty adds nothing
        // instead of failing.
        addAll(packageInfo.activities.orEmpty())
        addAll(packageInfo.receivers.orEmpty())
        addAll(packageInfo.services.orEmpty())
        addAll(packageInfo.providers.orEmpty())
    }
    return components.map { ComponentName(context.packageName, it.name) }.toSet()
}
