package com.melvovio.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import app.tabs.IconTextTabView
import com.melvovio.shellapptoberenamed5982.R
import localization.LocalizedStrings

/** The launcher: a row of tabs and the image picker. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, before any view is built, since LocalizedStrings reads this context and
        // throws if it is unset.
        LocalizedStrings.context = applicationContext
        setContentView(R.layout.activity_main)
        val tabs = requireViewById<LinearLayout>(R.id.tabs)
        tabs.addView(IconTextTabView(this, getString(R.string.tab_photos)))
        // true shows the badge from the start; the last argument becomes the tab's content
        // description.
        tabs.addView(IconTextTabView(this, getString(R.string.tab_messages), true, getString(R.string.tab_messages_new)))
        // Only on first creation: after recreation the fragment manager restores the picker
        // itself, and adding it again would put a second one in the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.picker, ImagePickerFragment()).commit()
        }
    }

    // The picker starts the camera, the gallery and the permission requests on this activity,
    // so their results arrive here and are handed on to it.
    private val picker get() = fragmentManager.findFragmentById(R.id.picker)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        picker.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        picker.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
