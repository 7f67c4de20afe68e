/*
 * The netdisk of this device (local tab) or of a peer: files, transfer tasks with the local
 * journal, records and the trash, each a section over the same address. The handlers are the
 * pieces beside this file; this screen holds their shared state and picks the section.
 */
package com.telnebex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.engine.parseNetdiskStatus
import com.telnebex.mobile.netdisk.JournalTask
import com.telnebex.mobile.netdisk.NetEntry
import com.telnebex.mobile.netdisk.NetRecord
import com.telnebex.mobile.netdisk.NetTask
import com.telnebex.mobile.netdisk.TaskJournal
import com.telnebex.mobile.netdisk.TrashItem
import com.telnebex.mobile.netdisk.newJournalTaskId
import com.telnebex.mobile.nowMs
import com.telnebex.mobile.ui.theme.FsColor
import com.telnebex.mobile.ui.theme.FsTextField
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tab order matters: the index stored in `section` selects 0 files, 1 transfers, 2 records, and
 * any other value the trash, both in the effects and in the section `when`.
 */
private val SECTIONS = listOf("文件", "传输", "留痕", "回收站")
/**
 * Captions for the allow switches; a key without an entry here is shown by its raw name.
 */
private val ALLOW_LABELS = mapOf("upload" to "接收上传", "download" to "允许下载", "mkdir" to "允许新建", "delete" to "允许删除")

/**
 * Most state below is remembered with `addr` as key, so opening another address resets the tab,
 * folder and every list; the unkeyed holders keep their values across that change.
 */
