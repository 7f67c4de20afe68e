/*
 * Shows this device's group members as cards, with a three-way filter for all, online and offline,
 * and a round-trip latency value for each online member. The filter selection and the latest ping
 * results are local Compose state, and the member list comes from vm.ui.members. Two launched
 * effects call vm.refreshPing one online member at a time: one runs whenever the filtered list
 * changes and the other runs on a fixed 15‑second loop. Both write into the same pingResult map
 * that MemberCard reads. MemberCard shows a cabinet button that hands the member's netdisk address
 * and name to the onOpenNetdisk callback.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.engine.MemberUi
import com.telnebex.mobile.ui.theme.DashedLine
import com.telnebex.mobile.ui.theme.FsColor
import com.telnebex.mobile.ui.theme.GradientCard
import com.telnebex.mobile.ui.theme.InfoRow
import com.telnebex.mobile.ui.theme.fsGradient

/** 管理界面：筛选栏 + 设备列表。 */
@Composable
fun ManageScreen(vm: AppViewModel, onOpenNetdisk: (ip: String, name: String) -> Unit = { _, _ -> }) {
    var showRename by remember { mutableStateOf(false) }
    // Holds the latest latency in ms for each member, keyed by p2p_id or by id when p2p_id is
    // empty. Each update builds a new map instead of changing the old one, so the assignment is
    // what makes Compose recompose.
    var pingResult by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var filter by remember { mutableStateOf(MemberFilter.ALL) }

    // Recomputed on every recomposition. ONLINE and OFFLINE split the members by the same
    // isMemberOnline test, so every member lands in exactly one of them.
    val filtered = when (filter) {
        MemberFilter.ALL -> vm.ui.members
        MemberFilter.ONLINE -> vm.ui.members.filter { isMemberOnline(it.status) }
        MemberFilter.OFFLINE -> vm.ui.members.filter { !isMemberOnline(it.status) }
    }

    // 列表变化时对其中的在线设备依次 ping 一次
    LaunchedEffect(filtered) {
        // The effect restarts whenever filtered stops being equal to its previous value, and the
        // running pass is cancelled. Switching tabs or a member update therefore starts a fresh
        // sweep. The 500 ms gap spaces the pings out instead of firing them all at once.
        filtered.filter { isMemberOnline(it.status) }.forEach { m ->
            val k = m.p2p_id.ifEmpty { m.id }
            // The callback reads pingResult when it runs, not when it was created, so results that
            // arrive out of order each add their own key without dropping the others.
            vm.refreshPing(m) { ms -> pingResult = pingResult + (k to ms) }
            kotlinx.coroutines.delay(500)
        }
    }

    // 定时 ping：每 15 秒对所有在线设备依次 ping 一次
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop lives as long as the screen is composed and is cancelled when
        // it leaves. The first pass comes 15 s after entry. Each pass reads vm.ui.members again
        // and ignores the current filter.
        while (true) {
            kotlinx.coroutines.delay(15000)
            vm.ui.members.filter { isMemberOnline(it.status) }.forEach { m ->
                val k = m.p2p_id.ifEmpty { m.id }
                vm.refreshPing(m) { ms -> pingResult = pingResult + (k to ms) }
                kotlinx.coroutines.delay(500)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Both counts use the full list whatever the filter is, so the tab labels stay the same
        // when switching tabs.
        val onlineCount = vm.ui.members.count { isMemberOnline(it.status) }
        val totalCount = vm.ui.members.size
        FilterRow(filter, { filter = it }, onlineCount, totalCount)

        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // The lazy key uses id first and falls back to p2p_id, the reverse of the ping key k.
            // Keys must be unique within the list for LazyColumn.
            items(filtered, key = { it.id.ifEmpty { it.p2p_id } }) { member ->
                val k = member.p2p_id.ifEmpty { member.id }
                MemberCard(
                    member,
                    pingResult[k],
                    onPing = { vm.refreshPing(member) { ms -> pingResult = pingResult + (k to ms) } },
                    onNetdisk = { onOpenNetdisk(member.netdisk_addr, member.name) },
                )
            }
        }
    }

    // On confirm the name goes to vm.setName before the dialog closes. Dismissing closes it
    // without saving.
    if (showRename) RenameDialog(vm.ui.deviceName, { vm.setName(it); showRename = false }, { showRename = false })
}

/**
 * Draws three equal-weight tabs. The selected tab gets the gradient background and dark text, and
 * a tap reports its MemberFilter through onSelect.
 */
