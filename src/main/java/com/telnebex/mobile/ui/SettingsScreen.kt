/*
 * Renders a scrollable settings card that reads its state from AppViewModel and sends every user
 * action back to it. The card holds an update control, editors for the device name and server
 * address, switches for netdisk sharing and logging, log export, and three links. Three local
 * flags decide which dialog is shown. A control in the column sets a flag, and the dialog's
 * confirm or dismiss callback clears it again. The dialogs are composed after the Column, so they
 * sit on top of it, and typed text reaches the view model only on confirm.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.ui.theme.FsColor
import com.telnebex.mobile.ui.theme.FsTextField
import com.telnebex.mobile.ui.theme.GradientButton

@Composable
fun SettingsScreen(vm: AppViewModel) {
    // These flags live only as long as this composition, so an open dialog is lost when the screen
    // leaves composition.
    var nameEdit by remember { mutableStateOf(false) }
    var serverEdit by remember { mutableStateOf(false) }
    var contactEdit by remember { mutableStateOf(false) }

    // The modifier order matters here. Padding comes before clip and background, so the rounded
    // background is inset 13dp from the screen edges, and verticalScroll is outermost, so the
    // whole inset card scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(13.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(FsColor.secondaryBgColorEnd)
    ) {
        Text(
            "当前版本：${appVersion()}",
            color = FsColor.primaryTextColor,
            fontSize = 14.sp,
            modifier = Modifier.padding(start = 13.dp, top = 16.dp, bottom = 13.dp),
        )

        // 更新控件：按 UpdateUiState 依次显示检查更新、下载更新、下载中进度条、立即更新。
        val upd = vm.update
        // The branch order sets the priority. Checking beats downloading, and a finished download
        // (downloadedPath set) beats an available version. For example, downloading with progress
        // 42 gives a label ending in "42%", even if available is also set.
        val updBtnText = when {
            upd.checking -> "检查中..."
            upd.downloading -> "下载中 ${upd.progress}%"
            upd.downloadedPath != null -> "立即更新"
            upd.available != null -> "下载更新 ${upd.available.remoteVersion}"
            else -> "检查更新"
        }
        // The click follows the same priority as the label. Checking and downloading are already
        // blocked by enabled, so a click either installs, starts the download, or starts a new
        // check when nothing is pending.
        GradientButton(updBtnText, {
            when {
                upd.downloadedPath != null -> vm.installUpdate()
                upd.available != null -> vm.startDownload()
                !upd.checking -> vm.checkUpdate()
            }
        }, modifier = Modifier.padding(start = 13.dp, end = 13.dp, bottom = 8.dp),
            enabled = !upd.checking && !upd.downloading)
        // The bar appears only while downloading. progress is a percentage scaled into the 0 to 1
        // range the indicator expects, so 42 becomes 0.42.
        if (upd.downloading) {
            LinearProgressIndicator(
                progress = { upd.progress / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 13.dp, end = 13.dp, bottom = 8.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = FsColor.buttonColorStart,
                trackColor = FsColor.secondaryBgColorEnd,
            )
        }
        // An error outranks the install hint, which outranks the up-to-date and found-version
        // messages. A null result hides the status line entirely. The found-version text appends
        // the updated value in full-width parentheses only when it is not blank.
        val statusText = when {
            upd.error != null -> upd.error
            upd.installHint != null -> upd.installHint
            upd.upToDate -> "已是最新版本"
            upd.available != null ->
                "发现新版本 ${upd.available.remoteVersion}" +
                    (if (upd.available.updated.isNotBlank()) "（${upd.available.updated}）" else "")
            else -> null
        }
        if (statusText != null) {
            // Only error text is drawn in red. Install hints and version messages use the
            // secondary text color.
            val isErr = upd.error != null
            Text(
                statusText,
                color = if (isErr) Color(0xFFE57373) else FsColor.secondaryTextColor,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(start = 13.dp, end = 13.dp, bottom = 10.dp),
            )
        }

        GradientButton("修改本机名称", { nameEdit = true },
            modifier = Modifier.padding(start = 13.dp, end = 13.dp, bottom = 10.dp))
        GradientButton("服务器地址", { serverEdit = true },
            modifier = Modifier.padding(start = 13.dp, end = 13.dp, bottom = 10.dp))
        // This is the same grpcAddress that prefills the server address dialog, so the label shows
        // the change once the view model updates ui.
        Text("当前服务器：${vm.ui.grpcAddress}", fontSize = 11.sp, color = FsColor.secondaryTextColor,
            modifier = Modifier.padding(start = 13.dp, bottom = 10.dp))

        Row(modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 13.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("网盘共享", color = FsColor.primaryTextColor, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The switch keeps no state of its own. checked is read from vm.ui.netdiskShare, so
            // the toggle moves only after setNetdiskShare changes that field and this screen
            // recomposes.
            Switch(checked = vm.ui.netdiskShare, onCheckedChange = { vm.setNetdiskShare(it) },
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White,
                    checkedTrackColor = FsColor.buttonColorStart,
                    uncheckedThumbColor = FsColor.LightGray,
                    uncheckedTrackColor = Color.Gray.copy(alpha = 0.3f),
                    uncheckedBorderColor = Color.Transparent))
        }

        // 日志开关：关闭不影响崩溃日志。
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text("日志", color = FsColor.primaryTextColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("记录应用运行日志，关闭不影响崩溃日志", color = FsColor.secondaryTextColor, fontSize = 10.sp)
            }
            // The switch works the same way for logDebug. The subtitle above tells the user that
            // turning it off leaves crash logs in place.
            Switch(checked = vm.ui.logDebug, onCheckedChange = { vm.setLogDebug(it) },
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White,
                    checkedTrackColor = FsColor.buttonColorStart,
                    uncheckedThumbColor = FsColor.LightGray,
                    uncheckedTrackColor = Color.Gray.copy(alpha = 0.3f),
                    uncheckedBorderColor = Color.Transparent))
        }

        GradientButton("导出日志", { vm.exportLogs() },
            modifier = Modifier.padding(start = 13.dp, end = 13.dp, bottom = 10.dp))

        Text("前往控制台", modifier = Modifier.clickable { openUrl("https://console.example") }
            .padding(start = 13.dp, top = 10.dp, bottom = 20.dp),
            fontSize = 14.sp, fontWeight = FontWeight.Bold, color = FsColor.buttonColorEnd)
        Text("隐私政策", modifier = Modifier.clickable { openUrl("https://www.portal.example/#/privacy") }
            .padding(start = 13.dp, bottom = 20.dp),
            fontSize = 14.sp, fontWeight = FontWeight.Bold, color = FsColor.buttonColorEnd)
        // Unlike the two entries above, this one opens a dialog instead of leaving the app
        // directly.
        Text("联系客服", modifier = Modifier.clickable { contactEdit = true }
            .padding(start = 13.dp, bottom = 20.dp),
            fontSize = 14.sp, fontWeight = FontWeight.Bold, color = FsColor.buttonColorEnd)
    }

    // The dialog is prefilled with the current device name. Confirm passes the edited text to
    // setName and then closes, while dismiss closes without any change. The text is not checked on
    // this screen.
    if (nameEdit) InputDialog("输入本机名称", vm.ui.deviceName,
        onConfirm = { vm.setName(it); nameEdit = false }, onDismiss = { nameEdit = false })
    // The raw text is passed to setServerAddress. The title asks for host:port, but nothing here
    // checks that format.
    if (serverEdit) InputDialog("输入服务器地址(host:port)", vm.ui.grpcAddress,
        onConfirm = { vm.setServerAddress(it); serverEdit = false }, onDismiss = { serverEdit = false })
    if (contactEdit) ContactDialog(onDismiss = { contactEdit = false })
}

/**
 * Shows the support email with two actions. Copy writes the address to the clipboard and closes
 * the dialog. Send mail opens a mailto link but leaves the dialog open until it is dismissed. The
 * title slot is an empty composable, so no heading is drawn.
 */