@Composable
fun NetdiskScreen(vm: AppViewModel, addr: String, isLocal: Boolean, name: String = "", onBack: () -> Unit) {
    // One journal instance is kept for the screen's lifetime; entries are filtered by address when
    // loaded, not per instance.
    val journal = remember { TaskJournal() }
    val section = remember(addr) { mutableIntStateOf(0) }
    val cwd = remember(addr) { mutableStateOf("") }
    val entries = remember(addr) { mutableStateOf<List<NetEntry>>(emptyList()) }
    val hint = remember(addr) { mutableStateOf("") }
    val loadError = remember(addr) { mutableStateOf("") }
    val loadErrorDetail = remember(addr) { mutableStateOf("") }
    // Not keyed on `addr`, so a running upload's busy flag or a download job carries over if the
    // address changes.
    val busy = remember { mutableStateOf(false) }
    val downloadJob = remember { mutableStateOf<Job?>(null) }
    val journalTasks = remember(addr) { mutableStateOf<List<JournalTask>>(emptyList()) }
    val serverTasks = remember(addr) { mutableStateOf<List<NetTask>>(emptyList()) }
    val selectedIds = remember(addr) { mutableStateOf<Set<String>>(emptySet()) }
    val records = remember(addr) { mutableStateOf<List<NetRecord>>(emptyList()) }
    val trashItems = remember(addr) { mutableStateOf<List<TrashItem>>(emptyList()) }
    // A non-null value opens the confirmation dialog below; clearing it closes that dialog.
    val confirmAsk = remember { mutableStateOf<ConfirmAsk?>(null) }
    val folderDialog = remember { mutableStateOf(false) }
    val folderName = remember { mutableStateOf("") }
    // Starts true and is only corrected by the local status load, so the local switch briefly
    // shows running.
    val running = remember { mutableStateOf(true) }
    // Stays empty until `loadNetdiskAllow` fills it, which keeps the allow-switch row hidden.
    val allow = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }

    // Fetches server tasks and the journal off the main thread, then publishes both on Main. A
    // failed server call keeps the old server list and sets a hint, while the journal list is
    // replaced either way, newest first.
    fun reloadTasks() = vm.scope.launch(Dispatchers.Default) {
        val r = runCatching { vm.netdiskApi(addr).tasks() }
        // Loaded even when the server call failed, so local records still refresh.
        val local = journal.load().filter { it.addr == addr }.sortedByDescending { it.createdAt }
        withContext(Dispatchers.Main) {
            r.onSuccess { serverTasks.value = it }.onFailure { hint.value = "加载传输任务失败: ${it.message}" }
            journalTasks.value = local
        }
    }
    // On failure the previous records stay on screen and only the hint changes.
    fun reloadRecords() = vm.scope.launch(Dispatchers.Default) {
        val r = runCatching { vm.netdiskApi(addr).serverRecords() }
        withContext(Dispatchers.Main) {
            r.onSuccess { records.value = it }.onFailure { hint.value = "加载留痕失败: ${it.message}" }
        }
    }

    // Keyed on a Boolean rather than the index, so moving among tabs 1 to 3 does not reload files
    // while entering or leaving tab 0 does. The load is launched in `vm.scope`, not the effect's
    // scope, so a key change does not cancel it and an older load can finish after a newer one.
    LaunchedEffect(addr, cwd.value, section.intValue == 0) { vm.scope.launch(Dispatchers.Default) { reloadFiles(isLocal, vm, addr, cwd, entries, hint, loadError, loadErrorDetail) } }
    // Each tab change reloads that tab's data; tab 0 has no branch because the effect above covers
    // it.
    LaunchedEffect(addr, section.intValue) {
        when (section.intValue) {
            1 -> reloadTasks()
            2 -> reloadRecords()
            3 -> vm.scope.launch(Dispatchers.Default) { reloadTrash(vm, addr, hint, trashItems) }
        }
    }
    // Runs once per time the local screen enters the composition; remote screens never read status
    // or allow settings.
    if (isLocal) LaunchedEffect(Unit) {
        // Status JSON that fails to parse yields the default `NetdiskStatusUi()`, whose `running`
        // value decides the switch.
        running.value = withContext(Dispatchers.Default) { parseNetdiskStatus(vm.netdiskStatus()).running }
        // Allow flags are loaded only after the status call returns.
        loadNetdiskAllow(vm, allow)
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only remote screens get a back action; the local tab has none.
            if (!isLocal) Text("< 返回", Modifier.clickable(onClick = onBack).padding(end = 12.dp), color = FsColor.buttonColorEnd, fontSize = 14.sp)
            Text(if (isLocal) "本机网盘" else name.ifEmpty { addr }, Modifier.weight(1f), color = FsColor.primaryTextColor,
                fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (isLocal) {
                Text(if (running.value) "运行中" else "已停止", color = FsColor.secondaryTextColor, fontSize = 12.sp)
                // The switch flips `running` immediately, then refreshes the real status and only
                // afterwards reloads files, since both run in order in one coroutine.
                Switch(checked = running.value, onCheckedChange = { open ->
                    if (open) vm.startNetdisk() else vm.stopNetdisk()
                    running.value = open
                    vm.scope.launch {
                        refreshNetdiskStatus(open, vm, running, hint)
                        withContext(Dispatchers.Default) { reloadFiles(isLocal, vm, addr, cwd, entries, hint, loadError, loadErrorDetail) }
                    }
                }, modifier = Modifier.padding(start = 8.dp))
            }
        }
        // The allow row appears only for the local disk and only once some flags are loaded.
        if (isLocal && allow.value.isNotEmpty()) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            ALLOW_ACTIONS.forEach { key ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(ALLOW_LABELS[key] ?: key, color = FsColor.secondaryTextColor, fontSize = 10.sp)
                    // A key missing from the map shows as on; a toggle sends the new value and
                    // updates the local map at once, without reading it back.
                    Switch(checked = allow.value[key] ?: true, onCheckedChange = { on ->
                        vm.setNetdiskAllow(key, on)
                        allow.value = allow.value + (key to on)
                    })
                }
            }
        }
        // Tapping a tab only sets the index; the keyed effects above do the loading.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SECTIONS.forEachIndexed { i, label ->
                val selected = section.intValue == i
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(if (selected) FsColor.buttonColorStart else FsColor.secondaryBgColorEnd)
                        .clickable { section.intValue = i }.padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(label, color = if (selected) FsColor.darkTextColor else FsColor.secondaryTextColor, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
        }
        // One hint line is shared by all tabs, so a message from one tab stays visible after
        // switching.
        if (hint.value.isNotEmpty()) Text(hint.value, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = FsColor.buttonColorEnd, fontSize = 12.sp)

        when (section.intValue) {
            0 -> {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // `cwd` is relative with no leading slash; the root is the empty string and
                    // shows as "/".
                    Text("/" + cwd.value, Modifier.weight(1f), color = FsColor.secondaryTextColor, fontSize = 12.sp, maxLines = 1)
                    // Goes up one level by cutting at the last slash: "a/b/c" becomes "a/b", and
                    // "a" has no slash so it becomes "" (the root).
                    if (cwd.value.isNotEmpty()) Action("上一级") { cwd.value = cwd.value.substringBeforeLast('/', "") }
                    // The name is cleared each time the dialog opens.
                    Action("新建文件夹") { folderName.value = ""; folderDialog.value = true }
                    Action("上传") {
                        // A null result ends the pick with no journal record and no busy flag.
                        vm.pickUpload { fileName, bytes ->
                            if (bytes == null) return@pickUpload
                            // On Main the busy flag is set and a "running" journal task is
                            // recorded before the upload itself starts on Default with that task's
                            // id.
                            vm.scope.launch(Dispatchers.Main) {
                                busy.value = true
                                // The journal id is derived from the current time in milliseconds.
                                val jid = newJournalTaskId(nowMs())
                                recordTask(journal, addr, journalTasks, JournalTask(jid, addr, "upload", fileName, bytes.size.toLong(), "running", nowMs()))
                                launch(Dispatchers.Default) {
                                    uploadAndReload(jid, addr, fileName, bytes, vm, cwd, hint, journal, journalTasks, busy,
                                        isLocal, entries, loadError, loadErrorDetail)
                                }
                            }
                        }
                    }
                    // The cancel action shows only while `downloadJob` holds a job.
                    downloadJob.value?.let { job -> Action("取消下载") { job.cancel() } }
                }
                // Shown together with the list, so any entries loaded earlier stay visible under
                // the error.
                if (loadError.value.isNotEmpty()) Text(loadError.value + " " + loadErrorDetail.value,
                    Modifier.padding(horizontal = 16.dp), color = FsColor.secondaryTextColor, fontSize = 12.sp)
                val list = entries.value
                // Rebuilt on every recomposition; per-entry handlers are remembered inside it, not
                // here.
                val row = FileRowContent(list, journal, addr, vm, isLocal, cwd, busy, journalTasks, hint,
                    downloadJob, entries, loadError, loadErrorDetail, trashItems)
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    // Rows are addressed by index with no key, so a row's identity follows its
                    // position in the list.
                    items(list.size) { row.invoke(this, it) }
                    // Blank tail item after the last file.
                    item(content = NetdiskFixedContent.fileListEnd)
                }
            }
            1 -> {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    // Pushes the actions to the right end of the row.
                    WeightSpacer()
                    Action("刷新") { reloadTasks() }
                    // The count of selected tasks is shown, and cancelling goes through the
                    // confirmation dialog.
                    if (selectedIds.value.isNotEmpty()) Action("取消所选(${selectedIds.value.size})") {
                        confirmAsk.value = ConfirmAsk("cancel-tasks", ids = selectedIds.value.toList())
                    }
                }
                val tasks = serverTasks.value
                val local = journalTasks.value
                val taskRow = ServerTaskRowContent(tasks, selectedIds)
                val journalRow = JournalRowContent(local)
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    // Order: the hint, server tasks or their empty message, the header, local
                    // records or their empty message, then the tail spacer.
                    item(content = NetdiskFixedContent.batchSelectHint)
                    if (tasks.isEmpty()) item(content = NetdiskFixedContent.noTransferTasks)
                    items(tasks.size) { taskRow.invoke(this, it) }
                    item(content = NetdiskFixedContent.localRecordsHeader)
                    if (local.isEmpty()) item(content = NetdiskFixedContent.noLocalRecords)
                    items(local.size) { journalRow.invoke(this, it) }
                    item(content = NetdiskFixedContent.transferListEnd)
                }
            }
            2 -> {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    WeightSpacer()
                    Action("刷新") { reloadRecords() }
                    // Clearing records asks for no confirmation, unlike clearing the trash, and
                    // reloads the records whatever the result.
                    Action("清空留痕") {
                        vm.scope.launch(Dispatchers.Default) {
                            val r = runCatching { vm.netdiskApi(addr).clearRecords() }
                            withContext(Dispatchers.Main) {
                                hint.value = r.fold({ "已清空留痕 $it 条" }, { "清空留痕失败: ${it.message}" })
                            }
                            // Starts its own coroutine, so the reload runs after the hint is set
                            // but is not awaited.
                            reloadRecords()
                        }
                    }
                }
                val list = records.value
                val recordRow = RecordRowContent(list)
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    // An empty list shows only the message.
                    if (list.isEmpty()) item(content = NetdiskFixedContent.noTraceRecords)
                    items(list.size) { recordRow.invoke(this, it) }
                }
            }
            else -> {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    WeightSpacer()
                    Action("刷新") { vm.scope.launch(Dispatchers.Default) { reloadTrash(vm, addr, hint, trashItems) } }
                    // Clearing is offered only when the trash has items and still needs
                    // confirmation.
                    if (trashItems.value.isNotEmpty()) Action("清空回收站") { confirmAsk.value = ConfirmAsk("clear-trash") }
                }
                val list = trashItems.value
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    if (list.isEmpty()) item(content = NetdiskFixedContent.emptyTrash)
                    // Restore runs at once; purge only opens the confirmation. `onPurge` is
                    // remembered per item, while `onRestore` is rebuilt on each recomposition.
                    items(list.size) { i ->
                        val item = list[i]
                        TrashRow(item, onRestore = {
                            vm.scope.launch(Dispatchers.Default) { restoreTrashItem(vm, addr, item, hint, trashItems) }
                        }, onPurge = remember(item) { ConfirmPurgeAction(item, confirmAsk) })
                    }
                    item(content = NetdiskFixedContent.trashListEnd)
                }
            }
        }
    }

    // Confirming closes the dialog first; a blank name creates nothing.
    if (folderDialog.value) AlertDialog(
        onDismissRequest = { folderDialog.value = false },
        title = NetdiskFixedContent.folderNameTitle,
        text = { FsTextField(folderName.value, { folderName.value = it }, placeholder = "", single = true) },
        confirmButton = {
            TextButton(onClick = {
                folderDialog.value = false
                if (folderName.value.isNotBlank()) vm.scope.launch(Dispatchers.Default) {
                    createNetdiskFolder(vm, addr, cwd, folderName, hint, isLocal, entries, loadError, loadErrorDetail)
                }
            }, content = NetdiskFixedContent.confirmLabel)
        },
        dismissButton = { TextButton(onClick = { folderDialog.value = false }, content = NetdiskFixedContent.folderCancelLabel) },
        containerColor = FsColor.secondaryBgColorEnd,
    )

    // The purge message looks up the item by id again; if it is gone the path prints empty, and
    // any other kind reads as clearing the trash.
    confirmAsk.value?.let { ask ->
        val message = when (ask.kind) {
            "cancel-tasks" -> "取消所选的 ${ask.ids.size} 个传输任务？"
            "purge-trash" -> "永久删除 ${trashItems.value.find { it.id == ask.id }?.path ?: ""}？删除后无法恢复"
            else -> "清空回收站？删除后无法恢复"
        }
        // The ask is cleared before `onConfirm` runs, so the dialog closes whatever the outcome.
        AlertDialog(
            onDismissRequest = { confirmAsk.value = null },
            text = { Text(message, color = FsColor.primaryTextColor, fontSize = 14.sp) },
            confirmButton = {
                TextButton(onClick = {
                    confirmAsk.value = null
                    onConfirm(vm, addr, ask, hint, serverTasks, selectedIds, trashItems)
                }, content = NetdiskFixedContent.confirmLabel)
            },
            dismissButton = { TextButton(onClick = { confirmAsk.value = null }, content = NetdiskFixedContent.confirmCancelLabel) },
            containerColor = FsColor.secondaryBgColorEnd,
        )
    }
}

