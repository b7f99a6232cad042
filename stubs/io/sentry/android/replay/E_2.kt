// Stand-in for the error reporter's minified replay SDK: the platform's window internals, found
// by reflection.
package io.sentry.android.replay

import java.lang.reflect.Field

object E_2 {
    /** The platform's decor view class, or null where it has none. */
    @JvmField
    val a: Lazy<Class<*>?> = lazy {
        try {
            Class.forName("com.android.internal.policy.DecorView")
        } catch (_: Throwable) {
            null
        }
    }

    /** The decor view's window field, made accessible, or null where the platform lacks it. */
    @JvmField
    val b_2: Lazy<Field?> = lazy {
        try {
            a.value?.getDeclaredField("mWindow")?.apply { isAccessible = true }
        } catch (_: Throwable) {
            null
        }
    }
}
