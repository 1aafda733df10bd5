/*
 * Saves a possibly null bitmap on the IO dispatcher and sends the resulting URI straight to the
 * ShareImgUI activity of com.tencent.mm. It falls back to a system chooser when that launch
 * throws, and a null save result ends the call silently.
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

suspend fun shareImageResource(
    activity: Activity,
    resource: Bitmap?
) {
    val data = withContext(Dispatchers.IO) {
        // A null resource throws NullPointerException inside withContext, and it propagates to the
        // caller uncaught.
        saveBitmapToFile(resource!!)
    }
    Log.i("TAG", "data = ${data?.path}")
    if (data != null) {
        // API 24 and up need a content URI from the FileProvider authority, while older versions
        // pass the raw file path.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                AppGlobals.getApplication(),
                "cn.zfzq.azf.ykkd_file_provider",
                data
            )
        } else {
            Uri.fromFile(data)
        }

        val thread = Thread.currentThread()
        Log.d("AA", "协程测试 开始执行，线程：${thread.name}")

        try {
            val intent = Intent()
            intent.type = "image/*"
            intent.component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            activity.startActivity(intent)
        } catch (ex: Exception) {
            // WeChat could not be launched: fall back to the system chooser
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // NEW_TASK lands on the wrapped intent, not on the chooser intent that is actually
            // started.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(Intent.createChooser(intent, "分享"))
        }
    }
}
