package feedback.kit

import android.os.Build

/**
 * Lifts the hidden-API restriction for this process so [WindowRoots] can read
 * WindowManagerGlobal's window views. Best effort: a failure leaves the restriction in place.
 */
internal object HiddenApis {
    @Volatile
    private var unsealed = false

    fun unseal() {
        if (unsealed || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        unsealed = true
        try {
            // Called through reflection so the runtime treats the caller as the system.
            val forName = Class::class.java.getDeclaredMethod("forName", String::class.java)
            val getDeclaredMethod = Class::class.java.getDeclaredMethod(
                "getDeclaredMethod", String::class.java, arrayOf<Class<*>>()::class.java,
            )
            val vmRuntime = forName.invoke(null, "dalvik.system.VMRuntime") as Class<*>
            val getRuntime = getDeclaredMethod.invoke(vmRuntime, "getRuntime", null) as java.lang.reflect.Method
            val setExemptions = getDeclaredMethod.invoke(
                vmRuntime, "setHiddenApiExemptions", arrayOf<Class<*>>(Array<String>::class.java),
            ) as java.lang.reflect.Method
            // "L" is the prefix of every class signature, so every hidden member is exempt.
            setExemptions.invoke(getRuntime.invoke(null), arrayOf("L"))
        } catch (_: Throwable) {
        }
    }
}
