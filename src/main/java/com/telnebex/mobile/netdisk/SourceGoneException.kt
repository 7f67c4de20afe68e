package com.telnebex.mobile.netdisk

/** 服务端资源已不存在。 */
internal class SourceGoneException : Exception("source gone")
