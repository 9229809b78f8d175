/*
 * Builds a camera intent that asks the camera app to write into a new temporary JPEG, then turns
 * the activity result into an array of image URIs. createCaptureIntent must run before
 * parseActivityResult, because the temporary file's path is kept in currentPhotoPath and read back
 * by getFileUris. That path is used when the result carries no image data. When the result does
 * carry a URI, that URI is returned; when it carries only a thumbnail bitmap, saveBitmapToUri
 * first stores it in MediaStore.
 */
package d.l.a.imagecapture

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class ImageCaptureHelper {
    /**
     * This class sets the path only in createImageFile and never resets it, so a result without
     * image data falls back to the last file created.
     */
    var currentPhotoPath: String? = null

    @SuppressLint("SimpleDateFormat")
    fun createImageFile(activity: Activity): File? {
        return try {
            // Together with createTempFile's random part, this gives file names of the form
            // JPEG_<yyyyMMdd_HHmmss>_<random>.jpg.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val image = File.createTempFile(
                "JPEG_${timeStamp}_", /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
            ).apply {
                // Remember the path of the created file
                currentPhotoPath = absolutePath
            }

            image
        } catch (ex: IOException) {
            // A storage failure gives null, and createCaptureIntent then returns an Intent with no
            // action.
            null
        }
    }

    fun saveBitmapToUri(context: Context, bitmap: Bitmap): Uri {
        // On Android Q and later, a MediaStore row is inserted with IS_PENDING set to 1, the
        // bitmap's JPEG is written into it, and IS_PENDING is then cleared.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis().toString())
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)

            // The non-null assertions throw if MediaStore refuses the insert or if the output
            // stream cannot be opened.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)!!
            context.contentResolver.openOutputStream(uri)!!.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
            // Clearing first means the update changes only IS_PENDING, which makes the finished
            // image visible to other apps.
            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            context.contentResolver.update(uri, contentValues, null, null)
            uri
        } else {
            // Before Q, insertImage chooses where the image is stored, and its returned string is
            // parsed as a URI.
            Uri.parse(
                MediaStore.Images.Media.insertImage(
                context.contentResolver,
                bitmap,
                "TempImage",
                null
            ))
        }
    }

    fun createCaptureIntent(activity: Activity, quickCapture: Boolean): Intent {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).let {
            it.resolveActivity(activity.packageManager)
            // Create the File where the photo should go
            val photoFile: File? = try {
                createImageFile(activity)
            } catch (ex: IOException) {
                null
            }
            // Continue only if the File was successfully created
            if(photoFile != null) {
                val photoURI: Uri = if(Build.VERSION.SDK_INT <= 19) {
                    Uri.fromFile(photoFile)
                } else {
                    FileProvider.getUriForFile(activity, "com.neu.apps.fileprovider", photoFile)
                }

                it.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                it.putExtra("android.intent.extra.quickCapture", quickCapture)
                it
            } else {
                null
            }
        }

        return takePictureIntent ?: Intent()
    }

    fun parseActivityResult(context: Context, resultCode: Int, data: Intent?): Array<Uri> {
        return if (resultCode == Activity.RESULT_OK) {
            // A returned content URI or "data" thumbnail takes priority over the file prepared
            // before capture.
            if(this.hasImageData(data)) {
                this.extractBitmapUri(context, data!!)
            } else {
                this.getFileUris()
            }
        } else {// When process cancelled
            emptyArray()
        }
    }

    fun extractBitmapUri(context: Context, data: Intent): Array<Uri> {
        val uri = data.data
        ?: this.saveBitmapToUri(context,  data.extras?.get("data") as Bitmap)

        return arrayOf(uri)
    }

    fun getFileUris(): Array<Uri> {
        return if(this.currentPhotoPath != null) {
            arrayOf(Uri.fromFile(File(this.currentPhotoPath!!)))
        } else {
            emptyArray()
        }
    }

    fun hasImageData(data: Intent?): Boolean {
        // True when the intent has either a URI or a "data" extra. A null intent gives false.
        return !(data?.data == null && data?.extras?.get("data") == null)
    }

}
