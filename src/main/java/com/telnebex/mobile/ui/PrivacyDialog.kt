/*
 * Shows a consent dialog whose body mixes plain text with two bold, colored, tappable spans. The
 * caller's four callbacks handle agreeing, exiting and tapping each agreement link. Dismissing by
 * tapping outside or pressing back does nothing, so the user has to pick one of the two buttons.
 * The dialog appears whenever this function is composed, so the caller controls visibility by
 * composing it or not.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnebex.mobile.ui.theme.FsColor

const val PRIVACY_POLICY_URL = "https://www.app.example/#/privacy"
const val USER_AGREEMENT_URL = "https://www.app.example/#/service"

/**
 * Privacy agreement dialog.
 * Text: "欢迎使用鼠连！在您使用前，请认真阅读并理解《用户服务协议》和《隐私协议》。如您同意，请点击"同意"开始接受我们的服务。"
 * 《用户服务协议》 and 《隐私协议》 are bold clickable links that invoke [onServiceClick] and [onPrivacyClick].
 */
@Composable
fun PrivacyDialog(
    onAgree: () -> Unit,
    onPrivacyClick: () -> Unit,
    onServiceClick: () -> Unit,
    onExit: () -> Unit
) {
    // Rebuilt on every recomposition rather than remembered, so the link listeners always call the
    // latest callbacks passed in.
    val annotatedText = buildAnnotatedString {
        append("欢迎使用鼠连！在您使用前，请认真阅读并理解")

        // 《用户服务协议》 - bold, clickable
        pushLink(
            LinkAnnotation.Clickable(
                tag = "service",
                styles = TextLinkStyles(
                    SpanStyle(
                        color = FsColor.buttonColorEnd,
                        fontWeight = FontWeight.Bold
                    )
                ),
                linkInteractionListener = { onServiceClick() }
            )
        )
        append("《用户服务协议》")
        // Each pop closes the most recent pushLink span; without it, the following text would join
        // the link and be tappable too.
        pop()

        // Appended after the pop, so this connector word stays plain and is not clickable.
        append("和")

        // 《隐私协议》 - bold, clickable
        pushLink(
            LinkAnnotation.Clickable(
                tag = "privacy",
                styles = TextLinkStyles(
                    SpanStyle(
                        color = FsColor.buttonColorEnd,
                        fontWeight = FontWeight.Bold
                    )
                ),
                linkInteractionListener = { onPrivacyClick() }
            )
        )
        append("《隐私协议》")
        pop()

        // The escapes insert curly quotation marks around the button label, keeping them apart
        // from the Kotlin string delimiters.
        append("。如您同意，请点击\u201C同意\u201D开始接受我们的服务。")
    }

    // The remembered no-op keeps the same lambda instance across recompositions, and ignores
    // outside taps and back presses.
    val onDismiss = remember { {} }
    // Keyed on onExit, so a new exit callback gets a fresh wrapper instead of the stale one.
    val onExitClick = remember(onExit) { { onExit() } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onAgree,
                colors = ButtonDefaults.buttonColors(
                    containerColor = FsColor.buttonColorStart,
                    contentColor = FsColor.darkTextColor
                )
            ) {
                // The label matches the word quoted in the body text, which tells the user to tap
                // it.
                Text(text = "同意")
            }
        },
        dismissButton = {
            Text(
                text = "不同意并退出",
                fontSize = 14.sp,
                color = FsColor.secondaryTextColor,
                modifier = Modifier
                    .padding(12.dp)
                    .clickable(onClick = onExitClick)
            )
        },
        title = {
            Text(text = "用户协议与隐私政策")
        },
        text = {
            Text(
                text = annotatedText,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                color = FsColor.primaryTextColor
            )
        },
        containerColor = FsColor.secondaryBgColorEnd
    )
}
