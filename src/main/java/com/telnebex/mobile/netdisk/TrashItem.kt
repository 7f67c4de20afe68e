package com.telnebex.mobile.netdisk

// 回收站单项结构（id/path/isDir/size/deletedAt）。
data class TrashItem(val id: String, val path: String, val isDir: Boolean, val size: Long, val deletedAt: String)
