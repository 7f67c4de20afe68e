package com.telnebex.mobile.netdisk

/** 下载初始化结果:taskId 为任务标识;size = 文件字节数 */
data class DownloadInit(val taskId: String, val size: Long)
