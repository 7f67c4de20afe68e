package com.telnebex.mobile.netdisk

import com.telnebex.mobile.engine.MivaNorContextHolder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.io.File
import kotlin.random.Random

/// Local JSON persistence of the task journal (`$filesDir/netdisk_tasks.json`). Best-effort: a missing or
/// corrupt file degrades to an empty list, and a failed write is ignored.
class TaskJournal {
    /**
     * Null when no context is held. Then load returns an empty list and saveAll writes nothing.
     */
    private fun file(): File? = MivaNorContextHolder.get()?.let { File(it.filesDir, "netdisk_tasks.json") }

    fun load(): MutableList<JournalTask> {
        val f = file() ?: return mutableListOf()
        if (!f.exists()) return mutableListOf()
        // An unreadable file yields an empty list, and the next saveAll overwrites it.
        return runCatching { journalJson.decodeFromString<MutableList<JournalTask>>(f.readText()) }
            .getOrElse { mutableListOf() }
    }

    fun saveAll(tasks: List<JournalTask>) {
        val f = file() ?: return
        runCatching { f.writeText(journalJson.encodeToString(tasks)) }
    }
}

/**
 * The suffix lies in 1..Int.MAX_VALUE-1, so it is always positive.
 */
fun newJournalTaskId(createdAt: Long): String = "$createdAt-${Random.nextInt(1, Int.MAX_VALUE)}"
