// Stand-in for the device's camera app, which Robolectric does not have: it answers an activity's
// camera request (MediaStore.ACTION_IMAGE_CAPTURE, as ActivityResultContracts.TakePicture sends it)
// as a camera app does, writing the photo into the Uri the request names (EXTRA_OUTPUT) through the
// app's content provider and returning RESULT_OK.
package stubs.camera

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** Answers [activity]'s camera request with [photo] (written as a JPEG); false while it has made none. */
fun takePicture(activity: Activity, photo: BufferedImage): Boolean {
    val request = shadowOf(activity).peekNextStartedActivityForResult()?.takeIf { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE } ?: return false
    shadowOf(activity).nextStartedActivityForResult
    val output = checkNotNull(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)) { "No EXTRA_OUTPUT" }
    checkNotNull(activity.contentResolver.openOutputStream(output)).use { check(ImageIO.write(photo, "jpg", it)) }
    shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
    return true
}
