/*
 * Stand-in for FirebaseStorage of com.google.firebase:firebase-storage, which no registry serves; written
 * from this app's calls (_main/_info/billing/MoreItemDialogFragment.kt). The bucket is a local folder
 * named by the JVM system property "firebase.storage.root"; nothing goes over the network.
 */
package com.google.firebase.storage

import java.io.File
import java.io.IOException

class FirebaseStorage private constructor() {

    /** The bucket's root folder; fails like an unreachable bucket when unset or missing. */
    internal val root: File
        get() {
            val path = System.getProperty(ROOT_PROPERTY)
                    ?: throw IOException("Storage bucket unreachable: $ROOT_PROPERTY is not set")
            return File(path).takeIf { it.isDirectory }
                    ?: throw IOException("Storage bucket unreachable: $path")
        }

    fun getReference(): StorageReference = StorageReference(this, "")

    fun getReference(location: String): StorageReference = getReference().child(location)

    companion object {
        private const val ROOT_PROPERTY = "firebase.storage.root"

        private val storage by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = storage
    }
}
