/*
 * Android actual functions: consent lives in a file in the app's filesDir, and both exit and the
 * post-consent step act on AndroidEngineBridge's current activity.
 */
package com.telnebex.mobile.privacy

import com.telnebex.mobile.engine.AndroidEngineBridge
import com.telnebex.mobile.engine.MivaNorContextHolder
import java.io.File

// Android actual 实现：标志写到 app 私有目录（重装 / 清数据后清除）；退出用 finishAffinity；agree 后
// 请求通知权限。
internal fun markerFile(): File? =
    MivaNorContextHolder.get()?.let { File(it.filesDir, ".privacy_agreed") }

/**
 * Returns a new store on each call, but every instance reads the same marker file.
 */
fun privacyConsentStore(): PrivacyConsentStore = PrivacyConsentStore()

fun exitApp() {
    // Does nothing when no activity is held.
    AndroidEngineBridge.activity?.finishAffinity()
}

fun onPrivacyAgreed() {
    AndroidEngineBridge.activity?.requestNotificationPermissionIfNeeded()
}
