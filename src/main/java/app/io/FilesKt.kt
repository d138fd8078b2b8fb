/*
 * java.io.File helpers: bottom-up delete, the name cut at its last dot, and path joining that adds
 * at most one separator, with a rooted relative path returned unchanged.
 */
package app.io

import java.io.File

// Children are visited before their directory, so directories are empty when deleted
fun File.deleteRecursively() = walkBottomUp().fold(true) { acc, file -> (file.delete() || !file.exists()) && acc }

/**
 * A name with no dot comes back whole; "a.tar.gz" gives "a.tar".
 */
val File.nameWithoutExtension: String get() {
    return name.substringBeforeLast(".")
}

fun File.resolve(relative: File): File {

    if (relative.isRooted) return relative
    val baseName = toString()
    return if (baseName.isEmpty() || baseName.endsWith(File.separatorChar))
        File(baseName + relative)
    else
        File(baseName + File.separatorChar + relative)
}

fun File.resolve(relative : String): File = resolve(File(relative))