/** Runs what a confirmed [ConfirmAsk] asked for. */
private fun onConfirm(
    vm: AppViewModel, addr: String, ask: ConfirmAsk, hint: MutableState<String>,
    serverTasks: MutableState<List<NetTask>>, selectedIds: MutableState<Set<String>>, trashItems: MutableState<List<TrashItem>>,
) {
    // An unrecognised kind does nothing.
    when (ask.kind) {
        "cancel-tasks" -> vm.scope.launch(Dispatchers.Default) {
            val api = vm.netdiskApi(addr)
            // The result carries one entry per cancelled id, each with `ok` and an optional
            // `error`.
            val res = api.cancelTasks(ask.ids)
            // If the refresh fails, the current task list is kept.
            val tasks = runCatching { api.tasks() }.getOrDefault(serverTasks.value)
            withContext(Dispatchers.Main) {
                val failed = res.filter { !it.ok }
                // Only the first failure's error is shown: three ids with one failing as "x" give
                // "已取消 2/3,失败: x".
                hint.value = "已取消 ${res.size - failed.size}/${res.size}" + (failed.firstOrNull()?.error?.let { ",失败: $it" } ?: "")
                // The selection is cleared whether or not every cancel succeeded.
                selectedIds.value = emptySet()
                serverTasks.value = tasks
            }
        }
        "purge-trash" -> trashItems.value.find { it.id == ask.id }?.let { PurgeTrashAction(vm, addr, it, hint, trashItems).invoke() }
        "clear-trash" -> vm.scope.launch(Dispatchers.Default) {
            val r = runCatching { vm.netdiskApi(addr).clearTrash() }
            withContext(Dispatchers.Main) { hint.value = r.fold({ "已清空回收站 $it 项" }, { "清空回收站失败: ${it.message}" }) }
            // The trash is reloaded after clearing whether the call succeeded or not.
            reloadTrash(vm, addr, hint, trashItems)
        }
    }
}

