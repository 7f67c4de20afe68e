/*
 * Purges one trash item off the main thread, refetches the trash list, then on the main dispatcher
 * publishes that list and a success or failure hint.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.TrashItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Permanently deletes one trash item, then reloads the trash list and reports the result. */
internal class PurgeTrashAction(
    private val vm: AppViewModel,
    private val addr: String,
    private val item: TrashItem,
    private val hint: MutableState<String>,
    private val trashItems: MutableState<List<TrashItem>>,
) : () -> Unit {
    override fun invoke() {
        vm.scope.launch(Dispatchers.Default) {
            val r = runCatching { vm.netdiskApi(addr).purgeTrash(item.id) }
            // Refetched even when the purge failed; a listing error yields an empty list, so the
            // view is cleared rather than left stale.
            val list = runCatching { vm.netdiskApi(addr).trashList() }.getOrDefault(emptyList())
            withContext(Dispatchers.Main) {
                trashItems.value = list
                hint.value =
                    if (r.isSuccess) "已永久删除 ${item.path}" else "清除回收站失败: ${r.exceptionOrNull()?.message}"
            }
        }
    }
}
