/*
 * AppViewModel keeps two Compose-observable states: `ui`, rebuilt from engine events, and
 * `update`, which tracks the app-update check and download. `start` registers a callback on the
 * engine bridge and then pulls the current state once. Both paths parse the raw event and hand it
 * to `onEvent`, which applies it on the Main scope and sends "state" events on to `onStateEvent`.
 * The update flow must run in order: `checkUpdate` fills `available`, `startDownload` needs
 * `available` and fills `downloadedPath`, and `installUpdate` needs `downloadedPath`. Most other
 * methods pass straight through to the bridge.
 */
package com.telnebex.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telnebex.mobile.engine.EngineBridge
import com.telnebex.mobile.engine.EngineEvent
import com.telnebex.mobile.engine.MemberUi
import com.telnebex.mobile.engine.RecentUi
import com.telnebex.mobile.engine.createEngineBridge
import com.telnebex.mobile.engine.parseEngineEvent
import com.telnebex.mobile.netdisk.NetdiskApi
import com.telnebex.mobile.ui.appVersion
import com.telnebex.mobile.update.AppUpdater
import com.telnebex.mobile.update.UpdateInfo
import com.telnebex.mobile.update.fetchUpdateInfo
import com.telnebex.mobile.update.updatePlatformOs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 引擎状态的单一事实来源：把引擎事件映射为 UI 状态，供 Compose 订阅。
 */
class AppViewModel {

    /**
     * Every engine command and query in this class goes through this single bridge instance.
     */
    val bridge: EngineBridge = createEngineBridge()

    data class UiState(
        val state: String = "disconnected", // disconnected | joined | connected
        val ip: String = "",
        val networkName: String = "",
        val networkUuid: String = "",
        val members: List<MemberUi> = emptyList(),
        val recent: List<RecentUi> = emptyList(),
        val deviceName: String = "",
        val localId: String = "",
        val grpcAddress: String = "",
        val netdiskShare: Boolean = true,
        val logDebug: Boolean = false,
        val online: Int = 0,
        val total: Int = 0,
        val connecting: Boolean = false, // 正在加入/重连
        val closing: Boolean = false, // 正在关闭网络(退出确认)
        val error: String? = null,
        // 已连接时刻的 unix 毫秒时间戳,未连接时为 0
        val connectTimeMs: Long = 0
    )

    /**
     * The state is always replaced with a new copy rather than changed in place, so Compose sees
     * each change; only this class can assign it.
     */
    var ui by mutableStateOf(UiState())
        private set

    private val appUpdater = AppUpdater()

    // 版本检查/下载状态(独立于引擎状态机)
    data class UpdateUiState(
        val checking: Boolean = false,
        val available: UpdateInfo? = null, // 有可用更新时非空
        val upToDate: Boolean = false, // 检查完成且无更新
        val error: String? = null,
        val downloading: Boolean = false,
        val progress: Int = 0,
        val downloadedPath: String? = null,
        val installHint: String? = null // 安装失败/需授权时的提示
    )

    var update by mutableStateOf(UpdateUiState())
        private set

    /**
     * Coroutines launched here with no dispatcher run on Main, so `onEvent` applies engine updates
     * on the main thread in launch order.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    fun start() {
        // Raw engine strings that `parseEngineEvent` turns into null are dropped silently.
        bridge.start { raw ->
            parseEngineEvent(raw)?.let { onEvent(it) }
        }
        // 补取一次当前状态
        parseEngineEvent(bridge.state())?.let { onEvent(it) }
    }

    fun join(identifier: String) {
        // `connecting` stays true until a connected, disconnected or server-closed event clears
        // it; the old error is cleared so it does not show during the new attempt.
        ui = ui.copy(connecting = true, error = null)
        bridge.join(identifier)
    }

    fun joinByUuid(uuid: String) {
        ui = ui.copy(connecting = true, error = null)
        bridge.joinNetwork(uuid)
    }

    fun leave() {
        // 点「退出」立即给关闭中反馈,之后由 disconnected 事件清掉
        ui = ui.copy(closing = true)
        // The bridge call comes after the flag is set, so the closing feedback appears even before
        // the engine responds.
        bridge.leave()
    }

    fun setName(name: String) { bridge.setName(name) }
    fun setServerAddress(addr: String) { bridge.setServerAddress(addr) }
    fun removeRecent(identifier: String) { bridge.removeRecent(identifier) }
    fun setNetdiskShare(open: Boolean) { bridge.setNetdiskShare(open) }
    fun setLogDebug(on: Boolean) { bridge.setLogDebug(on) }

    fun netdiskStatus(): String = bridge.netdiskStatus()
    fun startNetdisk() { bridge.startNetdisk() }
    fun stopNetdisk() { bridge.stopNetdisk() }
    fun saveDownloaded(name: String, bytes: ByteArray) { bridge.saveDownloaded(name, bytes) }
    fun exportLogs() { bridge.exportLogs() }
    fun getNetdiskAllow(action: String): Boolean = bridge.getNetdiskAllow(action)
    fun setNetdiskAllow(action: String, open: Boolean) { bridge.setNetdiskAllow(action, open) }
    /**
     * The callback gets a name and bytes that may be null, passed through unchanged from the
     * bridge.
     */
    fun pickUpload(onPicked: (String, ByteArray?) -> Unit) { bridge.pickFile(onPicked) }

    /** 访问某 peer 的网盘 REST。 */
    fun netdiskApi(addr: String) = NetdiskApi(addr)

    fun dismissError() { ui = ui.copy(error = null) }