@Composable
private fun FilterRow(
    filter: MemberFilter,
    onSelect: (MemberFilter) -> Unit,
    onlineCount: Int,
    totalCount: Int,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The offline count is derived rather than counted. With a total of 5 and 3 online, the
        // labels read 全部 (5), 在线 (3) and 离线 (2).
        val items = listOf(
            MemberFilter.ALL to "全部 (${totalCount})",
            MemberFilter.ONLINE to "在线 (${onlineCount})",
            MemberFilter.OFFLINE to "离线 (${totalCount - onlineCount})",
        )
        items.forEach { (f, label) ->
            val selected = filter == f
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(34.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .then(
                        if (selected) Modifier.background(fsGradient())
                        else Modifier.background(FsColor.secondaryBgColorEnd)
                    )
                    .clickable { onSelect(f) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) FsColor.darkTextColor else FsColor.secondaryTextColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Tapping the card calls onPing, which pings this member right away and updates the shared latency
 * map.
 */
@Composable
internal fun MemberCard(member: MemberUi, latency: Int?, onPing: () -> Unit, onNetdisk: () -> Unit = {}) {
    GradientCard(onClick = onPing, modifier = Modifier.clickable { onPing() }) {
        Column(modifier = Modifier
            // Keyed by member.id, so the long-press handler is started again only when the card shows a
            // different member id.
            .pointerInput(member.id, MemberCardTapHandler(member, onPing))
            .padding(horizontal = 16.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(member.name, modifier = Modifier.weight(1f), color = FsColor.darkTextColor, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The cabinet button shows only for a remote member that is online and has a
                // netdisk address. Local or offline members get only the name.
                if (!member.local && isMemberOnline(member.status) && member.netdisk_addr.isNotEmpty()) {
                    // 文件柜图标方形按钮（描边）
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.White.copy(alpha = 0.45f))
                            .border(1.dp, FsColor.darkTextColor.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                            .clickable { onNetdisk() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Every part is placed as a fraction of the canvas size, so the icon
                        // scales with it. On a 16 dp canvas the frame takes the top 72% of the
                        // height, the drawer line sits at 36%, the handle is at 72% across and 54%
                        // down, and the base strip runs from 86% to 92%.
                        Canvas(modifier = Modifier.size(16.dp)) {
                            val w = size.width
                            val h = size.height
                            // 文件柜外框
                            drawRoundRect(
                                color = FsColor.darkTextColor,
                                topLeft = Offset.Zero,
                                size = Size(w, h * 0.72f),
                                cornerRadius = CornerRadius(w * 0.16f),
                                style = Stroke(width = w * 0.09f),
                            )
                            // 抽屉分割线
                            drawLine(
                                color = FsColor.darkTextColor,
                                start = Offset(w * 0.12f, h * 0.36f),
                                end = Offset(w * 0.88f, h * 0.36f),
                                strokeWidth = w * 0.09f,
                            )
                            // 把手
                            drawCircle(
                                color = FsColor.darkTextColor,
                                radius = w * 0.08f,
                                center = Offset(w * 0.72f, h * 0.54f),
                            )
                            // 底座
                            drawRoundRect(
                                color = FsColor.darkTextColor,
                                topLeft = Offset(w * 0.18f, h * 0.86f),
                                size = Size(w * 0.64f, h * 0.06f),
                                cornerRadius = CornerRadius(w * 0.03f),
                            )
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("IP:" + member.ip, modifier = Modifier.weight(1f), color = FsColor.secondaryDarkTextColor, fontSize = 10.sp)
            }
            DashedLine(color = FsColor.secondaryDarkTextColor)
            val os = member.os.ifEmpty { "-" }
            // An online p2p member reads 在线 · 直连 and a relay member reads 在线 · 中继. Any other
            // conn_type gives just 在线, because connTypeCn returns an empty suffix.
            val status = if (isMemberOnline(member.status)) "在线" + connTypeCn(member.conn_type) else "离线"
            // A missing latency, or one of 0 or below, is shown as "-". A value of 42 is shown as
            // 42ms.
            val latencyText = if (latency != null && latency > 0) "${latency}ms" else "-"
            val verStr = member.version.ifEmpty { "-" }
            InfoRow(listOf("系统类型" to os, "状态" to status, "延迟" to latencyText, "版本" to verStr, ), true)
        }
    }
}

@Composable
private fun RenameDialog(current: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so the field starts from current only when the dialog first appears. A
    // later change to current does not reset text the user is editing.
    var text by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onConfirm(text) }, colors = ButtonDefaults.buttonColors(containerColor = FsColor.buttonColorStart, contentColor = FsColor.darkTextColor)) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("修改设备名称") },
        text = {
            OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = FsColor.primaryTextColor, unfocusedTextColor = FsColor.primaryTextColor, focusedBorderColor = FsColor.buttonColorEnd, unfocusedBorderColor = FsColor.GrayDivider))
        },
        containerColor = FsColor.secondaryBgColorEnd,
    )
}

/** 将 conn_type key 转中文标签，带前导分隔。其他值返回空串。 */
private fun connTypeCn(t: String): String = when (t) {
    "p2p" -> " · 直连"
    "relay" -> " · 中继"
    else -> ""
}
