/*
 * Forwards engine calls to a VPN service bound over AIDL, and relays the service's JSON events to
 * the single listener passed to start(). start() starts and binds the service. When it connects,
 * the service gets the event callback, the current state is pushed, and any pending join is run.
 * join() and joinNetwork() first check VPN consent. If consent is needed, the target is parked in
 * pendingIdentifier or pendingUuid until onConsentResult() is called from the activity. File and
 * log operations run on background threads and post toasts back to the main looper.
 */
package com.telnebex.mobile.engine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.widget.Toast
import com.telnebex.mobile.MainActivity
import com.telnebex.mobile.vpn.MivaNorService
import com.telnebex.mobile.vpn.IMivaNorCallback
import com.telnebex.mobile.vpn.IMivaNorService
import java.io.File

/**
 * Android 端 EngineBridge 实现：通过 AIDL 绑定 VPN 服务 [MivaNorService]，
 * 调用转发到服务；状态与事件经回调推送。
 * 单例 [get]。
 */
class AndroidEngineBridge private constructor() : EngineBridge {

    companion object {
        @Volatile private var instance: AndroidEngineBridge? = null
        @Volatile internal var activity: MainActivity? = null
        /**
         * Double-checked locking on the volatile instance, so concurrent first callers still get
         * one shared bridge.
         */
        fun get(): AndroidEngineBridge = instance ?: synchronized(this) {
            instance ?: AndroidEngineBridge().also { instance = it }
        }
    }

    private var service: IMivaNorService? = null
    /**
     * Only the listener from the latest start() call is kept; each call replaces the previous one.
     */
    private var onEvent: ((String) -> Unit)? = null
    private var pendingIdentifier: String? = null
    private var pendingUuid: String? = null
    /**
     * One-shot callback, set by pickFile and cleared by onFilePicked before it is invoked.
     */
    @Volatile internal var filePickCallback: ((String, ByteArray?) -> Unit)? = null
    /**
     * Takes the result of bindService, and false if binding threw; nothing here resets it on
     * disconnect.
     */
    private var bound = false

