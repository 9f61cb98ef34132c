/*
 * Lets the user pick an image either by taking a photo or by choosing a document, asks for the
 * needed permission first, decodes the result into a Bitmap, writes a JPEG copy into the app's
 * external pictures directory and passes both to the subclass through onBitmapReady. Control runs
 * from showImageSourceDialog to onSourceSelected, then to a permission check, then to launchCamera
 * (request 283) or launchGallery (request 282), and finally to onActivityResult. The two lateinit
 * fields are set when a launch starts and read when its result arrives, so a result can only be
 * handled after a launch in the same instance.
 */
package com.melvovio.app.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.melvovio.app.BaseImageFragment
import com.melvovio.app.views.OptionDialog
import com.melvovio.shellapptoberenamed5982.R
import localization.LocalizedStrings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

abstract class AbstractImagePicker : BaseImageFragment() {

    /**
     * Set by each launch. onActivityResult uses it to name the saved JPEG copy; for the camera it
     * is also the name of the file the camera app writes into.
     */
    private lateinit var tmpPictureName: String
    /**
     * For the camera, this is the FileProvider URI given to the camera app as EXTRA_OUTPUT. A
     * gallery result replaces it with the URI of the chosen document.
     */
    private lateinit var captureImgUri: Uri

    /**
     * Returns null when the fragment is detached; File(null, name) then treats the name as a path
     * on its own.
     */
    private fun getPicturesDirectory(): File? {
        val activity = activity ?: return null

        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    }

    private fun getFileProviderAuthority(): String {
        // FileProvider.getUriForFile needs the authority of a registered provider. For a package
        // "a.b" this builds "a.b.fileprovider".
        return getContext()!!.packageName + ".fileprovider"
    }

    /**
     * Decodes whatever stands behind a URI that has an authority and re-inserts it into
     * MediaStore, returning the new URI. It returns null when the authority is null or the stream
     * cannot be opened; other exceptions propagate.
     */
    private fun resolveGooglePhotosUri(context: Context, uri: Uri): Uri? {
        // Google Photos
        if (uri.authority != null) {
            var inputStream: InputStream? = null
            try {
                inputStream = context.contentResolver.openInputStream(uri)
                val bmp = BitmapFactory.decodeStream(inputStream)
                return insertBitmapIntoMediaStore(context, bmp)
            } catch (e: FileNotFoundException) {
                AppLogger.error("TC: AF", "Error while getting image URI : " + e.message)
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    AppLogger.error("TC: AF", "Error while getting image URI : " + e.message)
                }
            }
        }

