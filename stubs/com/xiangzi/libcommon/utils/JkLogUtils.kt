// Stand-in for the maker's common library, which no registry serves: just what this project calls.
package com.xiangzi.libcommon.utils

import android.util.Log

object JkLogUtils {
    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
