package com.telnebex.mobile.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.telnebex.mobile.engine.MemberUi

internal class MemberCardTapHandler(
    private val member: MemberUi
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only long press is handled: it copies the member's IP, and a plain tap does nothing
        // here.
        detectTapGestures(
            onLongPress = { copyToClipboard(member.ip) }
        )
    }
}
