package com.melvovio.app

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.melvovio.app.utils.AbstractImagePicker
import com.melvovio.shellapptoberenamed5982.R
import java.io.File

/** The picker on the start screen: its button asks for a source, and the picture shows below it. */
class ImagePickerFragment : AbstractImagePicker() {

    /**
     * The button shows the source dialog; what comes back arrives in onBitmapReady.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_image_picker, container, false)
        // requireViewById throws at once if the layout has no such id, instead of returning null.
        view.requireViewById<View>(R.id.chooseButton).setOnClickListener { showImageSourceDialog() }
        return view
    }

    override fun onBitmapReady(pictureFile: File, bitmap: Bitmap?) {
        // view!! expects the picture to arrive while the fragment's view exists; after
        // onDestroyView this throws.
        view!!.requireViewById<ImageView>(R.id.picture).setImageBitmap(bitmap)
    }
}
