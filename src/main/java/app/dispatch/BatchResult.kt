package app.dispatch

import collections.PersistentSortedMap
import com.google.protobuf.ByteString
import model.SnapshotVersion
import mutation.MutationBatch
import mutation.MutationResult

/** The server's reply to a written batch: one result per mutation and the version of each written document. */
class BatchResult(
    val batch: MutationBatch,
    val commitVersion: SnapshotVersion,
    val mutationResults: ArrayList<MutationResult>,
    val streamToken: ByteString,
    val docVersions: PersistentSortedMap
)
