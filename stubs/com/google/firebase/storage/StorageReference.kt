/*
 * Stand-in for StorageReference of com.google.firebase:firebase-storage, which no registry serves; written
 * from this app's calls (_main/_info/billing/MoreItemDialogFragment.kt): a path under the bucket's root
 * folder (see FirebaseStorage), whose files are listed and handed out as file:// Uris.
 */
package com.google.firebase.storage

import android.net.Uri

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {

    fun child(pathString: String): StorageReference =
            StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** The files directly under this path, by name; a path with nothing under it lists none. */
    fun listAll(): Task<ListResult> = try {
        // Sub-folders are left out here, where Firebase would list them as prefixes.
        val files = File(storage.root, path).listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()
        Tasks.forResult(ListResult(files.map { child(it.name) }))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    val downloadUrl: Task<Uri>
        get() = try {
            val file = File(storage.root, path).takeIf { it.isFile } ?: throw FileNotFoundException("Object does not exist: $path")
            Tasks.forResult(Uri.fromFile(file))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
}
