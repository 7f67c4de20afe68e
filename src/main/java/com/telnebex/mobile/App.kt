/*
 * Root screen of the app. It keeps the current tab index, an optional remote netdisk route that
 * covers the tabs, the local netdisk port and privacy consent state, and it starts the model only
 * after consent. The body first draws the top bar and bottom bar, then one screen picked in
 * priority order, then a loading dialog and a privacy dialog layered on top. Choosing any tab or
 * Settings always clears the netdisk route, so a remote netdisk page is left by navigating.
 */
package com.telnebex.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnebex.mobile.engine.parseNetdiskStatus
import com.telnebex.mobile.privacy.exitApp
import com.telnebex.mobile.privacy.onPrivacyAgreed
import com.telnebex.mobile.privacy.privacyConsentStore
import com.telnebex.mobile.ui.ConsoleScreen
import com.telnebex.mobile.ui.LinkScreen
import com.telnebex.mobile.ui.ManageScreen
import com.telnebex.mobile.ui.NetdiskScreen
import com.telnebex.mobile.ui.PrivacyDialog
import com.telnebex.mobile.ui.SettingsScreen
import com.telnebex.mobile.ui.openUrl
import com.telnebex.mobile.ui.theme.FsColor
import com.telnebex.mobile.ui.theme.LoadingDialog
import com.telnebex.mobile.ui.theme.TabIcon
import com.telnebex.mobile.ui.theme.TabKind
import com.telnebex.mobile.ui.theme.fsPageBackground

@Composable
fun App(model: AppViewModel = remember { AppViewModel() }) {
    // 主导航 Tab。
    val tab = remember { mutableIntStateOf(0) }
    // 非 null 时覆盖主 Tab，显示远程网盘页。
    val netdiskRoute = remember { mutableStateOf<Pair<String, String>?>(null) }
    // 本机网盘端口，默认 18090，启动后若有可用端口则替换。
    val localNetdiskPort = remember { mutableIntStateOf(18090) }
    // Consent is read from the store only on first composition because of remember; after that it
    // changes only through onAgree below.
    val privacyAccepted = remember { mutableStateOf(privacyConsentStore().isAgreed()) }
    // The dialog starts visible exactly when consent was not stored, so users who already agreed
    // never see it again.
    val showPrivacy = remember { mutableStateOf(!privacyAccepted.value) }
    // 同意隐私协议后才启动服务。
    LaunchedEffect(privacyAccepted.value) {
        // The effect is keyed on the consent flag. Before consent it returns here and nothing
        // starts; when onAgree flips the flag, it runs again and reaches the startup steps.
        if (!privacyAccepted.value) return@LaunchedEffect
        // The model is started before the netdisk status is queried, so the port is read from a
        // running service.
        model.start()
        onPrivacyAgreed()
        val localPort = parseNetdiskStatus(model.netdiskStatus()).port
        if (localPort > 0) localNetdiskPort.intValue = localPort
    }
    Scaffold(
        modifier = Modifier.navigationBarsPadding(),
        topBar = {
            TopBar(onSettings = {
                tab.intValue = 3
                netdiskRoute.value = null
            })
        },
        bottomBar = {
            BottomBar(selected = tab.intValue, onSelect = {
                tab.intValue = it
                netdiskRoute.value = null
            })
        },
        containerColor = FsColor.bgColorEnd,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(fsPageBackground()),
        ) {
            // The route is copied into a local so the null check below smart-casts it for the
            // netdisk branch.
            val netdisk = netdiskRoute.value
            // Branch order matters: a remote route wins over any tab, then tabs 0 to 2 follow, and
            // any other index falls to Settings; the top bar sets index 3.
            when {
                // 远程网盘页优先于 Tab 渲染。
                netdisk != null -> NetdiskScreen(
                    vm = model,
                    addr = netdisk.first,
                    isLocal = false,
                    name = netdisk.second,
                    onBack = { netdiskRoute.value = null },
                )
                // Tab 0 shows the console only while ui.state equals "connected"; every other
                // state shows the link screen.
                tab.intValue == 0 -> if (model.ui.state == "connected") ConsoleScreen(model) else LinkScreen(model)
                // 组网管理：可打开远程网盘。
                tab.intValue == 1 -> ManageScreen(model, onOpenNetdisk = { addr, name ->
                    netdiskRoute.value = addr to name
                })
                // The local netdisk is a main tab, so its back action does nothing.
                tab.intValue == 2 -> NetdiskScreen(
                    vm = model,
                    addr = "127.0.0.1:${localNetdiskPort.intValue}",
                    isLocal = true,
                    onBack = {},
                )
                else -> SettingsScreen(model)
            }
            // If connecting and closing are both true, the closing message is shown.
            if (model.ui.connecting || model.ui.closing) {
                LoadingDialog(if (model.ui.closing) "正在断开连接..." else "正在连接中...")
            }
            // The dialog is drawn last in the Box, so it covers both the screen and the loading
            // dialog.
            if (showPrivacy.value) {
                // 隐私弹窗：链接打开外部页面，拒绝则退出应用。
                PrivacyDialog(
                    onAgree = {
                        privacyConsentStore().agree()
                        privacyAccepted.value = true
                        showPrivacy.value = false
                    },
                    onExit = { exitApp() },
                    onPrivacyClick = { openUrl("https://www.vendor.example/#/privacy") },
                    onServiceClick = { openUrl("https://www.vendor.example/#/service") },
                )
            }
        }
    }
}

/**
 * The background is applied before statusBarsPadding, so the bar colour also fills the status bar
 * area. The 48dp height applies to the content inside the paddings.
 */
@Composable
private fun TopBar(onSettings: () -> Unit) {
    // 固定顶栏。
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(FsColor.bgColorStart)
            .statusBarsPadding()
            .padding(start = 15.dp, end = 14.dp, bottom = 12.dp)
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the free width and pushes the Settings text to the end of the row.
        Text(
            text = "鼠连",
            modifier = Modifier.weight(1f),
            color = FsColor.primaryTextColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "设置",
            modifier = Modifier.clickable(onClick = onSettings).padding(8.dp),
            color = FsColor.primaryTextColor,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun BottomBar(selected: Int, onSelect: (Int) -> Unit) {
    // Label positions double as tab indexes 0 to 2. Settings has no item here, so no tab is
    // highlighted while it is shown.
    val items = listOf("链接", "组网管理", "本机网盘")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .background(FsColor.secondaryBgColorEnd),
    ) {
        items.forEachIndexed { index, label ->
            Column(
                modifier = Modifier.weight(1f).fillMaxSize().clickable { onSelect(index) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The weighted box fills the space above the label and bottom-aligns the icon,
                // keeping each icon just above its text.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.BottomCenter) {
                    TabIcon(
                        kind = when (index) {
                            // Only indexes 0 and 1 are named here; index 2 falls through to
                            // TRANSFER.
                            0 -> TabKind.LINK
                            1 -> TabKind.MANAGE
                            else -> TabKind.TRANSFER
                        },
                        selected = selected == index,
                    )
                }
                Text(
                    text = label,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = if (selected == index) FsColor.primaryTextColor else FsColor.secondaryTextColor,
                    fontSize = 10.sp,
                    fontWeight = if (selected == index) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