        return null
    }

    private fun insertBitmapIntoMediaStore(context: Context, b: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // Adds a new gallery entry titled "Title" with no description, and the returned string is
        // parsed into a Uri.
        val path = MediaStore.Images.Media.insertImage(context.contentResolver, b, "Title", null)
        return Uri.parse(path)
    }

    private fun createTempFileName() : String {
        // A millisecond timestamp gives names like "tmp_12345.jpg", so two launches in the same
        // millisecond share a name.
        return "tmp_${System.currentTimeMillis()}.jpg"
    }

    /**
     * The camera app writes the full-size photo into the file behind captureImgUri. If no camera
     * app exists, the exception is printed and no result ever arrives.
     */
    private fun launchCamera(activity: Activity) {
        ActivityHelper.prepareLaunch(activity)

        try {
            tmpPictureName = createTempFileName()

            val externalFilesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val capturedImgFile = File(externalFilesDir, tmpPictureName)

            captureImgUri = FileProvider.getUriForFile(
                    activity,
                    getFileProviderAuthority(),
                    capturedImgFile
                )

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureImgUri)
            intent.putExtra("return-data", true)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // 283 is the code onActivityResult checks for the camera path.
            activity.startActivityForResult(intent, 283)
        } catch (t: ActivityNotFoundException) {
            t.printStackTrace()
        }
    }

    /**
     * The picker writes nothing, but tmpPictureName is still set because it names the JPEG copy
     * saved when the result arrives.
     */
    private fun launchGallery(activity: Activity) {
        ActivityHelper.prepareLaunch(activity)

        tmpPictureName = createTempFileName()

        val intent = Intent()

        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "image/*")
        // The persistable flag is what allows onActivityResult to call
        // takePersistableUriPermission on the returned URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.action = Intent.ACTION_OPEN_DOCUMENT
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true)

        // 282 is the code onActivityResult checks for the picker path.
        activity.startActivityForResult(intent, 282)
    }

    /**
     * If the permission is missing, it is requested with code 121 and onRequestPermissionsResult
     * launches the camera once it is granted. Otherwise the camera starts at once.
     */
    private fun checkCameraPermissionAndLaunch() {
        if (PermissionUtils.checkPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                activity!!,
                arrayOf(Manifest.permission.CAMERA),
                PERMISSION_REQUEST_CODE_CAMERA
            )
        } else {
            launchCamera(activity!!)
        }
    }

    private fun checkStoragePermissionAndLaunch() {
        if (PermissionUtils.checkPermission(
                activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity!!,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                PERMISSION_REQUEST_CODE_STORAGE
            )
        } else {
            launchGallery(activity!!)
        }

    }

    /**
     * Option 129 (camera) is always offered, and 120 (gallery) only when the resource flag is
     * true. With a single option the dialog is skipped and the camera path runs directly.
     */
    protected fun showImageSourceDialog() {
        val options = mutableListOf<SourceOption>()
        options.add(
            SourceOption(
                129,
                LocalizedStrings.getString("photosharer_action_take_picture")
            )
        )

        if (resources.getBoolean(R.bool.allow_import_from_camera_roll)) {
            options.add(
                SourceOption(
                    120,
                    LocalizedStrings.getString("photosharer_action_open_gallery")
                )
            )
        }

        if (options.size == 1) {
            onSourceSelected(options[0].id)
        } else {
            OptionDialog.show(getContext()!!, options) { id, _ -> onSourceSelected(id) }
        }
    }

    /**
     * Unknown ids are ignored. A detached fragment returns early because both permission paths
     * dereference activity with !!.
     */
    private fun onSourceSelected(choice: Int) {
        when (choice) {
            129 -> {
                if (activity == null) return
                checkCameraPermissionAndLaunch()
            }
            120 -> {
                if (activity == null) return
                checkStoragePermissionAndLaunch()
            }
        }
    }

    /**
     * From API 28 ImageDecoder is used; earlier versions decode a stream that use closes
     * afterwards. Only BitmapFactory can return null; failures in opening or decoding propagate as
     * exceptions.
     */
    fun loadBitmap(context: Context, imageUri: Uri): Bitmap? {
        val bitmap =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(context.contentResolver, imageUri)
                ImageDecoder.decodeBitmap(source)
            } else {
                context.contentResolver.openInputStream(imageUri).use { BitmapFactory.decodeStream(it) }
            }
        return bitmap
    }

    /**
     * Called after each OK result on either path. When bitmap is null nothing is written, so
     * pictureFile may not exist.
     */
    abstract fun onBitmapReady(pictureFile: File, bitmap: Bitmap?)

    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?) {

        // Non-OK results return here, so super.onActivityResult is reached only for OK results.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == 283) { // "capture"

            val bitmap: Bitmap? = loadBitmap(getContext()!!, captureImgUri)

            // This is the same file the camera wrote to, so saveBitmapToFile overwrites the
            // original photo with a quality-50 JPEG.
            val pictureFile = File(getPicturesDirectory(), tmpPictureName)
            if (bitmap != null) {
                saveBitmapToFile(pictureFile, bitmap)
            }

            onBitmapReady(pictureFile, bitmap)
        }

        if (requestCode == 282 && data != null && data.data != null) {
            captureImgUri = data.data!!

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Keeps read access to the document across process restarts.
                getContext()!!.contentResolver.takePersistableUriPermission(
                    captureImgUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            var bitmap: Bitmap?

            if (data.data!!.scheme == "content" && data.data.toString().startsWith("content://com.google.android.apps.photos.content")) {
                val resolvedUri = if (getContext() == null) null else resolveGooglePhotosUri(getContext()!!, data.data!!)
                bitmap = loadBitmap(getContext()!!, resolvedUri!!)!!
            } else {
                bitmap = loadBitmap(getContext()!!, captureImgUri)!!
            }

            // The chosen image is re-encoded into the app's pictures directory under the name set
            // by launchGallery.
            val pictureFile = File(getPicturesDirectory(), tmpPictureName)
            if (bitmap != null) {
                saveBitmapToFile(pictureFile, bitmap)
            }

            onBitmapReady(pictureFile, bitmap)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * grantResults is ignored; the current permission state is queried again, the matching launch
     * runs if it is granted, and a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PERMISSION_REQUEST_CODE_CAMERA -> {
                if (activity != null) {
                    if (PermissionUtils.checkPermission(activity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && activity != null) {
                        launchCamera(activity!!)
                    }
                }
            }
            PERMISSION_REQUEST_CODE_STORAGE -> {
                if (activity != null) {
                    if (PermissionUtils.checkPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        launchGallery(activity!!)
                    }
                }
            }
        }
    }

    /**
     * The bitmap is compressed to quality-50 JPEG in memory and then written in one go.
     * createNewFile does nothing if the file exists, and FileOutputStream truncates it.
     * IOExceptions propagate to the caller.
     */
    protected fun saveBitmapToFile(destinationFile: File, bitmap: Bitmap) {
        destinationFile.createNewFile()

        val bos = ByteArrayOutputStream()

        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos)

        val bitmapData = bos.toByteArray()

        FileOutputStream(destinationFile).use { fos ->
            fos.write(bitmapData)
            fos.flush()
        }
    }

    companion object {
        /**
         * Permission request codes are kept apart from the activity request codes 282 and 283 and
         * the option ids 120 and 129.
         */
        private const val PERMISSION_REQUEST_CODE_CAMERA = 121
        private const val PERMISSION_REQUEST_CODE_STORAGE = 122
    }
}
