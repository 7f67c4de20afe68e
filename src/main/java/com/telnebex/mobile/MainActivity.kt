/*
 * Hosts the Compose UI and registers this Activity with AndroidEngineBridge so the bridge can
 * reach it. The system VPN consent dialog and the file picker report their results through
 * callbacks registered here, which forward them to AndroidEngineBridge.get(). The bridge's
 * activity field is shared state: it is set in onCreate and cleared in onDestroy only if it still
 * points at this instance. A notification-permission launcher is created when the Activity is
 * constructed and is used only on demand.
 */
package com.telnebex.mobile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.telnebex.mobile.engine.AndroidEngineBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** 主 Activity：以 Compose 承载界面。 */
class MainActivity : ComponentActivity() {

    /**
     * Readable from outside but assigned only in onCreate, before the Activity starts, because the
     * platform rejects result registrations made after that point.
     */
    lateinit var vpnConsentLauncher: ActivityResultLauncher<Intent>
        private set
    lateinit var filePickerLauncher: ActivityResultLauncher<String>
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 暴露给桥接层：发起系统 VPN 授权弹窗并回传结果。
        AndroidEngineBridge.activity = this
        // Any result code other than RESULT_OK, including a dismissed dialog, reports false to the
        // bridge.
        vpnConsentLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { res ->
            AndroidEngineBridge.get().onConsentResult(res.resultCode == RESULT_OK)
        }
        filePickerLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent(),
        ) { uri ->
            if (uri == null) {
                // Cancellation is signalled as an empty name with null bytes, which matches
                // pickFile's null-means-cancel contract.
                AndroidEngineBridge.get().onFilePicked("", null)
                return@registerForActivityResult
            }
            // 解析文件名，在 IO 线程读取字节后回传。
            val name = contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                // Yields null when the cursor is empty or has no display-name column, so the name
                // falls back to upload.bin; a null query result also falls back.
                if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
            } ?: "upload.bin"
            // The name is resolved on the calling thread, but the whole file is read into memory
            // on an IO thread, so onFilePicked runs off the main thread. Bytes are null if the
            // resolver returns no stream or the file can't be read.
            GlobalScope.launch(Dispatchers.IO) {
                val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                AndroidEngineBridge.get().onFilePicked(name, bytes)
            }
        }
        setContent { App() }
    }

    override fun onDestroy() {
        // Drop the bridge's reference if this Activity is destroyed
        if (AndroidEngineBridge.activity === this) {
            AndroidEngineBridge.activity = null
        }
        super.onDestroy()
    }

    /** Notification permission request; the result is ignored. */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore result */ }

    /** 在 Android 13+ 且尚未授予时请求通知权限。 */
    internal fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            // The launcher's callback discards the result, so a denial is not reported anywhere.
            if (!granted) notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
