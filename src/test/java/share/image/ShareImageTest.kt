/*
 * Runs the four share calls against a Robolectric activity and checks the one Intent each of them
 * starts. Every test runs the suspend call under runBlocking, then takes the started Intent from
 * the activity's shadow. assertSendsImage checks that Intent's target, action, type and flags,
 * then reads the shared URI back through the content resolver and decodes the image. Chat shares
 * need no flags, Moments shares need read-grant plus new-task, and with WeChat unavailable each
 * call must wrap the send in a titled chooser. Nothing is started when the bitmap is null or its
 * cache folder cannot be created.
 */
package share.image

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareImageTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    private val grantAndNewTask = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
    /**
     * These are the same four calls as in the single tests, so the fallback test and the failure
     * test can loop over all of them.
     */
    private val calls = listOf<suspend () -> Unit>(
        { shareImage(bitmap, activity) },
        { shareImageResource(activity, bitmap) },
        { shareImagePyq(bitmap, activity) },
        { shareImagePyqResource(activity, bitmap) },
    )

    // FileProvider caches its roots per authority, and each test gets a new data folder.
    @Before
    fun clearFileProviderRoots() {
        // sCache is private and static, so it is opened by reflection and read with a null
        // receiver.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Each read removes the Intent from the shadow's queue, so a second read gives null unless
     * another activity was started.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    private fun assertSendsImage(intent: Intent, wechatUi: String?, flags: Int) {
        // A null wechatUi expects an Intent with no explicit component, as the chooser's inner
        // send has.
        assertEquals(wechatUi?.let { "com.tencent.mm/com.tencent.mm.ui.tools.$it" }, intent.component?.flattenToString())
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/*", intent.type)
        // Checks only that the given bits are set, so extra flags pass and a mask of 0 checks
        // nothing.
        assertEquals(flags, intent.flags and flags)
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://cn.zfzq.azf.ykkd_file_provider", "${uri.scheme}://${uri.authority}")
        val image = activity.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        // Pixel (2, 1) lies inside the 4×3 bitmap, so reading red there shows the stored PNG
        // decoded intact.
        assertEquals(listOf(4, 3, Color.RED), listOf(image.width, image.height, image.getPixel(2, 1)))
    }

    @Test
    fun shareImageSendsToWeChatChat() {
        runBlocking { shareImage(bitmap, activity) }
        assertSendsImage(started()!!, "ShareImgUI", 0)
    }

    @Test
    fun shareImageResourceSendsToWeChatChat() {
        runBlocking { shareImageResource(activity, bitmap) }
        assertSendsImage(started()!!, "ShareImgUI", 0)
    }

    @Test
    fun shareImagePyqSendsToMoments() {
        runBlocking { shareImagePyq(bitmap, activity) }
        assertSendsImage(started()!!, "ShareToTimeLineUI", grantAndNewTask)
    }

    @Test
    fun shareImagePyqResourceSendsToMoments() {
        runBlocking { shareImagePyqResource(activity, bitmap) }
        assertSendsImage(started()!!, "ShareToTimeLineUI", grantAndNewTask)
    }

    @Test
    fun eachCallFallsBackToTheChooserWhenWeChatIsMissing() {
        // With checkActivities on, starting an Intent that no registered activity resolves throws
        // ActivityNotFoundException, so the WeChat components fail. The chooser gets a resolve
        // entry so that the fallback itself can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
        for (call in calls) {
            runBlocking { call() }
            val chooser = started()!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("分享", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            assertSendsImage(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!, null, Intent.FLAG_ACTIVITY_NEW_TASK)
            // Exactly one activity is started per call: the chooser, with no WeChat attempt left
            // queued.
            assertNull(started())
        }
    }

    @Test
    fun nullBitmapToResourceCallsThrowsAndSharesNothing() {
        assertThrows(NullPointerException::class.java) { runBlocking { shareImageResource(activity, null) } }
        assertThrows(NullPointerException::class.java) { runBlocking { shareImagePyqResource(activity, null) } }
        assertNull(started())
    }

    @Test
    fun unwritableBitmapSharesNothing() {
        // A plain file at the share_image path makes saveBitmapToFile return null, so every call
        // must end without starting anything.
        File(activity.cacheDir, "share_image").writeText("a file where the folder should be")
        for (call in calls) runBlocking { call() }
        assertNull(started())
    }
}
