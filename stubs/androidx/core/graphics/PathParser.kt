// Stand-in for androidx.core's PathParser (androidx.core is an AAR this machine can't fetch):
// only the member the project calls, handing on to the framework's own parser.
package androidx.core.graphics

import android.graphics.Path

object PathParser {
    @JvmStatic
    fun createPathFromPathData(pathData: String): Path = android.util.PathParser.createPathFromPathData(pathData)
}
