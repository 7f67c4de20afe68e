/*
 * Percent-encodes a string's UTF-8 bytes per RFC 3986, keeping unreserved ASCII characters as they
 * are.
 */
package com.telnebex.mobile.netdisk

import com.telnebex.mobile.ui.theme.byteToHex

// RFC3986 百分号编码辅助函数。
// 未转义字节集 A-Z a-z 0-9 - _ . ~ ；其余逐字节 %XX 大写（含 '/' → %2F）。
internal fun enc(v: String): String {
    val sb = StringBuilder()
    for (b in v.encodeToByteArray()) {
        // Masking maps signed bytes to 0..255, so a byte of -61 becomes 0xC3 and is escaped.
        val code = b.toInt() and 0xFF
        val unreserved =
            (code in 0x30..0x39) || (code in 0x61..0x7A) || (code in 0x41..0x5A) ||
                code == 0x2D || code == 0x5F || code == 0x2E || code == 0x7E
        if (unreserved) sb.append(code.toChar())
        else sb.append('%').append(byteToHex(code).uppercase())
    }
    return sb.toString()
}
