/*
 * Shares a possibly null bitmap to the ShareToTimeLineUI activity of com.tencent.mm, saving it to
 * a file on the IO dispatcher first. If that launch throws, it falls back to the system chooser.
 * One URI serves both the direct intent and the fallback.
 */
package share.image

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.xiangzi.libcommon.AppGlobals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareImagePyqResource(
    activity: Activity, resource: Bitmap?
) {
    val data = withContext(Dispatchers.IO) {
        // A null resource throws NullPointerException here, before the try, so the exception
        // reaches the caller rather than the chooser.
        saveBitmapToFile(resource!!)
    }
    Log.i("TAG", "data = ${data?.path}")
    if (data != null) {
        // getUriForFile sits outside the try, so its IllegalArgumentException for a file outside
        // the provider's configured paths also reaches the caller.
        val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                AppGlobals.getApplication(), "cn.zfzq.azf.ykkd_file_provider", data
            )
        } else {
            Uri.fromFile(data)
        }

        val thread = Thread.currentThread()
        Log.d("AA", "协程测试 开始执行，线程：${thread.name}")

        try {

            val shareIntent = Intent()
            val comp = ComponentName(
                "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"
            )
            shareIntent.component = comp
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "image/*"
            shareIntent.flags =
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            activity.startActivity(shareIntent)
        } catch (ex: Exception) {
            // WeChat could not be launched: fall back to the system chooser
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(Intent.createChooser(intent, "分享"))
        }
    }
}
