/*
 * Turns a resource id into a readable name of the form "@[package:]type/entry". It falls back to
 * "#" plus the id in hex when no Resources object is given or the id cannot be resolved.
 */
package app.resources

import android.content.res.Resources

object ResourceNames {
    @Suppress("NOTHING_TO_INLINE")
    private inline fun toHexId(id: Int): String {
        // Hex is lowercase and unpadded, so 0x7f020001 gives "#7f020001".
        return "#${Integer.toHexString(id)}"
    }

    @JvmStatic
    fun getResourceName(resources: Resources?, resourceId: Int): String {
        if (resources == null) {
            return toHexId(resourceId)
        }
        var packagePrefix = ""
        var packageSuffix = ""
        // 0x7f is the application's own package; other packages are written out
        if (getPackageId(resourceId) != 0x7f) {
            packagePrefix = resources.getResourcePackageName(resourceId)
            packageSuffix = ":"
        }
        val typeName = resources.getResourceTypeName(resourceId)
        val entryName = resources.getResourceEntryName(resourceId)
        // The capacity is the exact length of the result: "@", the optional prefix and ":", the
        // type, "/" and the entry.
        return StringBuilder(
            packagePrefix.length + 1 + packageSuffix.length
                    + typeName.length + 1 + entryName.length
        ).apply {
            append('@').append(packagePrefix).append(packageSuffix)
                .append(typeName).append('/').append(entryName)
        }.toString()
    }

    @JvmStatic
    fun getResourceNameOrId(resources: Resources?, resourceId: Int): String {
        return try {
            getResourceName(resources, resourceId)
        } catch (t: Resources.NotFoundException) {
            toHexId(resourceId)
        }
    }

    private fun getPackageId(resourceId: Int): Int {
        // The package id is the top byte, so 0x7f020001 ushr 24 and 0xff gives 0x7f.
        return resourceId ushr 24 and 0xff
    }
}
