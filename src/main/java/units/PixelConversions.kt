/*
 * Uses the system's display metrics rather than an activity's. At xhdpi density, 1 dp is 2 px.
 */
package units

import android.content.res.Resources
import android.util.TypedValue

object PixelConversions {
    /** Converts [dp] to pixels by the display's density. */
    @JvmStatic
    fun dipToPixels(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)
}
