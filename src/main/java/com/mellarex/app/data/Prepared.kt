/*
 * Carries a file with its name, MIME type and optional media metadata; `thumb`, sizes, duration
 * and `poster` default to empty, zero or null. The class gives itself value semantics by hand:
 * copying, field-by-field equality, a matching hash and a readable string.
 */
package com.mellarex.app.data

import java.io.File

class Prepared(
    val file: File,
    val name: String,
    val mime: String,
    val thumb: String = "",
    val w: Int = 0,
    val h: Int = 0,
    val duration: Double = 0.0,
    val poster: File? = null,
) {
    /**
     * Builds a new instance that replaces only the named arguments, so `copy(w = 640)` keeps the
     * other seven fields unchanged.
     */
    fun copy(
        file: File = this.file,
        name: String = this.name,
        mime: String = this.mime,
        thumb: String = this.thumb,
        w: Int = this.w,
        h: Int = this.h,
        duration: Double = this.duration,
        poster: File? = this.poster,
    ): Prepared = Prepared(file, name, mime, thumb, w, h, duration, poster)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Prepared) return false

        if (file != other.file) return false
        if (name != other.name) return false
        if (mime != other.mime) return false
        if (thumb != other.thumb) return false
        if (w != other.w) return false
        if (h != other.h) return false
        // `compareTo` treats NaN as equal to NaN and 0.0 as different from -0.0, which stays
        // consistent with `duration.hashCode()` below.
        if (duration.compareTo(other.duration) != 0) return false
        if (poster != other.poster) return false

        return true
    }

    /**
     * Folds the fields with multiplier 31 in the same order `equals` checks them, so equal
     * instances hash alike; a null `poster` adds 0.
     */
    override fun hashCode(): Int {
        var result = file.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + mime.hashCode()
        result = 31 * result + thumb.hashCode()
        result = 31 * result + w
        result = 31 * result + h
        result = 31 * result + duration.hashCode()
        result = 31 * result + (poster?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "Prepared(file=$file, name=$name, mime=$mime, thumb=$thumb, w=$w, h=$h, duration=$duration, poster=$poster)"
}
