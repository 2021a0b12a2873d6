// Stand-in for androidx.core's PackageInfoCompat (androidx.core is an AAR this machine can't
// fetch): only the member the project calls. minSdk 30 always has PackageInfo.longVersionCode.
package androidx.core.content.pm

import android.content.pm.PackageInfo

object PackageInfoCompat {
    @JvmStatic
    fun getLongVersionCode(info: PackageInfo): Long = info.longVersionCode
}
