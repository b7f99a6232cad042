// Stand-in for React Native, the host that loads these modules and runs their JavaScript; it cannot
// run on the JVM, so this holds only the members that the modules and MainActivity call.
package com.facebook.react.bridge

/** Marks a module method that JavaScript may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
