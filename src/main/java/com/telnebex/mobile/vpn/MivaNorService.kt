/*
 * Runs the VPN as a foreground service that owns one lazily created engine, turns its JSON events
 * into a TUN interface, and relays every event to bound UI clients. Engine events drive the state:
 * a joined state builds the TUN and attaches its descriptor, and a disconnected state closes it
 * and may start a retry loop. A non-null tunInterface is the shared "connected" signal that the
 * rejoin, migration and notification code all check. A physical-network callback schedules
 * staggered migrateAll calls while the TUN is up, and the AIDL binder lets clients start joins,
 * leave and query status.
 */
package com.telnebex.mobile.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.telnebex.mobile.MainActivity
import com.telnebex.mobile.R
import mivanor.Engine
import mivanor.EventSink
import mivanor.Mivanor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 鼠连VPN服务。前台服务 + Engine 生命周期管理。
 *
 * 语义：
 * - Engine 懒初始化（首次需要时创建）
 * - 收到 joined 事件后建立 TUN 并 attach 到引擎
 * - NetworkCallback 监听物理网络切换 → migrateAll
 */
class MivaNorService : VpnService() {

    /**
     * NOTIFICATION_ID is reused by every startForeground call, so promoting the service again
     * replaces the same notification rather than adding one.
     */
    companion object {
        private const val TAG = "MIVANOR_DEBUG"
        private const val CHANNEL_ID = "mivanor_foreground_v2"
        private const val NOTIFICATION_ID = 1001
        // 启动前台服务用的 Intent action
        const val ACTION_START = "com.telnebex.mobile.vpn.START"

        private val json = Json { ignoreUnknownKeys = true }
    }

