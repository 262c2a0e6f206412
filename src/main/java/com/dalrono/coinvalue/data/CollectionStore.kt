package com.dalrono.coinvalue.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer

/** Persists the collection as JSON at <filesDir>/collection.json, photos in <filesDir>/photos/. */
class CollectionStore(private val context: Context) {

    private val serializer = ListSerializer(SavedCoin.serializer())
    private val file: File get() = File(context.filesDir, "collection.json")
    /**
     * Getter runs mkdirs on every access, so the folder exists before each photo write.
     */
    private val photosDir: File get() = File(context.filesDir, "photos").also { it.mkdirs() }

    /**
     * Any read or parse failure returns an empty list, the same as a missing file. An unreadable
     * file is first moved aside, so the next save can't overwrite the coins in it.
     */
    fun load(): List<SavedCoin> = runCatching {
        if (!file.exists()) emptyList()
        else Seed.json.decodeFromString(serializer, file.readText())
    }.getOrElse {
        file.renameTo(File(context.filesDir, "collection-${System.currentTimeMillis()}.bad.json"))
        emptyList()
    }

    fun save(all: List<SavedCoin>) {
        file.writeText(Seed.json.encodeToString(serializer, all))
    }

    fun savePhoto(bitmap: Bitmap): String {
        // A random UUID name keeps new photos from overwriting earlier ones.
        val f = File(photosDir, "${UUID.randomUUID()}.jpg")
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return f.absolutePath
    }

    /** Copies the content at [uri] into the photos folder; returns its absolute path, or null on failure. */
    fun importPhoto(uri: Uri): String? = runCatching {
        val f = File(photosDir, "${UUID.randomUUID()}.jpg")
        // A null stream throws here and is caught, so the call returns null.
        context.contentResolver.openInputStream(uri)!!.use { input ->
            f.outputStream().use { input.copyTo(it) }
        }
        f.absolutePath
    }.getOrNull()
}
