/*
 * Builds a string of SHA1 digests of the app's signing certificates, each Base64-encoded and
 * joined by colons. It returns an empty string when the package or the algorithm lookup fails.
 */
package app.signature

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AppSignature {
    @JvmStatic
    fun getSignatureDigest(ctx: Context): String {
        try {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
            val buf = StringBuilder()
            val md = MessageDigest.getInstance("SHA1")
            for (signature in info.signatures) {
                md.update(signature.toByteArray())
                // digest() resets md, so each entry hashes only its own signature. Base64.DEFAULT
                // ends each entry with a newline.
                buf.append(Base64.encodeToString(md.digest(), Base64.DEFAULT)).append(":")
            }

            if (buf.isNotEmpty()) buf.setLength(buf.length - 1)
            return buf.toString()
        } catch (e: PackageManager.NameNotFoundException) {

        } catch (e: NoSuchAlgorithmException) {

        }
        return ""
    }
}
