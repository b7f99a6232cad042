package accessibility

import android.content.Context
import android.view.View

/**
 * The view whose accessibility order the views of a subtree follow; AppUtils tags each of them
 * with it.
 */
open class AccessibilityOrderView(context: Context) : View(context)
