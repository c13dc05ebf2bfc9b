/*
 * Stand-in for ListResult of com.google.firebase:firebase-storage, which no registry serves; written from
 * this app's calls (_main/_info/billing/MoreItemDialogFragment.kt): the references that listAll() found.
 */
package com.google.firebase.storage

/**
 * Firebase's ListResult also has prefixes and a page token; this one has neither.
 */
class ListResult internal constructor(val items: List<StorageReference>)
