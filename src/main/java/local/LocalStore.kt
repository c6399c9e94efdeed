package local

import bundle.BundleMetadata
import com.google.protobuf.ByteString
import core.Query
import diagnostics.Assert
import java.util.TreeMap
import model.DocumentKey
import model.MutableDocument
import model.SnapshotVersion
import mutation.Mutation
import mutation.MutationBatch

/** The local document store; its remote document cache is the one [persistence] keeps. */
class LocalStore(persistence: SqlitePersistence) {
    val mutationQueue = MutationQueue()
    val remoteDocuments = persistence.remoteDocumentCache
    val documentOverlayCache = DocumentOverlayCache()
    val localDocuments = LocalDocumentsView(remoteDocuments, mutationQueue, documentOverlayCache)
    val bundleCache = BundleCache()
    val targetDataByTarget = HashMap<Int, TargetData>()
}

/** Pending write batches in batch id order, and the last stream token the server sent. */
class MutationQueue {
    val batches = ArrayList<MutationBatch>()
    var lastStreamToken = ByteString.EMPTY

    fun acknowledgeBatch(batch: MutationBatch, streamToken: ByteString) {
        Assert.hardAssert(
            "Can only acknowledge the first pending batch, not batch %d",
            batches.firstOrNull()?.batchId == batch.batchId, batch.batchId
        )
        lastStreamToken = streamToken
    }

    fun removeMutationBatch(batch: MutationBatch) {
        batches.remove(batch)
    }

    fun performConsistencyCheck() {
        Assert.hardAssert(
            "Pending batches are out of order",
            batches.zipWithNext().all { it.first.batchId < it.second.batchId }
        )
    }
}

class RemoteDocumentCache {
    val documents = HashMap<DocumentKey, MutableDocument>()

    /** Saves a copy of [doc] at version [readTime]. */
    fun add(doc: MutableDocument, readTime: SnapshotVersion) {
        documents[doc.key] = doc.copy(version = readTime)
    }

    /** A copy of the cached document; a missing key reads as an invalid document at version zero. */
    fun get(key: DocumentKey) = documents[key]?.copy() ?: MutableDocument(key)

    fun getAll(keys: Set<*>): Map<DocumentKey, MutableDocument> = keys.associate { (it as DocumentKey).let { k -> k to get(k) } }

    fun removeAll(keys: Collection<*>) {
        documents.keys.removeAll(keys.toSet())
    }
}

/** Per key, the id of the latest batch writing it and the overlay mutation of all its pending batches. */
class DocumentOverlayCache {
    val overlays = HashMap<DocumentKey, Pair<Int, Mutation>>()

    fun removeOverlaysForBatchId(batchId: Int) {
        overlays.values.removeIf { it.first == batchId }
    }
}

/** Remote documents with their overlays applied. */
class LocalDocumentsView(
    val remoteDocumentCache: RemoteDocumentCache,
    private val mutationQueue: MutationQueue,
    private val overlayCache: DocumentOverlayCache
) {
    /** Recomputes each document's overlay from the pending batches that write it. */
    fun recalculateAndSaveOverlays(docs: Map<DocumentKey, MutableDocument>) {
        for (key in docs.keys) {
            val batches = mutationQueue.batches.filter { key in it.getKeys() }
            if (batches.isEmpty()) continue
            val overlay = MutableDocument(key)
            batches.flatMap { it.mutations }.filter { it.key == key }.forEach { it.applyToLocalView(overlay) }
            overlayCache.overlays[key] = batches.last().batchId to Mutation(key, overlay.data)
        }
    }

    fun getDocuments(keys: Set<DocumentKey>): Map<DocumentKey, MutableDocument> =
        keys.associateWithTo(TreeMap()) { key ->
            remoteDocumentCache.get(key).also { overlayCache.overlays[key]?.second?.applyToLocalView(it) }
        }
}

class BundleCache {
    val bundles = HashMap<String, BundleMetadata>()
    val namedQueries = HashMap<String, Query>()

    fun getBundleMetadata(bundleId: String) = bundles[bundleId]

    fun getNamedQuery(name: String) = namedQueries[name]
}
