/*
 * Restores one trash item by id inside the caller's coroutine scope and posts a success or failure
 * hint on the Main dispatcher. It then reloads the trash list whether or not the restore
 * succeeded.
 */
package com.telnebex.mobile.ui

import androidx.compose.runtime.MutableState
import com.telnebex.mobile.AppViewModel
import com.telnebex.mobile.netdisk.TrashItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Restore a single trash item, then reload the trash list.
 */
internal suspend fun CoroutineScope.restoreTrashItem(
    vm: AppViewModel,
    addr: String,
    item: TrashItem,
    hint: MutableState<String>,
    trashItems: MutableState<List<TrashItem>>
) {
    val r = runCatching { vm.netdiskApi(addr).restoreTrash(item.id) }
    launch(Dispatchers.Main) {
        hint.value = if (r.isSuccess) "已恢复到原路径" else "恢复失败: ${r.exceptionOrNull()?.message}"
    }
    reloadTrash(vm, addr, hint, trashItems)
}
