package com.telnebex.mobile.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.telnebex.mobile.engine.MemberUi

internal class MemberCardTapHandler(
    private val member: MemberUi,
    private val onTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A long press copies the member's IP. The detector consumes the press, so the card's
        // clickable never sees a tap; the tap is handed on here.
        detectTapGestures(
            onLongPress = { copyToClipboard(member.ip) },
            onTap = { onTap() }
        )
    }
}
