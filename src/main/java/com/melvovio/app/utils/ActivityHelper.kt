package com.melvovio.app.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object ActivityHelper {
    /** Readies the activity for another app opening over it: hides the soft keyboard. */
    fun prepareLaunch(activity: Activity) {
        // With nothing focused there is no window token to hide the keyboard from, so nothing is
        // done.
        val focused = activity.currentFocus ?: return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(focused.windowToken, 0)
    }
}
