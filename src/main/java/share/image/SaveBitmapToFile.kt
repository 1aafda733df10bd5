/*
 * Names each PNG by the current millisecond, so separate shares get separate files.
 */
package share.image

import android.graphics.Bitmap
import com.xiangzi.libcommon.AppGlobals
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes [bitmap] as a PNG into a new file under the app's cache folder, share_image/ (the folder
 * that res/xml/file_paths.xml gives the FileProvider). Returns null when it can't be written.
 */
fun saveBitmapToFile(bitmap: Bitmap): File? = try {
    val dir = File(AppGlobals.getApplication().cacheDir, "share_image")
    // The result of mkdirs is ignored: if a plain file already holds this path, opening the stream
    // throws FileNotFoundException, an IOException, which gives null.
    dir.mkdirs()
    val file = File(dir, "share_${System.currentTimeMillis()}.png")
    // takeIf keeps the file only when compress reports success.
    file.takeIf { FileOutputStream(it).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) } }
} catch (e: IOException) {
    null
}
