/*
 * Declares the operations the UI calls on the engine. Output comes back only through callbacks:
 * event strings through start's onEvent and picked files through onPicked; ping returns its round
 * trip. setNetdiskAllow and getNetdiskAllow have default bodies, a no-op and a constant true,
 * so implementers may leave them out.
 */
package com.telnebex.mobile.engine

/**
 * 界面对内核的抽象。
 */
interface EngineBridge {
    /** 启动内核。onEvent 接收内核发出的事件字符串。 */
    fun start(onEvent: (String) -> Unit)

    /** 当前状态字符串。 */
    fun state(): String

    fun setName(name: String)

    fun join(identifier: String)

    /** ping pid，返回往返毫秒；失败为 -1。 */
    fun ping(pid: String): Int

    fun leave()

    fun removeRecent(identifier: String)

    fun migrateAll()

    /** 发起文件选择；用户选完并读取后由 onPicked 回调(文件名，字节，null=取消)。 */
    fun pickFile(onPicked: (name: String, bytes: ByteArray?) -> Unit)

    /** 加入私有网络（按 uuid）。 */
    fun joinNetwork(uuid: String)

    /** 切换调试日志。 */
    fun setLogDebug(on: Boolean)

    /** 导出日志。 */
    fun exportLogs()

    /** 设置服务端地址。 */
    fun setServerAddress(address: String)

    /** 网盘分享开关。 */
    fun setNetdiskShare(open: Boolean)

    /** 设置按 action 区分的接受开关。 */
    fun setNetdiskAllow(action: String, open: Boolean) {}

    /** 读取按 action 区分的接受开关。 */
    fun getNetdiskAllow(action: String): Boolean = true

    /** 启动网盘服务。 */
    fun startNetdisk()

    /** 停止网盘服务。 */
    fun stopNetdisk()

    /** 网盘的状态字符串。 */
    fun netdiskStatus(): String

    /** 保存下载得到的文件。 */
    fun saveDownloaded(name: String, bytes: ByteArray)
}
