package com.melvovio.app.utils

import android.app.Activity
import androidx.core.content.ContextCompat

object PermissionUtils {
    /** PERMISSION_GRANTED or PERMISSION_DENIED, as the permission stands now. */
    fun checkPermission(activity: Activity, permission: String): Int {
        // Only reads the current state; it never asks the user.
        return ContextCompat.checkSelfPermission(activity, permission)
    }
}
