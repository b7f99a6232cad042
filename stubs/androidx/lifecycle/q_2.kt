// Stand-in for the minified AndroidX lifecycle library, which no registry serves under these names.
package androidx.lifecycle

/** The lifecycle owner: a type only, since nothing here asks an owner for its lifecycle. */
interface q_2
