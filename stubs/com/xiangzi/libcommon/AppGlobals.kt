// Stand-in for the maker's common library, which no registry serves: just what this project calls.
package com.xiangzi.libcommon

import android.annotation.SuppressLint
import android.app.Application

object AppGlobals {
    /** The running Application, as the framework's ActivityThread holds it; no set-up call needed. */
    @SuppressLint("PrivateApi")
    @JvmStatic
    fun getApplication(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
}
