/*
 * Normalizes relative paths: "\a//b/" becomes "a/b", and "///" becomes ".".
 */
package com.telnebex.mobile.netdisk

/** 相对路径规范化:反斜杠→'/'、去首尾 '/' 并折叠连续 '/';结果为空时返回 "." */
fun normalizeRelPath(rel: String): String {
    val s = rel.replace('\\', '/').trim('/').replace(Regex("/+"), "/")
    if (s.isEmpty()) return "."    // 空路径 = 目标根自身
    return s
}