    private val callback = object : IMivaNorCallback.Stub() {
        override fun onEvent(json: String?) {
            // Null payloads from the service are dropped rather than forwarded.
            if (json != null) onEvent?.invoke(json)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            this@AndroidEngineBridge.service = IMivaNorService.Stub.asInterface(service)
            // Registration failures are swallowed, so a connected service may still never push
            // events.
            runCatching { this@AndroidEngineBridge.service?.registerCallback(callback) }
            // 绑定后立即推一次当前状态；取不到状态则不再处理待执行项
            onEvent?.let { emit -> emit(this@AndroidEngineBridge.service?.state() ?: return) }
            // 同意后待执行的 join（按识别码 或 按网络 UUID）
            pendingIdentifier?.let { id -> pendingIdentifier = null; this@AndroidEngineBridge.service?.join(id) }
            pendingUuid?.let { uuid -> pendingUuid = null; this@AndroidEngineBridge.service?.joinNetwork(uuid) }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun start(onEvent: (String) -> Unit) {
        this.onEvent = onEvent
        val context = context() ?: return
        // Once bound is true, later calls only re-push a snapshot, and if the service has
        // disconnected nothing is pushed.
        if (!bound) {
            // 启动并绑定服务
            runCatching { context.startService(Intent(context, MivaNorService::class.java).setAction(MivaNorService.ACTION_START)) }
            bound = runCatching {
                context.bindService(Intent(context, MivaNorService::class.java), connection, Context.BIND_AUTO_CREATE)
            }.getOrDefault(false)
        } else {
            // 已绑定：立即把当前状态快照推给本次回调。
            service?.state()?.let { onEvent(it) }
        }
    }

    /**
     * Fallback snapshot returned while no service is connected.
     */
    override fun state(): String = service?.state() ?: """{"type":"state","state":"disconnected"}"""

    // 加入前需要 VPN 系统授权；拉起授权后按结果决定是否继续加入。
    override fun join(identifier: String) {
        val context = context() ?: return
        // prepare returns an Intent only when the user must still grant VPN consent; null means
        // consent is already held.
        val consent = VpnService.prepare(context)
        if (consent != null) {
            pendingIdentifier = identifier
            val host = activity
            if (host != null) {
                host.vpnConsentLauncher.launch(consent)
            } else {
                // Without a host activity the consent screen opens as a new task, and no result
                // comes back to onConsentResult.
                runCatching { context.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            return
        }
        ensureBoundThenJoin(identifier)
    }

    // 由 MainActivity 的 vpnConsentLauncher 回调：授权通过才继续建联。
    // 按识别码（pendingIdentifier）或网络加入（pendingUuid）解析 pending 项。
    internal fun onConsentResult(granted: Boolean) {
        val id = pendingIdentifier
        // Both pending slots are cleared before dispatch, so a consent result is consumed only
        // once.
        pendingIdentifier = null
        val uuid = pendingUuid
        pendingUuid = null
        when {
            // If both were set, the identifier wins and the UUID is discarded.
            granted && id != null -> ensureBoundThenJoin(id)
            granted && uuid != null -> ensureBoundThenJoinUuid(uuid)
            else -> onEvent?.invoke("""{"type":"state","state":"disconnected","error":"VPN 授权被拒绝"}""")
        }
    }

    private fun ensureBoundThenJoinUuid(uuid: String) {
        val s = service
        // If the bridge is already marked bound but the service dropped, start() only re-pushes
        // state, so the UUID waits for the next onServiceConnected.
        if (s != null) s.joinNetwork(uuid) else { pendingUuid = uuid; start(onEvent ?: {}) }
    }

    private fun ensureBoundThenJoin(identifier: String) {
        val s = service
        if (s != null) {
            s.join(identifier)
        } else {
            // 服务尚未绑定：按 start() 建立绑定，并在 onServiceConnected 中执行 pending。
            pendingIdentifier = identifier
            // Passes the current listener back in so start() does not replace it; an empty lambda
            // is used only if start() was never called.
            start(onEvent ?: {})
        }
    }

    // 按网络 UUID 加入：VPN 授权同 join；授权后由 onConsentResult 的 pendingUuid 分支调 joinNetwork。
    override fun joinNetwork(uuid: String) {
        val context = context() ?: return
        val consent = VpnService.prepare(context)
        if (consent != null) {
            pendingUuid = uuid
            val host = activity
            if (host != null) host.vpnConsentLauncher.launch(consent)
            else runCatching { context.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        ensureBoundThenJoinUuid(uuid)
    }

    override fun leave() { runCatching { service?.leave() } }

    // 转发到已绑定的服务；未绑定时忽略调用。
    override fun setName(name: String) { runCatching { service?.setName(name) } }
    override fun setServerAddress(address: String) { runCatching { service?.setServerAddress(address) } }
    override fun removeRecent(identifier: String) { runCatching { service?.removeRecent(identifier) } }
    override fun setNetdiskShare(open: Boolean) { runCatching { service?.setNetdiskShare(open) } }
    override fun setLogDebug(on: Boolean) { runCatching { service?.setLogDebug(on) } }

    // 网盘服务：转发到已绑定的服务。
    override fun netdiskStatus(): String =
        runCatching { service?.netdiskStatus() ?: """{"running":false,"port":0,"share":true}""" }
            .getOrDefault("""{"running":false,"port":0,"share":true}""")
    override fun startNetdisk() { runCatching { service?.startNetdisk() } }
    override fun stopNetdisk() { runCatching { service?.stopNetdisk() } }

    // 下载落地到应用外部私有目录 netdisk/（无需运行时存储权限）。
    override fun saveDownloaded(name: String, bytes: ByteArray) {
        val ctx = MivaNorContextHolder.get() ?: return
        Thread {
            runCatching {
                // The app-specific external Downloads directory; the netdisk subfolder is created
                // if missing.
                val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "netdisk").apply { mkdirs() }
                val target = File(dir, name)
                // Rejects names that resolve outside dir, such as "../x", which would give a
                // canonical path in Downloads rather than under netdisk/. A rejected name is
                // skipped silently, with no toast.
                if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) return@runCatching
                target.writeBytes(bytes)
                Handler(ctx.mainLooper).post {
                    Toast.makeText(ctx, "已保存: netdisk/$name", Toast.LENGTH_SHORT).show()
                }
            }.onFailure { e ->
                Handler(ctx.mainLooper).post { Toast.makeText(ctx, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    // 导出日志：把引擎目录下的 *.log 复制到应用外部私有目录 logs/，与 saveDownloaded 同样落地并提示。
    override fun exportLogs() {
        val ctx = MivaNorContextHolder.get() ?: return
        Thread {
            val msg = runCatching {
                // Walks the engine directory recursively, so .log files in subfolders are included
                // too.
                val logs = File(ctx.filesDir, "engine").walkTopDown().filter { it.isFile && it.name.endsWith(".log") }.toList()
                if (logs.isEmpty()) return@runCatching "暂无日志可导出"
                val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logs").apply { mkdirs() }
                // Files are flattened by name, so two logs with the same name in different
                // subfolders overwrite each other, and the last one copied wins.
                logs.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
                "日志已导出: ${dir.absolutePath} (${logs.size} 个文件)"
            }.getOrElse { "导出日志失败: ${it.message}" }
            // Every outcome (empty, success or failure) ends in one long toast on the main thread.
            Handler(ctx.mainLooper).post { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
        }.start()
    }

    // 选文件上传：拉起系统文件选择器，结果经 MainActivity 的 filePickerLauncher 回传。
    override fun pickFile(onPicked: (String, ByteArray?) -> Unit) {
        val host = activity
        // With no host activity the picker cannot open, so the caller gets ("", null) at once.
        if (host == null) { onPicked("", null); return }
        filePickCallback = onPicked
        host.filePickerLauncher.launch("*/*")
    }

    // 由 MainActivity 的 filePickerLauncher 回调：派发读到的 (文件名, 字节)。
    internal fun onFilePicked(name: String, bytes: ByteArray?) {
        // Taking the callback and clearing it before invoking means a repeated result cannot fire
        // the callback twice.
        val cb = filePickCallback
        filePickCallback = null
        cb?.invoke(name, bytes)
    }

    // 一键迁移：转发到已绑定的服务。
    override fun migrateAll() {
        runCatching { service?.migrateAll() }
    }

    // 对设备发起 ping（3 次），返回 RTT；未绑定或失败返回 -1。
    override fun ping(pid: String): Int = runCatching { service?.pingPeer(pid, 3) ?: -1 }.getOrDefault(-1)

    /**
     * Prefers the live activity and falls back to the holder's context; null makes the callers
     * return early.
     */
    private fun context(): Context? = activity ?: MivaNorContextHolder.get()
}