/**
 * Takes all leftover width in the row.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.WeightSpacer() = Box(Modifier.weight(1f))

/**
 * Padding comes after `clickable`, so the padded area also takes taps.
 */
@Composable
private fun Action(label: String, onClick: () -> Unit) {
    Text(label, Modifier.clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 6.dp),
        color = FsColor.buttonColorEnd, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * Epoch milliseconds in the device time zone, without a year.
 */
private fun formatTime(ms: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ms))

/**
 * The outer bottom padding comes before the clip and background, so the gap between cards stays
 * outside the card colour.
 */
@Composable
private fun RowCard(content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(8.dp))
            .background(FsColor.secondaryBgColorEnd).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, content = content,
    )
}

/**
 * The title is cut with an ellipsis, and the subtitle is limited to one line.
 */
@Composable
private fun RowText(title: String, sub: String, modifier: Modifier) {
    Column(modifier) {
        Text(title, color = FsColor.primaryTextColor, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(sub, color = FsColor.secondaryTextColor, fontSize = 11.sp, maxLines = 1)
    }
}

/** 文件行：目录点按进入；文件可下载；onRemove 移入回收站。 */
@Composable
internal fun FileRow(entry: NetEntry, onOpen: () -> Unit, onDownload: () -> Unit, onRemove: () -> Unit) {
    // Only directories respond to a tap on the row; for files `onOpen` is never called.
    Box(Modifier.clickable(enabled = entry.isDir, onClick = onOpen)) {
        RowCard {
            RowText((if (entry.isDir) "[文件夹] " else "") + entry.name,
                if (entry.isDir) entry.modTime else formatSpeed(entry.size) + "  " + entry.modTime, Modifier.weight(1f))
            // Download is offered only for files, and delete for both kinds.
            if (!entry.isDir) Action("下载", onDownload)
            Action("删除", onRemove)
        }
    }
}

@Composable
internal fun ServerTaskRow(task: NetTask, checked: Boolean, onSelect: () -> Unit) {
    RowCard {
        // Any kind other than "upload" is labelled as a download.
        val kind = if (task.kind == "upload") "上传" else "下载"
        RowText(task.name.ifEmpty { task.id }, "$kind · ${task.state} · ${formatSpeed(task.doneBytes)}/${formatSpeed(task.size)}", Modifier.weight(1f))
        // The selection circle is filled while checked, and tapping it calls `onSelect`.
        Box(
            Modifier.size(22.dp).clip(CircleShape)
                .background(if (checked) FsColor.buttonColorStart else FsColor.bgColorEnd)
                .border(1.dp, FsColor.secondaryTextColor, CircleShape).clickable(onClick = onSelect),
        )
    }
}

@Composable
internal fun JournalRow(task: JournalTask) {
    // An unknown status is shown as its raw value.
    val status = when (task.status) { "done" -> "完成"; "failed" -> "失败"; "running" -> "进行中"; else -> task.status }
    RowCard {
        // Uses the same upload-or-download rule as server tasks, with the size and creation time.
        RowText(task.label, (if (task.kind == "upload") "上传" else "下载") + " · $status · ${formatSpeed(task.sizeTotal)} · ${formatTime(task.createdAt)}", Modifier.weight(1f))
    }
}

@Composable
internal fun RecordRow(record: NetRecord) {
    // Action and path form the title; time, ip and size form the subtitle.
    RowCard { RowText("${record.action}  ${record.path}", "${record.ts} · ${record.ip} · ${formatSpeed(record.size)}", Modifier.weight(1f)) }
}

@Composable
private fun TrashRow(item: TrashItem, onRestore: () -> Unit, onPurge: () -> Unit) {
    RowCard {
        // The deletion time is shown as the server sent it, with no formatting.
        RowText((if (item.isDir) "[文件夹] " else "") + item.path, "删除于 ${item.deletedAt} · ${formatSpeed(item.size)}", Modifier.weight(1f))
        Action("恢复", onRestore)
        Action("永久删除", onPurge)
    }
}
