/*
 * Renders the connected-network console: a status row with the network name, an info card showing
 * own IP, online/total members, down and up speed and connection duration, a button that calls
 * vm.leave(), and a version line. A LaunchedEffect keyed on ui.connectTimeMs recomputes elapsed
 * seconds once per second while that timestamp is positive. Top-level helpers format byte counts
 * and durations and classify member status strings; isMemberOnline feeds both the online count and
 * memberStatusCn.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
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
import com.telnebex.mobile.nowMs
import com.telnebex.mobile.ui.theme.DashedLine
import com.telnebex.mobile.ui.theme.FsColor
import com.telnebex.mobile.ui.theme.GradientButton
import kotlinx.coroutines.delay

@Composable
fun ConsoleScreen(vm: AppViewModel) {
    val ui = vm.ui

    // 连接时长（每秒刷新）
    var elapsedSec by remember { mutableLongStateOf(0L) }
    // The effect restarts whenever connectTimeMs changes; if the new value is 0 or less the loop
    // never runs and elapsedSec keeps its last value.
    LaunchedEffect(ui.connectTimeMs) {
        while (ui.connectTimeMs > 0) {
            // Integer division truncates, so 125,400 ms since connect shows 125 s;
            // coerceAtLeast(0) keeps a start time later than nowMs() from giving a negative
            // duration.
            elapsedSec = ((nowMs() - ui.connectTimeMs) / 1000).coerceAtLeast(0)
            delay(1_000)
        }
    }

    // 在线设备数 / 成员总数
    val onlineCount = ui.members.count { isMemberOnline(it.status) }
    val total = ui.members.size

    Column(Modifier.fillMaxSize()) {
        // 已连接状态行
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 20.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot is a fixed green, drawn whatever the state of ui.
            Box(Modifier.size(10.dp).clip(CircleShape).background(Color(0xFF52C41A)))
            Text("组网已连接", Modifier.padding(start = 8.dp), color = FsColor.primaryTextColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The name is shown only when it is non-empty.
            if (ui.networkName.isNotEmpty()) {
                Text(ui.networkName, Modifier.padding(start = 8.dp), color = FsColor.secondaryTextColor, fontSize = 13.sp)
            }
        }

        // 信息卡片
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(8.dp)).background(FsColor.secondaryBgColorEnd)
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.Top) {
                val myIp = ui.ip.removeSuffix("/32")
                InfoCell("我的 IP", myIp.ifEmpty { "—" }, Modifier.weight(1f))
                InfoCell("在线设备", "$onlineCount/$total", Modifier.weight(1f))
            }
            DashedLine(FsColor.secondaryTextColor, Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                InfoCell("下行速度", formatSpeed(speedDownBytes()) + "/s", Modifier.weight(1f))
                InfoCell("上行速度", formatSpeed(speedUpBytes()) + "/s", Modifier.weight(1f))
            }
            DashedLine(FsColor.secondaryTextColor, Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
            Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalAlignment = Alignment.Top) {
                InfoCell("连接时长", formatDuration(elapsedSec), Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(20.dp))

        // 关闭连接按钮
        GradientButton(text = "关闭连接", onClick = { vm.leave() },
            modifier = Modifier.padding(start = 16.dp, end = 16.dp))

        // 底部版本号
        Text(
            "鼠连 ${appVersion()}",
            color = FsColor.secondaryTextColor,
            fontSize = 11.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 16.dp)
        )
    }
}

/**
 * Label above a bold single-line value, centred; callers pass weight(1f) so cells in a row share
 * its width equally.
 */
@Composable
private fun InfoCell(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = FsColor.secondaryTextColor, fontSize = 11.sp)
        Text(value, Modifier.padding(top = 6.dp, bottom = 12.dp), color = FsColor.primaryTextColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Negative input clamps to 0 and thresholds are binary: 1536 gives "1.5 KB", while 1,048,575 stays
 * below the MB branch and rounds to "1024.0 KB". String.format uses the default locale, so the
 * decimal separator can differ.
 */
fun formatSpeed(bps: Long): String {
    val v = if (bps < 0) 0L else bps
    return when {
        v >= 1024 * 1024 -> "%.1f MB".format(v / (1024.0 * 1024))
        v >= 1024 -> "%.1f KB".format(v / 1024.0)
        else -> "$v B"
    }
}

/**
 * Only the two largest units are shown: 90061 gives d=1, h=1 and so "1天1小时"; 3725 gives "1小时2分";
 * 59 gives "0分59秒".
 */
fun formatDuration(totalSec: Long): String {
    val d = totalSec / 86400; val h = (totalSec % 86400) / 3600; val m = (totalSec % 3600) / 60; val s = totalSec % 60
    return when {
        d > 0 -> "${d}天${h}小时"
        h > 0 -> "${h}小时${m}分"
        else -> "${m}分${s}秒"
    }
}

// 在线设备判定：status 不为 "offline"（忽略大小写）即视为在线
fun isMemberOnline(status: String): Boolean = !status.equals("offline", ignoreCase = true)

/**
 * Built on isMemberOnline, so only a status equal to "offline" ignoring case maps to 离线.
 */
fun memberStatusCn(status: String): String = if (isMemberOnline(status)) "在线" else "离线"
