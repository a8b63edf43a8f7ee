/*
 * The lease is read from the shared Ref when the block runs, not at construction, so an assignment
 * made to it before the edit runs is what gets stored.
 */
package com.belmeren.now.commercial

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/** Attach the lease to boot state and drop the pending start request. */
internal class StartLeaseAttacher(private val lease: Ref.ObjectRef<*>) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("lease", lease.element)
        data.remove("startRequest")
    }
}
