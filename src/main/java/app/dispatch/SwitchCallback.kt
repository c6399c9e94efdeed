/*
 * Packs many small callbacks into one class: the integer type chosen at construction picks the
 * behaviour, and the two captured operands arg1 and arg2 are cast back to whatever that behaviour
 * needs. Each interface method switches on type and runs one self-contained branch, so an instance
 * is only meaningful through the interface its type belongs to. The branches cover camera and GL
 * renderer start-up, event-store loading and deletion, batch acknowledgement and LRU collection in
 * a local document store, bundle lookups, aggregation results and component metadata. Instances
 * hold no mutable state of their own; everything they change lives in the objects passed as arg1
 * and arg2.
 */
package app.dispatch

import actions.FailureAction
import android.content.Context
import android.content.pm.ApplicationInfo
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.view.Surface
import androidx.fragment.app.p_2
import api.AggregateQuery
import api.AggregateQuerySnapshot
import api.ErrorCode
import api.FirestoreException
import appsettings.AppSettings
import authflow.ResultProcessor
import bundle.BundleMetadata
import callbacks.CompleterCallback
import camera.CameraInitRunnable
import camera.CameraX
import camera.DynamicRange
import camera.SafeCloseImageReader
import camera.SurfaceRequest
import camera.TransformationInfo
import camera.TransformationInfoListener
import cameraimpl.CameraControl
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderProxy
import clientmetrics.LogEventDropReason
import codeless.CodelessManager
import codeless.SessionCheckRunnable
import com.amolg.flutterbarcodescanner.BarcodeCaptureActivity
import com.google.android.gms.common.api.internal.w_2
import com.google.android.gms.internal.firebase_auth_api.z1_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseCommonRegistrar
import components.Component
import components.ComponentContainer
import components.ComponentFactory
import concurrent.Completer
import concurrent.Resolver
import consumers.CompleterConsumer
import core.Query
import crashshield.CrashShieldHandler
import datatransport.Priority
import diagnostics.Assert
import diagnostics.Logger
import dual.DualSurfaceProcessor
import eventstore.DatabaseFunction
import eventstore.Metadata
import eventstore.PersistedEvent
import eventstore.SQLiteEventStore
import filesync.FileReadyListener
import futures.CallbackListener
import futures.FutureChain
import futures.Futures
import futures.ImmediateFuture
import geocoding.ChannelCallbackWrapper
import glutil.GlUtils
import glutil.InputFormat
import handlers.Event
import handlers.EventHandler
import imagereader.ForwardingImageReader
import java.io.File
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicReference
import lifecycle.ProcessCameraProvider
import local.CollectionResults
import local.DocumentRowHandler
import local.GarbageCollector
import local.LocalStore
import local.SequenceNumberBuffer
import local.SequenceNumberCollector
import local.TargetRowHandler
import model.DocumentKey
import model.MutableDocument
import model.ResourcePath
import model.SnapshotVersion
import pending.PendingOperation
import platforminfo.LibraryVersion
import preview.CaptureResultWaiter
import preview.TextureViewImpl
import processing.DefaultSurfaceProcessor
import proto.AggregationQueryResponse
import proto.Value
import remote.Datastore
import sdk.SdkCore
import sdk.UserSettings
import support.CameraExecutors
import support.CameraLogger
import support.PathEncoder
import sync.Slave
import sync.SlaveSource
import synchronization.CriticalSection
import tasks.RendererInitTask
import transport.TransportContext
import util.Supplier
import util.Transform
import versionextractors.VersionExtractor

/**
 * type never changes after construction; a method called with a type its when-block does not name
 * falls into that method's else branch, which casts arg1 and arg2 to that branch's types and
 * throws ClassCastException if they were built for another branch.
 */
