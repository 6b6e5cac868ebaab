// Stand-in for androidx.core's ResourcesCompat, whose AAR Maven can't put on a class path: the one
// member the app calls, handing on to the framework's Resources.getFont.
package androidx.core.content.res

import android.content.Context
import android.graphics.Typeface

object ResourcesCompat {
    fun getFont(context: Context, id: Int): Typeface? = context.resources.getFont(id)
}
