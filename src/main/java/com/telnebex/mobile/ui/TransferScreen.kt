/*
 * Shows a two-tab transfer view driven by one remembered tab index. Tapping a tab sets that index,
 * which in turn picks the indicator position, the label colours and the centred empty-state
 * message.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.ui.theme.FsColor

@Composable
fun TransferScreen(vm: AppViewModel) {
    // 0 is the send tab and 1 the receive tab; remember keeps this value only while the composable
    // stays in composition.
    var tab by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        TabRow(tab, containerColor = Color.Transparent, indicator = { tabPos ->
            with(TabRowDefaults) {
                TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(tabPos[tab]), color = FsColor.LightBlue)
            }
        }) {
            // The list index doubles as the tab value, so reordering these labels also swaps the
            // indicator and the message.
            listOf("发送 (0)", "接收 (0)").forEachIndexed { i, t ->
                Tab(tab == i, { tab = i }, text = {
                    Text(t, color = if (tab == i) FsColor.primaryTextColor else FsColor.secondaryTextColor, fontSize = 14.sp)
                })
            }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Any tab value other than 0 shows the receive message.
            Text(if (tab == 0) "暂无发送任务" else "暂无接收任务", color = FsColor.secondaryTextColor, fontSize = 14.sp)
        }
    }
}