class SwitchCallback(
    val type: Int,
    val arg1: Any?,
    val arg2: Any?
) : Continuation<Any?, Any?>, Resolver, ImageAvailableListener, ComponentFactory, FileReadyListener, Supplier,
    Transform, TransformationInfoListener, CriticalSection, DatabaseFunction, EventHandler {

    /**
     * The first argument only selects this overload and is not stored; the instance becomes a type
     * 27 capture-result waiter with control as arg1 and callbacks as arg2.
     */
    constructor(marker: w_2, control: CameraControl, callbacks: ArrayList<*>) : this(27, control, callbacks)

    /**
     * Argument order is swapped on the way in: target becomes arg1 and name becomes arg2, which is
     * how resolveMetadata reads them in both its library-version and traced-factory branches.
     */
    constructor(name: String, type: Int, target: Any?) : this(type, target, name)

    /**
     * Type 18 holds a DefaultSurfaceProcessor and the dynamic range its renderer is initialised
     * with in startTask.
     */
    constructor(processor: DefaultSurfaceProcessor, dynamicRange: DynamicRange) : this(18, processor, dynamicRange)

    /**
     * Type 20 is the DualSurfaceProcessor counterpart of type 18.
     */
    constructor(processor: DualSurfaceProcessor, dynamicRange: DynamicRange) : this(20, processor, dynamicRange)

    /**
     * Starts an asynchronous operation bound to completer and returns a string describing it; the
     * completer is either handed to the started work or stored for later, so the outcome arrives
     * when that work finishes, not when this method returns.
     */
    override fun startTask(completer: Completer): Any? {
        when (type) {
            // CameraX initialisation is queued on the camera's own executor; the elapsed-realtime
            // timestamp is taken before queuing and passed to the runnable together with the
            // completer it must complete.
            3 -> {
                val cameraX = arg1 as CameraX
                val activity = arg2 as BarcodeCaptureActivity
                val executor = cameraX.cameraExecutor
                val elapsedRealtime = SystemClock.elapsedRealtime()
                executor.execute(CameraInitRunnable(cameraX, activity, executor, 1, completer, elapsedRealtime))
                return "CameraX initInternal"
            }

            // Nothing is started here: the completer is parked in the shared AtomicReference so
            // whoever later supplies a recreated surface can complete it; the request's hash code
            // makes the label distinct per request.
            5 -> {
                val request = arg1 as SurfaceRequest
                (arg2 as AtomicReference<Any?>).set(completer)
                return "SurfaceRequest-surface-recreation(" + request.hashCode() + ")"
            }

            // Renderer set-up is submitted through executeSafely with a FailureAction alongside;
            // the RendererInitTask is given the completer and the dynamic range, so completing the
            // future is left to that task.
            18 -> {
                val processor = arg1 as DefaultSurfaceProcessor
                val dynamicRange = arg2 as DynamicRange
                processor.executeSafely(RendererInitTask(processor, dynamicRange, completer), FailureAction(13))
                return "Init GlRenderer"
            }

            // Same steps as type 18, for a DualSurfaceProcessor.
            20 -> {
                val processor = arg1 as DualSurfaceProcessor
                val dynamicRange = arg2 as DynamicRange
                processor.executeSafely(RendererInitTask(processor, dynamicRange, completer), FailureAction(13))
                return "Init GlRenderer"
            }

            // Runs under the provider's lock so concurrent callers cannot interleave building this
            // chain. The chain starts from an already-completed null future, so the init step
            // built from cameraX runs as soon as it is scheduled on the direct executor, on the
            // completing thread with no hop.
            25 -> {
                val provider = arg1 as ProcessCameraProvider
                val cameraX = arg2 as CameraX
                synchronized(provider.lock) {
                    val chain = FutureChain.from(ImmediateFuture.NULL_FUTURE)
                    val initTask = p_2(cameraX, 4)
                    val initChain = Futures.transformAsync(
                        chain,
                        ChannelCallbackWrapper(initTask, 12),
                        CameraExecutors.directExecutor()
                    )
                    // The callback receives completer and cameraX; the listener added below hands
                    // initChain's outcome to it once the chain finishes.
                    val callback = CompleterCallback(4, completer, cameraX, false)
                    val executor = CameraExecutors.directExecutor()
                    initChain.addListener(CallbackListener(0, initChain, callback), executor)
                }
                return "ProcessCameraProvider-initializeCameraX"
            }

            // The waiter is both recorded in callbacks and registered on the camera control, so
            // the caller keeps a handle to it; it is built with the completer and control, and
            // completion is left to it.
            27 -> {
                val control = arg1 as CameraControl
                val callbacks = arg2 as ArrayList<Any?>
                val waiter = CaptureResultWaiter(completer, control)
                callbacks.add(waiter)
                control.addCaptureCallback(CameraExecutors.directExecutor(), waiter)
                return "waitForCaptureResult"
            }

            else -> {
                // Default branch: the texture view's current surface request is given the surface,
                // and CompleterConsumer wraps completer so the outcome of provideSurface reaches
                // it. The label embeds both the request and the surface.
                val textureView = arg1 as TextureViewImpl
                val surface = arg2 as Surface
                CameraLogger.debug("TextureViewImpl", "Surface set on Preview.")
                textureView.surfaceRequest.provideSurface(
                    surface,
                    CameraExecutors.directExecutor(),
                    CompleterConsumer(completer, 5)
                )
                return "provideSurface[request=" + textureView.surfaceRequest + " surface=" + surface + "]"
            }
        }
    }

    /**
     * Records the producing source and the file on the slave before firing its onReady hook; the
     * hook is optional and a null one just ends the call, so both fields are set even when nothing
     * is waiting.
     */
    override fun onFileReady(file: File) {
        val slave = arg1 as Slave
        val source = arg2 as SlaveSource
        slave.source = source
        slave.file = file
        val onReady = slave.onReady ?: return
        onReady.run()
    }

    /**
     * Maps input according to type: type 17 filters documents, and every other type treats input
     * as an open database and loads a batch of events together with their metadata.
     */
    override fun apply(input: Any?): Any? {
        when (type) {
            // A document passes when the query matches it or its key is in the extra key set, so
            // listed keys are kept even when their contents no longer match the query.
            17 -> {
                val query = arg1 as Query
                val keys = arg2 as Set<*>
                val document = input as MutableDocument
                return query.matches(document) || keys.contains(document.key)
            }

            else -> {
                // Events are gathered for the requested context first, then topped up from the
                // same backend and extras at every other priority until loadBatchSize is reached.
                // Example: with a batch size of 200 and 150 events found at the requested
                // priority, the next priority is asked for at most 50; once the list holds 200 the
                // loop stops.
                val store = arg1 as SQLiteEventStore
                val transportContext = arg2 as TransportContext
                val database = input as SQLiteDatabase
                val config = store.config
                val list: MutableList<PersistedEvent> =
                    store.loadEvents(database, transportContext, config.loadBatchSize)
                for (priority in Priority.values()) {
                    if (priority != transportContext.priority) {
                        // remaining is recomputed for each priority because every loadEvents call
                        // grows the list; zero or less means the batch is already full.
                        val remaining = config.loadBatchSize - list.size
                        if (remaining <= 0) {
                            break
                        }
                        val builder = TransportContext.builder()
                        builder.setBackendName(transportContext.backendName)
                        builder.priority = priority
                        builder.extras = transportContext.extras
                        list.addAll(store.loadEvents(database, builder.build(), remaining))
                    }
                }
                // Metadata for all loaded events is fetched in one query rather than one per
                // event; the selection is built as event_id IN (...) with commas only between ids.
                // Example: ids 4, 7 and 9 give event_id IN (4,7,9).
                val metadataById = HashMap<Long, MutableSet<Metadata>>()
                val builder = StringBuilder("event_id IN (")
                for (i in 0 until list.size) {
                    builder.append(list[i].id)
                    if (i < list.size - 1) {
                        builder.append(',')
                    }
                }
                val selection = builder.append(')')
                val cursor = database.query(
                    "event_metadata", arrayOf("event_id", "name", "value"),
                    selection.toString(), null, null, null, null
                )
                // The cursor is closed in finally, so it is released even if reading a row throws.
                try {
                    while (cursor.moveToNext()) {
                        val eventId = cursor.getLong(0)
                        // An event can have several metadata rows, so rows are grouped into a set
                        // per event id, created the first time that id appears.
                        var set = metadataById[eventId]
                        if (set == null) {
                            set = HashSet()
                            metadataById[eventId] = set
                        }
                        set.add(Metadata(cursor.getString(1), cursor.getString(2)))
                    }
                } finally {
                    cursor.close()
                }
                // Events are replaced in place through the list iterator, so the returned list
                // keeps load order; events with no metadata rows are left as loaded, and each one
                // with metadata is rebuilt with the same id and transport context plus its
                // metadata entries.
                val iterator = list.listIterator()
                while (iterator.hasNext()) {
                    val event = iterator.next()
                    val eventId = event.id
                    if (!metadataById.containsKey(eventId)) {
                        continue
                    }
                    val eventBuilder = event.event.toBuilder()
                    for (metadata in metadataById[eventId]!!) {
                        eventBuilder.addMetadata(metadata.key, metadata.value)
                    }
                    val eventContext = event.transportContext
                    val rebuilt = eventBuilder.build()
                    iterator.set(PersistedEvent(eventId, eventContext, rebuilt))
                }
                return list
            }
        }
    }

    /**
     * Chooses the renderer's input format each time transformation info changes: YUV only for
     * 10-bit HDR input that also carries a camera transform, DEFAULT otherwise.
     */
    override fun onMetadataUpdate(transformationInfo: TransformationInfo) {
        val processor = arg1 as DefaultSurfaceProcessor
        val request = arg2 as SurfaceRequest

        // 10-bit HDR input with a camera transform is sampled as YUV
        val format: InputFormat =
            if (request.dynamicRange.is10BitHdr() && transformationInfo.hasCameraTransform) InputFormat.YUV else InputFormat.DEFAULT

        // The renderer must be initialised and this call must be on its GL thread; the GlUtils
        // checks throw otherwise, before any renderer state is touched.
        val renderer = processor.glRenderer

        GlUtils.checkInitializedOrThrow(renderer.initialized, true)
        GlUtils.checkGlThreadOrThrow(renderer.glThread)

        // The texture is re-bound only when the format actually changes, so repeated updates with
        // the same format do no GL work.
        if (renderer.currentInputFormat != format) {
            renderer.currentInputFormat = format
            renderer.useTexture(
                renderer.externalTextureId
            )
        }
    }

    /**
     * Runs a write against an event store and always returns null; type 23 deletes events by id
     * and every other type records dropped log events.
     */
    override fun delete(): Any? {
        when (type) {
            // The DELETE is compiled only when there is at least one id, so an empty id collection
            // issues no statement; the id list text comes from SQLiteEventStore.toIdList.
            23 -> {
                val workSource = arg1 as z1_2
                val ids = arg2 as Iterable<*>
                val store = workSource.d as SQLiteEventStore
                if (ids.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + SQLiteEventStore.toIdList(ids)
                    store.getDb().compileStatement(sql).execute()
                }
                return null
            }

            else -> {
                // Each map entry pairs a log source with the number of its dropped events, and
                // each is recorded with reason INVALID_PAYLOD; an empty map records nothing.
                val workSource = arg1 as z1_2
                for (entry in (arg2 as HashMap<*, *>).entries) {
                    val metricsStore = workSource.s0 as SQLiteEventStore
                    val count = (entry.value as Int).toLong()
                    val logSource = entry.key as String
                    metricsStore.recordLogEventDropped(count, LogEventDropReason.INVALID_PAYLOD, logSource)
                }
                return null
            }
        }
    }

    /**
     * Produces a component value from the container: type 6 builds a LibraryVersion from a name
     * and an extracted string, and any other type delegates to a wrapped component's factory
     * inside a trace section.
     */
    override fun resolveMetadata(container: ComponentContainer): Any? {
        when (type) {
            // The version string depends on the extractor's kind; every path falls back to an
            // empty string when the information is missing, so a LibraryVersion is always
            // returned.
            6 -> {
                val name = arg2 as String
                val extractor = arg1 as VersionExtractor
                val context = container.get(Context::class.java) as Context
                val version: String
                when (extractor.kind) {
                    // Kind 9 reports the app's target SDK level as decimal text.
                    9 -> {
                        val applicationInfo: ApplicationInfo? = context.applicationInfo
                        version = if (applicationInfo != null) {
                            applicationInfo.targetSdkVersion.toString()
                        } else {
                            ""
                        }
                    }

                    // Kind 10 reports the app's minimum SDK level the same way.
                    10 -> {
                        val applicationInfo: ApplicationInfo? = context.applicationInfo
                        version = if (applicationInfo != null) {
                            applicationInfo.minSdkVersion.toString()
                        } else {
                            ""
                        }
                    }

                    // Kind 11 reports the device form factor, testing features in a fixed order so
                    // the first match wins: a device reporting both television and watch gives
                    // "tv". The embedded feature is only queried from API level 26 on, and
                    // anything unmatched gives an empty string.
                    11 -> {
                        val sdkInt = Build.VERSION.SDK_INT
                        version = if (context.packageManager.hasSystemFeature("android.hardware.type.television")) {
                            "tv"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.watch")) {
                            "watch"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.automotive")) {
                            "auto"
                        } else if (sdkInt >= 26 &&
                            context.packageManager.hasSystemFeature("android.hardware.type.embedded")
                        ) {
                            "embedded"
                        } else {
                            ""
                        }
                    }

                    else -> {
                        // Any other kind looks up the package that installed this app; a null
                        // answer gives an empty string, otherwise the name is passed through
                        // FirebaseCommonRegistrar.safeValue.
                        val installerPackageName =
                            context.packageManager.getInstallerPackageName(context.packageName)
                        version = if (installerPackageName != null) {
                            FirebaseCommonRegistrar.safeValue(installerPackageName)
                        } else {
                            ""
                        }
                    }
                }
                return LibraryVersion(name, version)
            }

            else -> {
                // The trace section is named after the component and ended in finally, so
                // beginSection and endSection stay paired even when the factory throws.
                val name = arg2 as String
                val component = arg1 as Component
                try {
                    Trace.beginSection(name)
                    return component.factory.resolveMetadata(container)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Queues a codeless session check for appId only when the app settings enable codeless events
     * and the user setting enables codeless setup; a null settings object counts as disabled.
     */
    fun checkCodelessSession() {
        val settings = arg1 as AppSettings?
        val appId = arg2 as String?
        if (!CrashShieldHandler.isObjectCrashing(CodelessManager::class.java)) {
            try {
                val codelessEventsEnabled = settings != null && settings.codelessEventsEnabled
                val codelessSetupEnabled: Boolean
                // If UserSettings is flagged or reading it throws, codeless setup counts as
                // disabled, which prevents the check below.
                if (!CrashShieldHandler.isObjectCrashing(UserSettings::class.java)) {
                    codelessSetupEnabled = try {
                        UserSettings.INSTANCE.initializeIfNeeded()
                        UserSettings.codelessSetupEnabled.getValue()
                    } catch (e: Throwable) {
                        CrashShieldHandler.handleThrowable(UserSettings::class.java, e)
                        false
                    }
                } else {
                    codelessSetupEnabled = false
                }
                if (codelessEventsEnabled && codelessSetupEnabled) {
                    val manager = CodelessManager.INSTANCE
                    if (!CrashShieldHandler.isObjectCrashing(manager)) {
                        try {
                            // The flag is set before the runnable is queued, so a second call
                            // arriving while a check is in progress queues nothing; the flag is
                            // not cleared here.
                            if (!CodelessManager.isCheckingSession) {
                                CodelessManager.isCheckingSession = true
                                SdkCore.getExecutor().execute(SessionCheckRunnable(appId, 0))
                            }
                        } catch (e: Throwable) {
                            CrashShieldHandler.handleThrowable(manager, e)
                        }
                    }
                }
            } catch (e: Throwable) {
                CrashShieldHandler.handleThrowable(CodelessManager::class.java, e)
            }
        }
    }

    /**
     * Forwards an image-available notification to the wrapped listener, passing the wrapping
     * reader held in arg1 rather than the reader argument, so the listener sees the wrapper.
     */
    override fun onChanged(imageReader: ImageReaderProxy) {
        when (type) {
            4 -> {
                val reader = arg1 as SafeCloseImageReader
                val listener = arg2 as ImageAvailableListener
                listener.onChanged(reader)
                return
            }

            else -> {
                val reader = arg1 as ForwardingImageReader
                val listener = arg2 as ImageAvailableListener
                listener.onChanged(reader)
                return
            }
        }
    }

    /**
     * Runs a local-store operation and returns its result: 13 acknowledges a written batch, 14
     * runs LRU garbage collection, 15 checks an existing bundle's age, and any other type looks up
     * a named query in the bundle cache.
     */
    override fun get(): Any? {
        when (type) {
            // Acknowledgement first marks the batch done in the mutation queue with the new stream
            // token, then folds the server's results into the remote document cache.
            13 -> {
                val localStore = arg1 as LocalStore
                val batchResult = arg2 as BatchResult
                val batch = batchResult.batch
                val results = batchResult.mutationResults
                localStore.mutationQueue.acknowledgeBatch(batch, batchResult.streamToken)
                val remoteDocuments = localStore.remoteDocuments
                val keys = batch.getKeys()
                val mutations = batch.mutations
                for (item in keys) {
                    val key = item as DocumentKey
                    val document = remoteDocuments.get(key)
                    // Every key the batch wrote must have a version in docVersions; a missing one
                    // fails the hard assertion instead of continuing.
                    val version = batchResult.docVersions.get(key) as SnapshotVersion?
                    Assert.hardAssert("docVersions should contain every doc in the write.", version != null)
                    // Results are applied only when the cached document is older than the
                    // acknowledged version; a cached document at that version or newer is left
                    // alone.
                    if (document.version.compareTo(version) < 0) {
                        val size = mutations.size
                        // Mutations and results are paired by index, so their counts must match: a
                        // batch of three mutations needs exactly three results. Only mutations
                        // targeting this document's key are applied to it.
                        Assert.hardAssert(
                            "Mismatch between mutations length (%d) and results length (%d)",
                            results.size == size, size, results.size
                        )
                        for (i in 0 until size) {
                            val mutation = mutations[i]
                            if (mutation.key == document.key) {
                                mutation.applyToRemoteDocument(document, results[i])
                            }
                        }
                        // The document is saved at the commit version only if applying the results
                        // left it a valid document.
                        if (document.isValidDocument()) {
                            remoteDocuments.add(document, batchResult.commitVersion)
                        }
                    }
                }
                // Once the remote cache is updated, the batch is removed from the queue, the queue
                // is checked for consistency and the batch's overlays are dropped.
                localStore.mutationQueue.removeMutationBatch(batch)
                localStore.mutationQueue.performConsistencyCheck()
                localStore.documentOverlayCache.removeOverlaysForBatchId(batch.batchId)
                val documentsView = localStore.localDocuments
                // Keys are collected only for mutations whose results carry transform results,
                // paired by the same index, and overlays are recalculated for those documents as
                // read from the remote cache.
                val changedKeys = HashSet<Any?>()
                for (i in 0 until results.size) {
                    if (!results[i].transformResults.isEmpty()) {
                        changedKeys.add(mutations[i].key)
                    }
                }
                documentsView.recalculateAndSaveOverlays(
                    documentsView.remoteDocumentCache.getAll(changedKeys)
                )
                // The result is the local view of every key the batch touched.
                return localStore.localDocuments.getDocuments(batch.getKeys())
            }

            14 -> {
                val localStore = arg1 as LocalStore
                val collector = arg2 as GarbageCollector
                val targetDataByTarget = localStore.targetDataByTarget
                val delegate = collector.delegate
                // A threshold of -1 disables collection; otherwise the on-disk size, page_size
                // times page_count, is compared with it. Example: 4096-byte pages and 25,000 pages
                // give 102,400,000 bytes, so a threshold of 100,000,000 triggers collection.
                val threshold = collector.params.cacheSizeThreshold
                var upperBound = -1L
                val results: CollectionResults
                if (threshold == -1L) {
                    Logger.log(1, "LruGarbageCollector", "Garbage collection skipped; disabled")
                    results = CollectionResults()
                } else {
                    val persistence = delegate.persistence
                    val pageCount: Long = persistence.query("PRAGMA page_count").startQuery().use { cursor ->
                        if (cursor.moveToFirst()) cursor.getLong(0) else null
                    }!!
                    val pageSize: Long? = persistence.query("PRAGMA page_size").startQuery().use { cursor ->
                        if (cursor.moveToFirst()) cursor.getLong(0) else null
                    }
                    val cacheSize = pageSize!! * pageCount
                    if (cacheSize >= threshold) {
                        val startTime = System.currentTimeMillis()
                        val targetCount = persistence.targetCache.targetCount
                        // Orphans are paths held by exactly one target_documents row whose
                        // target_id is 0, the same condition the collection queries below use.
                        val orphanedCount: Long? = persistence.query(
                            "SELECT COUNT(*) FROM (SELECT sequence_number FROM target_documents GROUP BY path HAVING COUNT(*) = 1 AND target_id = 0)"
                        ).startQuery().use { cursor ->
                            if (cursor.moveToFirst()) cursor.getLong(0) else null
                        }
                        // Collect 10 percent of the sequence numbers, capped at 1000
                        var percentile = (10 / 100.0f * (orphanedCount!! + targetCount)).toInt()
                        // Example: 3,000 targets and 7,000 orphans give 1,000; 20,000 in total
                        // would give 2,000, which is logged and cut to 1,000. The float product is
                        // truncated, so fewer than 10 candidates give 0.
                        if (percentile > 1000) {
                            Logger.log(
                                1, "LruGarbageCollector",
                                "Capping sequence numbers to collect down to the maximum of 1000 from " + percentile
                            )
                            percentile = 1000
                        }
                        val countedTime = System.currentTimeMillis()
                        // With nothing to collect, upperBound stays -1, and the target and
                        // document removals below are bound to -1 as their sequence-number limit.
                        if (percentile != 0) {
                            // The buffer holds at most percentile sequence numbers ordered by
                            // SequenceNumberBuffer.COMPARATOR; both collectors feed the same
                            // buffer, first from every stored target and then from every orphaned
                            // document, so its head reflects both sets.
                            val buffer = SequenceNumberBuffer()
                            buffer.maxElements = percentile
                            buffer.queue = PriorityQueue<Long>(percentile, SequenceNumberBuffer.COMPARATOR)
                            val targetCollector = SequenceNumberCollector(buffer, 0)
                            val targetCache = persistence.targetCache
                            targetCache.db.query("SELECT target_proto FROM targets").startQuery().use { cursor ->
                                while (cursor.moveToNext()) {
                                    targetCollector.accept(targetCache.decodeTargetData(cursor.getBlob(0)))
                                }
                            }
                            val documentCollector = SequenceNumberCollector(buffer, 1)
                            persistence
                                .query("select sequence_number from target_documents group by path having COUNT(*) = 1 AND target_id = 0")
                                .startQuery().use { cursor ->
                                    while (cursor.moveToNext()) {
                                        documentCollector.accept(cursor.getLong(0))
                                    }
                                }
                            // The queue's head becomes upperBound: targets and orphaned documents
                            // with sequence numbers at or below it are removed next.
                            upperBound = buffer.queue!!.peek()
                        }
                        val sequenceTime = System.currentTimeMillis()
                        val targetCache = persistence.targetCache
                        // One-element arrays let the row handlers report counts, and for documents
                        // the last path seen, back into this method.
                        val removedTargets = IntArray(1)
                        // Targets last listened to at or below upperBound are handed to
                        // TargetRowHandler along with targetDataByTarget; target metadata is saved
                        // once after the whole pass.
                        val targetQuery =
                            targetCache.db.query("SELECT target_id FROM targets WHERE last_listen_sequence_number <= ?")
                        targetQuery.binding(upperBound)
                        targetQuery.forEach(TargetRowHandler(targetCache, targetDataByTarget, removedTargets, 2))
                        targetCache.saveMetadata()
                        val targetsRemoved = removedTargets[0]
                        val targetsTime = System.currentTimeMillis()
                        val removedDocuments = IntArray(1)
                        val removedPaths = ArrayList<Any?>()
                        val lastPath = arrayOf(ResourcePath.EMPTY)
                        // Remove orphaned documents in pages of 100
                        while (true) {
                            // Each page asks for up to 100 orphaned paths greater than the encoded
                            // last path, which the row handler advances; a page returning any
                            // count other than 100 ends the loop. All collected paths are removed
                            // from the remote document cache in one call afterwards.
                            val documentQuery = persistence.query(
                                "select path from target_documents group by path having COUNT(*) = 1 AND target_id = 0 AND sequence_number <= ? AND path > ? LIMIT ?"
                            )
                            documentQuery.binding(upperBound, PathEncoder.encode(lastPath[0]), 100)
                            if (documentQuery.forEach(
                                    DocumentRowHandler(delegate, removedDocuments, removedPaths, lastPath, 0)
                                ) != 100
                            ) {
                                break
                            }
                        }
                        persistence.remoteDocumentCache.removeAll(removedPaths)
                        val documentsRemoved = removedDocuments[0]
                        val endTime = System.currentTimeMillis()
                        // Timing is logged only when debug logging is on, split into counting,
                        // choosing sequence numbers, removing targets and removing documents, each
                        // measured between the timestamps taken above.
                        if (Logger.isDebugEnabled()) {
                            val builder = StringBuilder(
                                "LRU Garbage Collection:\n\tCounted targets in " +
                                        (countedTime - startTime) + "ms\n"
                            )
                            Logger.log(
                                1, "LruGarbageCollector",
                                builder.append(
                                    "\tDetermined least recently used " + percentile +
                                            " sequence numbers in " + (sequenceTime - countedTime) + "ms\n"
                                )
                                    .append("\tRemoved " + targetsRemoved + " targets in " + (targetsTime - sequenceTime) + "ms\n")
                                    .append("\tRemoved " + documentsRemoved + " documents in " + (endTime - targetsTime) + "ms\n")
                                    .append("Total Duration: " + (endTime - startTime) + "ms")
                                    .toString()
                            )
                        }
                        return CollectionResults(true, percentile, targetsRemoved, documentsRemoved)
                    }
                    // Reached only when the cache is below the threshold; the skip is logged with
                    // both sizes.
                    Logger.log(
                        1, "LruGarbageCollector",
                        "Garbage collection skipped; Cache size " + cacheSize + " is lower than threshold " + threshold
                    )
                    results = CollectionResults()
                }
                return results
            }

            // Returns true when a bundle with the same id is already stored with a creation time
            // at or after the incoming one, and false when none is stored. Example: stored 100 s
            // and incoming 90 s give true; stored 90 s and incoming 100 s give false.
            15 -> {
                val localStore = arg1 as LocalStore
                val metadata = arg2 as BundleMetadata
                val existing = localStore.bundleCache.getBundleMetadata(metadata.bundleId)
                val hasNewerBundle: Boolean
                if (existing != null) {
                    val existingTime = existing.createTime
                    val newTime = metadata.createTime
                    hasNewerBundle = existingTime.timestamp.compareTo(newTime.timestamp) >= 0
                } else {
                    hasNewerBundle = false
                }
                return hasNewerBundle
            }

            else -> {
                // Returns whatever the bundle cache holds under that name.
                val localStore = arg1 as LocalStore
                val queryName = arg2 as String
                return localStore.bundleCache.getNamedQuery(queryName)
            }
        }
    }

    /**
     * Fans one event out to two handlers, always first then second; if the first throws, the
     * second is not called.
     */
    override fun forwardTo(event: Event) {
        val first = arg1 as EventHandler
        val second = arg2 as EventHandler

        first.forwardTo(event)
        second.forwardTo(event)
    }

    /**
     * Continues a finished task according to type.
     */
    override fun then(task: Task<Any?>): Any? {
        when (type) {
            // Removes the finished request from the pending map while holding the pending object's
            // monitor and returns the task itself, so later continuations see its original result
            // or failure.
            0 -> {
                val pending = arg1 as PendingRequests
                val key = arg2 as String
                synchronized(pending) {
                    pending.requests.remove(key)
                    return task
                }
            }

            // Success wraps the result map into an AggregateQuerySnapshot for the query; failure
            // hands the task's exception to the source, so the source's task is settled either
            // way.
            8 -> {
                val query = arg1 as AggregateQuery
                val source = arg2 as TaskCompletionSource<Any?>
                if (task.isSuccessful) {
                    source.setResult(AggregateQuerySnapshot(query, task.result as Map<*, *>))
                } else {
                    source.setException(task.exception!!)
                }
                return null
            }

            // On failure an UNAUTHENTICATED error first invalidates the credentials provider's
            // token, then the exception is rethrown, failing this continuation.
            21 -> {
                val datastore = arg1 as Datastore
                val aliases = arg2 as HashMap<*, *>
                if (!task.isSuccessful) {
                    if (task.exception is FirestoreException &&
                        (task.exception as FirestoreException).code == ErrorCode.UNAUTHENTICATED
                    ) {
                        datastore.credentialsProvider.invalidateToken()
                    }
                    throw task.exception!!
                }
                // Server fields are keyed by alias and each is renamed through the aliases map; a
                // key missing from the map fails the hard assertion. Example: a field under alias
                // k1 mapped to "count" is returned under "count".
                val result = HashMap<String?, Value?>()
                val iterator =
                    (task.result as AggregationQueryResponse).getResult().getAggregateFieldsMap().entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val containsKey = aliases.containsKey(entry.key)
                    Assert.hardAssert("%s not present in aliasMap", containsKey, entry.key)
                    result[aliases[entry.key] as String?] = entry.value as Value?
                }
                return result
            }

            else -> {
                // The task's result processes the captured call with the operation's credential,
                // and the outcome is wrapped in an already-completed task.
                val operation = arg1 as PendingOperation
                val apiCall = arg2 as w_2
                return Tasks.forResult(
                    (task.result as ResultProcessor).process(apiCall, operation.credential)
                )
            }
        }
    }
}
