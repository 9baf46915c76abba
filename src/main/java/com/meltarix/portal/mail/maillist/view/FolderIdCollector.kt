/*
 * Forwards each emitted value's id to the wrapped Long collector; every value must be a
 * FolderRepresentation, or the cast throws.
 */
package com.meltarix.portal.mail.maillist.view

import com.meltarix.portal.mail.maillist.data.FolderRepresentation
import kotlinx.coroutines.flow.FlowCollector

class FolderIdCollector<T>(
    private val collector: FlowCollector<Long>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as FolderRepresentation).id)
    }
}