    /** 手动检查版本更新。 */
    fun checkUpdate() {
        // This guard is needed because the next line resets the whole update state, which would
        // drop an in-progress download's progress and downloaded path.
        if (update.checking || update.downloading) return
        update = UpdateUiState(checking = true)
        scope.launch(Dispatchers.Default) {
            // `runCatching` turns a thrown fetch into a failure result; a null info counts as
            // success with nothing new.
            val res = runCatching { fetchUpdateInfo(updatePlatformOs, appVersion()) }
            update = when {
                // Cases: fetch returns info → available set; fetch returns null → upToDate; fetch
                // throws → error, using the exception message or the fallback text.
                res.isSuccess && res.getOrNull() != null ->
                    UpdateUiState(available = res.getOrNull())
                res.isSuccess ->
                    UpdateUiState(upToDate = true)
                else ->
                    UpdateUiState(error = res.exceptionOrNull()?.message ?: "检查更新失败")
            }
        }
    }

    /** 下载当前 available 的 APK。 */
    fun startDownload() {
        // Does nothing until a check has found an update.
        val info = update.available ?: return
        if (update.downloading) return
        // `copy` keeps `available`, so the update info stays visible while downloading.
        update = update.copy(downloading = true, progress = 0, error = null)
        appUpdater.downloadApk(info, onProgress = { p ->
            update = update.copy(progress = p.toInt())
        }) { res ->
            update = if (res.isSuccess) update.copy(
                downloading = false,
                downloadedPath = res.getOrNull()
            ) else update.copy(
                downloading = false,
                error = res.exceptionOrNull()?.message ?: "下载失败"
            )
        }
    }

    /** 安装已下载的 APK。未授权安装未知应用时记下提示,授权后需再点一次安装。 */
    fun installUpdate(): Boolean {
        // Returns false without trying when nothing has been downloaded yet.
        val path = update.downloadedPath ?: return false
        val ok = appUpdater.installApk(path)
        if (!ok) {
            // The hint stays until the update state is reset; a later successful install does not
            // clear it here.
            update = update.copy(installHint = "请允许本应用\"安装未知应用\"后,回到设置页重新点击安装")
        }
        return ok
    }

    /** 对单个成员发起一次 ping,结果回调。 */
    fun refreshPing(member: MemberUi, onResult: (Int) -> Unit) {
        // Pinging runs on Default, and `onResult` is called on that background thread, not on
        // Main.
        scope.launch(Dispatchers.Default) {
            // The p2p_id is used first, falling back to `id` when it is empty.
            onResult(bridge.ping(member.p2p_id.ifEmpty { member.id }))
        }
    }

    private fun onEvent(ev: EngineEvent) {
        scope.launch {
            // Event types not listed here are ignored.
            when (ev.type) {
                "device_count" -> ui = ui.copy(
                    online = ev.online ?: 0,
                    total = ev.total ?: 0
                )
                // 服务端关闭连接/网络:直接回到 disconnected,并清掉 connecting/closing
                "server_closed_connect", "server_closed_network" -> {
                    ui = ui.copy(
                        state = "disconnected", ip = "", networkName = "", networkUuid = "",
                        connecting = false, closing = false, connectTimeMs = 0L
                    )
                }
                "state" -> onStateEvent(ev)
                "members" -> ev.members?.let { ui = ui.copy(members = it) }
            }
        }
    }

    /**
     * 先按 state 切换主状态,之后各可选字段有值才覆盖,缺字段时保留原值。
     */
    private fun onStateEvent(ev: EngineEvent) {
        // An unknown state value skips this switch, but the optional fields below are still
        // applied.
        when (ev.state) {
            "disconnected" -> {
                // 清空网络信息与连接时刻,并结束 connecting/closing
                ui = ui.copy(
                    state = "disconnected",
                    ip = "", networkName = "", networkUuid = "",
                    connecting = false, closing = false, connectTimeMs = 0
                )
            }
            "joined" -> {
                // 加入后保持 connecting,直到 connected
                ui = ui.copy(
                    state = "joined",
                    ip = ev.ip ?: ui.ip,
                    networkName = ev.name ?: ev.name_net ?: ui.networkName,
                    networkUuid = ev.uuid ?: ui.networkUuid,
                    recent = ev.recent ?: ui.recent,
                    connecting = true
                )
            }
            "server_changed" -> {
                ui = ui.copy(grpcAddress = ev.grpc_address ?: ui.grpcAddress)
            }
            "connected" -> {
                // connected_at 合法(>0 且不超过 now+60s)时采用,否则沿用已有连接时刻,没有则取当前时间
                val rawT = ev.connected_at
                // Example: with now = 1,000,000, connected_at = 1,050,000 is trusted, while
                // 1,070,000 (beyond now+60s), 0 and null are all rejected.
                val trusted = rawT != null && rawT > 0 && rawT <= nowMs() + 60_000
                val connectTimeMs = when {
                    trusted -> rawT
                    // A repeated connected event keeps the earlier timestamp, so the connection
                    // duration is not restarted.
                    ui.connectTimeMs == 0L -> nowMs()
                    else -> ui.connectTimeMs
                }
                ui = ui.copy(
                    state = "connected",
                    connecting = false,
                    closing = false,
                    error = null,
                    connectTimeMs = connectTimeMs
                )
            }
        }
        // 可选字段：有才覆盖
        ev.members?.let { ui = ui.copy(members = it) }
        ev.local_id?.let { ui = ui.copy(localId = it) }
        ev.device_name?.let { ui = ui.copy(deviceName = it) }
        ev.grpc_address?.let { ui = ui.copy(grpcAddress = it) }
        ev.recent?.let { ui = ui.copy(recent = it) }
        ev.netdisk_share?.let { ui = ui.copy(netdiskShare = it) }
        ev.log_debug?.let { ui = ui.copy(logDebug = it) }
        ev.error?.let { ui = ui.copy(error = it) }
    }
}