@Composable
private fun ContactDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    copyToClipboard("support@mail.example")
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = FsColor.buttonColorStart, contentColor = FsColor.darkTextColor),
            ) { Text("复制邮箱地址", fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = {
            openUrl("mailto:support@mail.example")
        }) { Text("发送邮件") } },
        title = { },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("客服邮箱：support@mail.example", color = FsColor.primaryTextColor, fontSize = 14.sp)
                Text("如遇使用问题或有任何建议，欢迎通过邮件联系我们，我们会尽快回复。",
                    color = FsColor.secondaryTextColor, fontSize = 12.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 8.dp))
            }
        },
        containerColor = FsColor.secondaryBgColorEnd,
    )
}

/**
 * Holds the typed text locally and hands it to onConfirm only when the confirm button is pressed.
 * Neither button hides the dialog by itself, so the caller must clear its own flag in both
 * callbacks, as SettingsScreen does. Because the dialog leaves composition when that flag is
 * cleared, each opening starts again from the current initial value.
 */
@Composable
private fun InputDialog(title: String, initial: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so if initial changes while the dialog is open, the text the user has
    // typed is kept and not reset.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onConfirm(text) }, colors = ButtonDefaults.buttonColors(containerColor = FsColor.buttonColorStart, contentColor = FsColor.darkTextColor)) { Text("确定", fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title, color = FsColor.primaryTextColor, fontWeight = FontWeight.Bold, fontSize = 16.sp) },
        text = { FsTextField(text, { text = it }, placeholder = "", single = true) },
        containerColor = FsColor.secondaryBgColorEnd)
}