    /**
     * Set only by ensureEngine and never cleared, so once created the engine lives as long as the
     * service; binder methods that read it directly do nothing until something has created it.
     */
    private var engine: Engine? = null
    /**
     * Non-null means a TUN is established; scheduleRejoin, scheduleMigration and
     * promoteToForeground all branch on this.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and IO dispatch keeps
     * blocking engine calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 注册的回调（事件推送给 UI 进程）
    private val callbacks = RemoteCallbackList<IMivaNorCallback>()

    // 网络监听
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Holds only the latest migration schedule; a new network event cancels the previous one.
     */
    private var migrateJob: Job? = null
    private var rejoinJob: Job? = null        // 断线后反复重试 join
    /**
     * Set by manual joins and consumed by the next disconnected event, or cleared when a joined
     * state arrives.
     */
    private var suppressRejoinOnce: Boolean = false              // 手动 join 时抑制一次自动重连
    private val physicalNetworks = mutableSetOf<Network>()
    /**
     * Written from a coroutine on an IO thread and read on the ConnectivityManager callback
     * thread, hence volatile.
     */
    @Volatile
    private var physicalSyncDone: Boolean = false                // 初始同步完成前忽略回调
    /**
     * Remembers the last VALIDATED value per network so only a false-to-true change triggers
     * migration.
     */
    private val physicalValidated = mutableMapOf<Network, Boolean>()

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
        registerNetworkMonitor()
        // 冷启动：拉起 engine，若存在重连目标则延迟自动 rejoin。
        scope.launch {
            runCatching {
                val eng = ensureEngine()
                runCatching { eng.startNetdisk(18090) }
                val nid = runCatching { eng.rejoinTarget() }.getOrNull()
                if (nid?.isNotEmpty() == true) {
                    Log.i(TAG, "cold start auto rejoin: $nid")
                    // The 2000 ms delay replaces the default 3000 ms; the rejoin loop itself
                    // decides whether reemitJoined is enough or a full joinNetwork is needed.
                    scheduleRejoin(2000)
                }
            }
        }
    }

    /**
     * The intent's action is ignored; every start call only (re)posts the foreground notification,
     * whose title reflects whether a TUN exists at that moment.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        promoteToForeground()
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? {
        // 若 intent action 是 VpnService.SERVICE_INTERFACE，走父类；否则走我们的 AIDL binder
        return if (intent?.action == VpnService.SERVICE_INTERFACE) {
            // The system binds with SERVICE_INTERFACE to manage the VPN, so that binding must get
            // the platform binder, not the AIDL one.
            super.onBind(intent)
        } else {
            binder
        }
    }

    override fun onRevoke() {
        // 用户从系统设置撤销 VPN 授权或另一 VPN 接管：等价 stop+leave
        cancelRejoin()  // 被 revoke 不挂自动重连
        // Runs asynchronously because leave may block; a leave failure is swallowed so the TUN is
        // still closed and the service still stops.
        scope.launch {
            try {
                engine?.leave()
            } catch (e: Throwable) {
            }
            closeTun()
            broadcastEngineState("disconnected")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        super.onRevoke()
    }

    /**
     * Unregisters the network callback before cancelling the scope, so no late callback can launch
     * work into a dead scope; callbacks.kill drops all registered UI callbacks.
     */
    override fun onDestroy() {
        networkCallback?.let { cb ->
            try {
                val cm = getSystemService(ConnectivityManager::class.java)
                cm?.unregisterNetworkCallback(cb)
            } catch (e: Throwable) {}
        }
        networkCallback = null
        migrateJob?.cancel()
        rejoinJob?.cancel()
        callbacks.kill()
        scope.cancel()
        super.onDestroy()
    }

    // ─────────────────────── 断线重连 ───────────────────────
    /** 断线后反复重试：先尝试 reemitJoined 恢复，不行再定期 joinNetwork。 */
    private fun scheduleRejoin(initialDelayMs: Long = 3000) {
        // Also checked again inside the loop, because a joined event can build the TUN during the
        // delay.
        if (tunInterface != null) return          // TUN 仍在，无需重连
        rejoinJob?.cancel()
        // Each pass stops on the first of: engine creation failing, TUN present, reemitJoined
        // succeeding, no rejoin target, or joinNetwork succeeding; otherwise it waits 15 s and
        // tries again, so with the default delay the attempts run at 3 s, then every 15 s plus
        // call time.
        rejoinJob = scope.launch {
            delay(initialDelayMs)
            while (true) {
                val eng = runCatching { ensureEngine() }.getOrNull() ?: return@launch
                if (tunInterface != null) return@launch
                if (runCatching { eng.reemitJoined() }.isSuccess) return@launch
                val nid = runCatching { eng.rejoinTarget() }.getOrNull()
                if (nid.isNullOrEmpty()) return@launch
                Log.i(TAG, "auto rejoin: $nid")
                if (runCatching { eng.joinNetwork(nid) }.isSuccess) return@launch
                delay(15_000)
            }
        }
    }

    private fun cancelRejoin() {
        rejoinJob?.cancel()
        rejoinJob = null
    }

    // ─────────────────────── Engine 初始化 ───────────────────────
    /** Engine 懒初始化（单例）；第一次调用时创建 */
    @Synchronized private fun ensureEngine(): Engine {
        engine?.let { return it }
        val dir = File(filesDir, "engine").apply { mkdirs() }
        // versionName can be null, so a literal fallback is passed instead.
        val ver = packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
        // InstID 用 Settings.Secure.ANDROID_ID
        val androidId = Settings.Secure.getString(
            contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "unknown"
        // Every engine event, whatever its type, is routed into onEngineEvent.
        val sink = EventSink { evJson -> onEngineEvent(evJson) }
        val eng = Mivanor.newEngine(dir.absolutePath, ver, androidId, sink)
        engine = eng
        return eng
    }

    // ─────────────────────── EventSink → UI 广播 ───────────────────────
    private fun onEngineEvent(evJson: String) {
        // The raw event reaches the UI before parsing, so clients see it even if parsing below
        // fails.
        broadcast(evJson)

        // joined 事件到达后才在这里建 TUN
        try {
            val el = json.parseToJsonElement(evJson)
            val obj = el.jsonObject
            val type = obj["type"]?.jsonPrimitive?.content ?: return
            // When the server closes the network or connection, any pending retry loop is stopped.
            if (type == "server_closed_network" || type == "server_closed_connect") {
                cancelRejoin()
                return
            }
            if (type != "state") return
            val state = obj["state"]?.jsonPrimitive?.content
            when (state) {
                "joined" -> {
                    // A joined state ends the manual-join suppression window, so a later
                    // disconnect will trigger auto rejoin again.
                    suppressRejoinOnce = false
                    cancelRejoin()
                    // A joined state without an ip is dropped after the rejoin loop has already
                    // been cancelled.
                    val ip = obj["ip"]?.jsonPrimitive?.content ?: return
                    val routes = obj["routes"]?.jsonArray
                        ?.map { it.jsonPrimitive.content }
                        ?: emptyList()
                    // establish() and attachTun may block, so they run on the IO scope instead of
                    // the engine's callback thread.
                    scope.launch { establishAndAttach(ip, routes) }
                }
                "disconnected" -> {
                    closeTun()
                    // 断线 → 自动重连
                    if (suppressRejoinOnce) {
                        suppressRejoinOnce = false   // 手动 join 后的断线，不重连
                    } else {
                        scheduleRejoin()
                    }
                }
            }
        } catch (t: Throwable) {
            // Since the raw event was already broadcast, this extra synthetic disconnected state
            // tells the UI the service could not act on it.
            Log.e(TAG, "engine event parse failed", t)
            // 引擎事件解析失败也要通知 UI 断开
            emit(JsonObject(mapOf(
                "type" to jsonPrimitive("state"),
                "state" to jsonPrimitive("disconnected"),
                "error" to jsonPrimitive("引擎事件解析失败: ${t.message}"),
            )))
        }
    }

    // ─────────────────────── TUN 建立 ───────────────────────
    private fun establishAndAttach(ip: String, routes: List<String>) {
        // Closes any existing TUN first, so a repeated joined state replaces the interface rather
        // than leaking it.
        closeTun()
        val eng = engine ?: return

        val builder = Builder()
            .addDnsServer("223.5.5.5")
            .addDnsServer("2400:3200::1")
            .setSession("鼠连")
            .setBlocking(true)
            .setMtu(1420)

        try {
            val (addr, prefixLength) = ip.split("/").let { it[0] to (it.getOrNull(1)?.toIntOrNull() ?: 32) }
            builder.addAddress(addr, prefixLength)
        } catch (t: Throwable) {
            emit(JsonObject(mapOf(
                "type" to jsonPrimitive("state"),
                "state" to jsonPrimitive("disconnected"),
                "error" to jsonPrimitive("bad ip: $ip"),
            )))
            return
        }

        for (r in routes) {
            try {
                val parts = r.split("/")
                val dest = parts.getOrNull(0) ?: continue
                val prefix = parts.getOrNull(1)?.toIntOrNull() ?: continue
                builder.addRoute(dest, prefix)
            } catch (e: Throwable) {}
        }

        // 兜底 DNS
        try { builder.addDnsServer("223.5.5.5") } catch (e: Throwable) {}

        Log.i(TAG, "establishing TUN: ip=$ip routes=${routes.size}")
        // VpnService.establish returns null when the app is not, or no longer, prepared as the
        // VPN, and exceptions are folded into the same null path.
        val pfd = try {
            builder.establish()
        } catch (t: Exception) {
            null
        }
        if (pfd == null) {
            emit(JsonObject(mapOf(
                "type" to jsonPrimitive("state"),
                "state" to jsonPrimitive("disconnected"),
                "error" to jsonPrimitive("TUN establish 失败(权限被撤销?)"),
            )))
            return
        }
        // Stored before attaching so the failure path below can close it through closeTun.
        tunInterface = pfd

        // 把 TUN fd attach 到引擎
        try {
            Log.i(TAG, "TUN established fd=${pfd.fd}, attaching engine")
            // Passes the raw descriptor number as a Long; the ParcelFileDescriptor stays in
            // tunInterface and is closed by closeTun.
            eng.attachTun(pfd.fd.toLong())
        } catch (t: Exception) {
            closeTun()
            emit(JsonObject(mapOf(
                "type" to jsonPrimitive("state"),
                "state" to jsonPrimitive("disconnected"),
                "error" to jsonPrimitive(t.message ?: "attach failed"),
            )))
        }
    }

    /**
     * Always clears the field even if close throws, so later checks see "no TUN".
     */
    private fun closeTun() {
        try { tunInterface?.close() } catch (e: Exception) {}
        tunInterface = null
    }

    // ─────────────────────── 网络监听 ───────────────────────
    private fun registerNetworkMonitor() {
        val cm = getSystemService(ConnectivityManager::class.java)
        if (cm == null) {
            Log.w(TAG, "ConnectivityManager unavailable, network-switch migration disabled")
            return
        }
        // Requires internet and non-VPN; the listed transports act as alternatives, so Wi-Fi,
        // cellular or Ethernet networks all match and the service's own TUN is excluded.
        val req = NetworkRequest.Builder()
            // 只监听可上网的非 VPN 物理网络（WiFi / 蜂窝 / 以太网）
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Networks that already exist are reported right after registration;
                // physicalSyncDone stays false for the first 3 s so those reports only fill the
                // set and trigger no migration.
                physicalNetworks.add(network)
                if (physicalSyncDone) scheduleMigration("physical network available")
            }
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                val prev = physicalValidated[network]
                physicalValidated[network] = validated
                // 网络由未验证变为已验证时补一次迁移
                if (physicalSyncDone && prev == false && validated) {
                    scheduleMigration("physical network validated")
                }
            }
            override fun onLost(network: Network) {
                physicalNetworks.remove(network)
                physicalValidated.remove(network)
                // Losing the last physical network triggers nothing, since there is nothing to
                // migrate to.
                if (physicalSyncDone && physicalNetworks.isNotEmpty()) scheduleMigration("physical network lost")
            }
        }
        networkCallback = cb
        try {
            cm.registerNetworkCallback(req, cb)
        } catch (t: Throwable) {
            Log.w(TAG, "registerNetworkCallback failed: ${t.message}")
        }

        // The 3000 ms wait is the grace period that separates the initial network snapshot from
        // real changes.
        scope.launch {
            delay(3000)
            physicalSyncDone = true
            Log.i(TAG, "physical network monitor synced: ${physicalNetworks.size} network(s)")
        }
    }

    private fun scheduleMigration(reason: String) {
        // Migration only matters while connected, and without a TUN no migration is scheduled.
        if (tunInterface == null) return
        Log.i(TAG, "schedule peer migration: $reason")
        migrateJob?.cancel()
        migrateJob = scope.launch {
            // 分几次延迟重试迁移
            val delays = longArrayOf(2000, 6000, 12000, 20000)
            for (ms in delays) {
                delay(ms)
                if (tunInterface == null) return@launch
                runCatching { engine?.migrateAll() }
                    .onFailure { Log.w(TAG, "migrateAll failed: ${it.message}") }
            }
        }
    }

    // ─────────────────────── 回调广播 ───────────────────────
    @Synchronized private fun broadcast(json: String) {
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                // A client that throws, for example because its process died, is skipped so the
                // remaining clients still get the event.
                callbacks.getBroadcastItem(i).onEvent(json)
            } catch (e: Throwable) {}
        }
        callbacks.finishBroadcast()
    }

    private fun broadcastEngineState(state: String) {
        emit(JsonObject(mapOf(
            "type" to jsonPrimitive("state"),
            "state" to jsonPrimitive(state),
        )))
    }

    /**
     * JsonObject.toString produces JSON text, so synthetic events have the same wire form as
     * engine events.
     */
    private fun emit(obj: JsonObject) = broadcast(obj.toString())
    private fun jsonPrimitive(v: String): JsonPrimitive = JsonPrimitive(v)

    // ─────────────────────── 通知 ───────────────────────
    private fun ensureNotificationChannel() {
        // Creating a channel with an existing ID does not create a second one, so this is safe to
        // call on every onCreate.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            CHANNEL_ID,
            "VPN 连接",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        ch.setShowBadge(false)
        ch.setSound(null, null)
        ch.description = "点击返回应用"
        nm.createNotificationChannel(ch)
    }

    private fun promoteToForeground() {
        // FLAG_IMMUTABLE keeps the intent unchangeable by others; the activity flags bring an
        // existing MainActivity to the front instead of stacking a new one.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val contentPi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            piFlags,
        )
        val isJoined = tunInterface != null
        val title = if (isJoined) "VPN已连接" else "VPN连接中…"
        val text = "点击返回应用"

        val notif: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_vpn_notif)
            .setContentIntent(contentPi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSilent(true)
            .build()

        // On API 34 and later startForeground needs a type: systemExempted is tried first, then
        // specialUse, then the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // 优先声明 systemExempted；失败降级为 specialUse，再降级为不带类型
            try {
                startForeground(
                    NOTIFICATION_ID,
                    notif,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                )
            } catch (e: Exception) {
                try {
                    startForeground(
                        NOTIFICATION_ID,
                        notif,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                    )
                } catch (e1: Exception) {
                    startForeground(NOTIFICATION_ID, notif)
                }
            }
        } else {
            startForeground(NOTIFICATION_ID, notif)
        }
    }

    // ─────────────────────── AIDL Binder 实现 ───────────────────────
    private val binder: IMivaNorService.Stub = object : IMivaNorService.Stub() {
        // Blank or null identifiers are ignored after trimming, without any event sent back.
        override fun join(identifier: String?) {
            val id = identifier?.trim().orEmpty()
            Log.i(TAG, "join request: $id")
            if (id.isEmpty()) return
            // 手动 join 不应被自动重连抢断
            suppressRejoinOnce = true
            cancelRejoin()
            scope.launch {
                // join 包含 engine 连接+注册+握手，给足超时
                try {
                    // Gives up after 60 s; the timeout is caught before Exception because
                    // TimeoutCancellationException is itself an Exception and would otherwise get
                    // the generic message.
                    withTimeout(60_000) {
                        ensureEngine().joinByIdentifier(id)
                    }
                    Log.i(TAG, "join control-plane done: $id")
                } catch (t: TimeoutCancellationException) {
                    // 超时仍未完成 → 主动报错，别让用户干等
                    Log.e(TAG, "join timeout: $id", t)
                    emit(JsonObject(mapOf(
                        "type" to jsonPrimitive("state"),
                        "state" to jsonPrimitive("disconnected"),
                        "error" to jsonPrimitive("连接超时(服务器无响应),请检查网络或识别码"),
                    )))
                } catch (t: Exception) {
                    Log.e(TAG, "join failed: $id", t)
                    emit(JsonObject(mapOf(
                        "type" to jsonPrimitive("state"),
                        "state" to jsonPrimitive("disconnected"),
                        "error" to jsonPrimitive(t.message ?: "join failed"),
                    )))
                }
            }
        }

        // Same flow as join, but takes a network id directly and uses a shorter timeout message.
        override fun joinNetwork(uuid: String?) {
            val nid = uuid?.trim().orEmpty()
            Log.i(TAG, "joinNetwork request: $nid")
            if (nid.isEmpty()) return
            suppressRejoinOnce = true
            cancelRejoin()
            scope.launch {
                try {
                    withTimeout(60_000) { ensureEngine().joinNetwork(nid) }
                    Log.i(TAG, "joinNetwork control-plane done: $nid")
                } catch (t: TimeoutCancellationException) {
                    emit(JsonObject(mapOf(
                        "type" to jsonPrimitive("state"),
                        "state" to jsonPrimitive("disconnected"),
                        "error" to jsonPrimitive("连接超时(服务器无响应),请检查网络"),
                    )))
                } catch (t: Exception) {
                    Log.e(TAG, "joinNetwork failed: $nid", t)
                    emit(JsonObject(mapOf(
                        "type" to jsonPrimitive("state"),
                        "state" to jsonPrimitive("disconnected"),
                        "error" to jsonPrimitive(t.message ?: "join failed"),
                    )))
                }
            }
        }

        // The service stops itself after leaving, so the UI must rebind to use it again.
        override fun leave() {
            // 服务侧自停：发 leave 后关闭 TUN，停前台服务并 stopSelf
            scope.launch {
                try {
                    // Only a failing leave emits disconnected here; on success the UI relies on
                    // whatever events the engine sends.
                    engine?.leave()
                } catch (e: Exception) {
                    // leave 抛错也立即通知 UI 断开，别让界面卡住
                    emit(JsonObject(mapOf(
                        "type" to jsonPrimitive("state"),
                        "state" to jsonPrimitive("disconnected"),
                    )))
                }
                closeTun()
                // Placed after leave so it also cancels a retry loop started by a disconnected
                // event during leave.
                cancelRejoin()   // 主动 leave 不触发自动重连
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }

        // setName and setServerAddress run on the IO scope and drop errors; with no engine yet
        // they do nothing.
        override fun setName(name: String?) {
            scope.launch { runCatching { name?.let { engine?.setName(it) } } }
        }

        override fun setServerAddress(address: String?) {
            scope.launch { runCatching { address?.let { engine?.setServerAddress(it) } } }
        }

        // These three calls run on the binder thread itself and are no-ops until an engine exists.
        override fun removeRecent(identifier: String?) {
            runCatching { identifier?.let { engine?.removeRecent(it) } }
        }

        override fun setNetdiskShare(open: Boolean) {
            runCatching { engine?.setNetdiskShare(open) }
        }

        override fun setLogDebug(on: Boolean) {
            runCatching { engine?.setLogDebug(on) }
        }

        // Returns a fixed fallback JSON when there is no engine yet or the query throws.
        override fun netdiskStatus(): String {
            return try {
                engine?.netdiskStatus() ?: """{"running":false,"port":0,"share":true}"""
            } catch (e: Exception) {
                """{"running":false,"port":0,"share":true}"""
            }
        }

        override fun stopNetdisk() {
            scope.launch { runCatching { engine?.stopNetdisk() } }
        }

        // Unlike stopNetdisk, this one creates the engine if needed.
        override fun startNetdisk() {
            scope.launch {
                runCatching { ensureEngine().startNetdisk(18090) }
            }
        }

        override fun state(): String {
            return try {
                engine?.state() ?: "{}"
            } catch (e: Exception) {
                "{}"
            }
        }

        override fun migrateAll() {
            scope.launch { runCatching { engine?.migrateAll() } }
        }

        // Returns -1 for no engine, a null pid or any error; the Int timeout is widened to Long
        // for the engine and the result narrowed back to Int.
        override fun pingPeer(pid: String?, timeoutSec: Int): Int {
            return try {
                if (engine == null || pid == null) -1
                else engine!!.pingPeer(pid, timeoutSec.toLong()).toInt()
            } catch (e: Exception) { -1 }
        }

        // A null callback is ignored; RemoteCallbackList removes clients whose process dies.
        override fun registerCallback(callback: IMivaNorCallback?) {
            callback?.let { callbacks.register(it) }
        }

        override fun unregisterCallback(callback: IMivaNorCallback?) {
            callbacks.unregister(callback)
        }
    }
}
