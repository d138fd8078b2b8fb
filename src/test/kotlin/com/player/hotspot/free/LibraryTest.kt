/*
 * Robolectric tests of the ad daily caps and of library helpers: JobFuture, the handler factory
 * and dispatcher, the file and line-reading extensions, resource naming and the signature digest.
 * The caps test clears the preference counts before each case and checks PlayAd.hasReachedLimit at
 * its edges. It then loads and shows a Win ad to push the count over the cap.
 */
package com.player.hotspot.free

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.Signature
import android.os.Looper
import app.future.JobFuture
import app.handler.MainHandlerDispatcher
import app.handler.MainHandlerFactory
import app.io.LineSequence
import app.io.deleteRecursively
import app.io.nameWithoutExtension
import app.io.resolve
import app.resources.ResourceNames
import app.signature.AppSignature
import com.player.hotspot.free.android.R
import com.player.hotspot.free.playad.PlayAd
import com.player.hotspot.free.playad.PlayAd.AdType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException

/**
 * The ad caps and the library parts. The caps test must be the first in its run to use the ad
 * counts, which bind to the first application.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun adCapsTripPastTheirEdgesAndStopLoads() {
        // The counts live in the preferences named after app_name, opened in mode 0 (private).
        val counts = app.getSharedPreferences(app.getString(R.string.app_name), 0)
        // Each case starts from cleared counts, so the results do not add up across calls.
        fun reached(shown: Map<AdType, Int>, repeats: Map<AdType, Int> = emptyMap()): Boolean {
            counts.edit().clear().commit()
            shown.forEach { (type, n) -> repeat(n) { PlayAd.playSlot.increaseDailyCount(type) } }
            repeats.forEach { (type, n) -> repeat(n) { PlayAd.playSlot.increaseDailyRepeatCount(type) } }
            return PlayAd.hasReachedLimit()
        }
        // Ten shows of Play stay under the cap; eleven trip it.
        assertFalse(reached(mapOf(AdType.Play to 10)))
        assertTrue(reached(mapOf(AdType.Play to 11)))
        // Repeat counts are checked apart from shows: two Win, two Fail and one Video stay under
        // the cap.
        assertFalse(reached(emptyMap(), mapOf(AdType.Win to 2, AdType.Fail to 2, AdType.Video to 1)))
        // Three Win repeats on their own trip the cap.
        assertTrue(reached(emptyMap(), mapOf(AdType.Win to 3)))
        // A second Video repeat, added to the mix that stayed under, trips it.
        assertTrue(reached(emptyMap(), mapOf(AdType.Win to 2, AdType.Fail to 2, AdType.Video to 2)))
        // Ten shows of each of four types, forty in all, stay under the cap; one Win show on top
        // trips it.
        val forty = mapOf(AdType.Play to 10, AdType.GameBegin to 10, AdType.GameWin to 10, AdType.Video to 10)
        assertFalse(reached(forty))
        assertTrue(reached(forty + (AdType.Win to 1)))
        // Yesterday's counts are not today's.
        val yesterday = SimpleDateFormat("yyyy.MMMM-dd", Locale.ENGLISH).format(Date(System.currentTimeMillis() - 86_400_000))
        // Keys put the day, in yyyy.MMMM-dd form, before the type name, so 50 Play shows stored
        // under yesterday's prefix are not counted today.
        counts.edit().clear().putInt("${yesterday}Play", 50).commit()
        assertFalse(PlayAd.hasReachedLimit())

        // The eighth Win loads and, shown, is counted: the ninth trips the cap and fails to load.
        assertFalse(reached(mapOf(AdType.Win to 8)))
        // With eight Win shows counted and a unit name set, load goes ahead to the SDK.
        PlayAd.adNames[AdType.Win] = "unit-win"
        var failed = false
        // setCallbacks replaces any earlier callbacks, so only this listener can mark a fail.
        PlayAd.winSlot.setCallbacks(PlayAd.winSlot.PlayAdCallbacks().apply { gameFailListener = { failed = true } })
        PlayAd.winSlot.load()
        looper.idle()
        assertFalse(failed)
        // Showing clears the held ad and raises the Win count to nine.
        PlayAd.winSlot.show(Robolectric.buildActivity(Activity::class.java).get())
        looper.idle()
        assertTrue(PlayAd.hasReachedLimit())
        // Fresh callbacks are attached because load reports to whichever callbacks were attached
        // last.
        PlayAd.winSlot.setCallbacks(PlayAd.winSlot.PlayAdCallbacks().apply { gameFailListener = { failed = true } })
        PlayAd.winSlot.load()
        looper.idle()
        // With no ad held, load now takes the hasReachedLimit branch and reports fail without
        // calling the SDK.
        assertTrue(failed)
    }

    @Test
    fun jobFutureFollowsItsJob() {
        val done = Job()
        // The result is set before the job completes, and get returns it once the job is done.
        val value = JobFuture<String>(done).apply { setResult("value") }
        done.complete()
        assertEquals("value", value.get())
        val cancelled = Job()
        val cancelledFuture = JobFuture<String>(cancelled)
        cancelled.cancel()
        // Cancelling the job cancels the future.
        assertTrue(cancelledFuture.isCancelled)
        val failed = Job()
        val failedFuture = JobFuture<String>(failed)
        failed.completeExceptionally(RuntimeException(IOException("disk")))
        // The ExecutionException's cause is the inner IOException, whose message is "disk", not
        // the RuntimeException wrapper.
        assertEquals("disk", assertThrows(ExecutionException::class.java) { failedFuture.get() }.cause?.message)
    }

    @Test
    fun mainDispatcherPostsResumesAfterDelayAndDropsCancelledPosts() {
        // The true flag makes the handler's messages asynchronous, as the next assertion checks.
        val handler = MainHandlerFactory.createHandler(Looper.getMainLooper(), true)
        val message = handler.obtainMessage()
        handler.sendMessage(message)
        assertTrue(message.isAsynchronous)
        looper.idle()

        // This is the plain, non-immediate dispatcher: launch posts, so nothing runs until the
        // looper idles.
        val dispatcher = MainHandlerDispatcher(handler)
        var steps = 0
        CoroutineScope(dispatcher).launch {
            steps++
            delay(1000)
            steps++
        }
        assertEquals(0, steps)
        looper.idle()
        assertEquals(1, steps)
        // The resume was posted for 1000 ms later, so advancing the clock by 1000 ms runs the
        // second step.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(2, steps)
        val waiting = CoroutineScope(dispatcher).launch { delay(1000) }
        looper.idle()
        waiting.cancel()
        looper.idle()
        // Cancelling removed the pending resume, so no task is left queued.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun fileHelpers() {
        // Only the last extension is dropped.
        assertEquals("a.tar", File("dir/a.tar.gz").nameWithoutExtension)
        assertEquals("a", File("a").nameWithoutExtension)
        // An absolute child replaces the base entirely.
        assertEquals(File("/abs/x"), File("base").resolve("/abs/x"))
        assertEquals(File("base/x"), File("base").resolve("x"))
        // An empty base yields the child on its own.
        assertEquals(File("x"), File("").resolve("x"))
        val tree = Files.createTempDirectory("tree").toFile()
        File(tree, "a/b").mkdirs()
        File(tree, "a/b/c").writeText("c")
        // Deletes the nested directories and the file too, returning true.
        assertTrue(tree.deleteRecursively())
        assertFalse(tree.exists())
    }

    @Test
    fun lineSequenceReadsItsLinesOnce() {
        val lines = LineSequence(BufferedReader(StringReader("a\nb\n")))
        assertEquals(listOf("a", "b"), lines.toList())
        // The sequence reads its reader only once, so a second pass is empty and a fresh iterator
        // has nothing to give.
        assertEquals(emptyList<String>(), lines.toList())
        assertThrows(NoSuchElementException::class.java) { lines.iterator().next() }
    }

    @Test
    fun resourceNames() {
        val resources = app.resources
        // A named resource comes back as @type/name; a framework resource also carries the
        // android: package.
        assertEquals("@drawable/game_win", ResourceNames.getResourceNameOrId(resources, R.drawable.game_win))
        assertEquals("@android:color/white", ResourceNames.getResourceNameOrId(resources, android.R.color.white))
        // An id with no resource falls back to # and the id in hex, and so does a call with null
        // Resources.
        assertEquals("#7f0fffff", ResourceNames.getResourceNameOrId(resources, 0x7f0fffff))
        assertEquals("#7f010002", ResourceNames.getResourceName(null, 0x7f010002))
    }

    @Test
    fun appSignatureDigestsEachSignature() {
        // Two signatures of made-up bytes; the expected string holds one encoded digest per
        // signature, separated by a colon.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(byteArrayOf(1, 2)), Signature(byteArrayOf(3)))
        assertEquals("DKYj4oVfLHXIQq0wL+gg5BtNGX0=\n:mEKSavfKCozKEmBPlFQU8HsB4T0=\n", AppSignature.getSignatureDigest(app))
        // A package the manager does not know yields an empty string.
        assertEquals("", AppSignature.getSignatureDigest(object : ContextWrapper(app) {
            override fun getPackageName() = "no.such.app"
        }))
    }
}
