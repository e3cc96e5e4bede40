package com.mellarex.app.data

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.tasks.await

/** Suspends until a Play services task is done: its result, or its failure thrown. */
internal suspend fun <T> await(task: Task<T>): T = task.await()
