package com.telnebex.mobile.netdisk

/** 下载过程的领域异常；message 为用户可读原因。 */
class NetdiskDownloadException(message: String) : Exception(message)
