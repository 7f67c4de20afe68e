/*
 * Records privacy consent as the presence of the marker file returned by markerFile.
 */
package com.telnebex.mobile.privacy

// 「隐私协议已同意」持久化标志。
//
// 用插件的 context（MivaNorContextHolder）拿 filesDir，把标志写到 app 私有目录；重装 / 清数据后
// 协议会重新弹出。
class PrivacyConsentStore {
    fun isAgreed(): Boolean {
        // False when no context is held, because markerFile then returns null.
        return markerFile()?.exists() == true
    }

    fun agree() {
        // Any failure while creating the file is swallowed.
        runCatching { markerFile()?.createNewFile() }
    }
}
