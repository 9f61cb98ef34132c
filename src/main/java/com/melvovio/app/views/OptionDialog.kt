package com.melvovio.app.views

import android.app.AlertDialog
import android.content.Context
import com.melvovio.app.utils.SourceOption

object OptionDialog {
    /** Lists the options' labels and calls back with the id and label of the one picked. */
    fun show(context: Context, options: List<SourceOption>, onSelected: (Int, String) -> Unit) {
        // which is the index into the shown list, so labels keep the order of options.
        AlertDialog.Builder(context)
            .setItems(options.map { it.label }.toTypedArray()) { _, which ->
                onSelected(options[which].id, options[which].label)
            }
            .show()
    }
}
