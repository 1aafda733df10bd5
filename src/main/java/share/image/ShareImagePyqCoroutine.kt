/*
 * Saves the bitmap on the IO dispatcher, turns the file into a URI and sends it with ACTION_SEND
 * to the ShareToTimeLineUI activity of com.tencent.mm. When launching that activity throws, a
 * system chooser gets the URI instead. A null result from saving ends the call without sharing.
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
import com.xiangzi.libcommon.utils.JkLogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareImagePyq(
    bitmap: Bitmap,
    activity: Activity
) {
    val data = withContext(Dispatchers.IO) {
        saveBitmapToFile(bitmap)
    }
    Log.i("TAG", "data = ${data?.path}")
    if (data!=null){
        val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    AppGlobals.getApplication(),
                    "cn.zfzq.azf.ykkd_file_provider",
                    data
                )
            } else {
                Uri.fromFile(data)
            }
            JkLogUtils.i("TAG","uri = $uri")
            val intent =  Intent()
            val comp =  ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI")
            intent.component = comp
            intent.action = Intent.ACTION_SEND
            intent.type = "image/*"
            // The read permission lets the receiving app open the content URI. Because flags is
            // assigned rather than added to, this replaces any flags set earlier.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // Any exception here, such as the target not being installed, leads to the chooser.
            activity.startActivity(intent)
        } catch (ex: Exception) {
            // WeChat could not be launched: fall back to the system chooser
            JkLogUtils.i("TAG","error : ${ex.message}")
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(Intent.createChooser(intent, "分享"))
        }
    }
}
