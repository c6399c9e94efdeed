/*
 * A single wrapper class holds an untyped target and an integer type code, and implements many
 * unrelated callback interfaces on top of them. Most methods cast target to the one type they
 * expect and forward the call to it. Where one interface method serves several uses
 * (waitForNextFrame, runInTransaction, onReply), type picks the branch; elsewhere type is ignored.
 * A wrapper whose target has the wrong type fails with ClassCastException when such a method is
 * called. The two constructor values are the only state. Exceptions thrown inside a message
 * handler's try block become a three-element reply list through the file-private errorReply
 * extension.
 */
package geocoding

import android.content.ClipData
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View

import androidx.fragment.app.p_2
import androidx.lifecycle.Observer

import app.dispatch.CursorHandler
import app.dispatch.DataHolder
import app.dispatch.PigeonRegistrar

import callbacks.OutcomeHandler

import camera.ResultSink
import camera.SessionConfigurator
import camera.SessionTask

import com.google.android.gms.internal.firebase_auth_api.z1_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture

import common.Holder

import concurrent.Completer
import completion.CompleterAttacher

import components.ComponentContainer
import components.TargetFactory

import content.ContentBuilder
import content.ContentReceivers
import content.LegacyContentBuilder
import content.PlatformContentBuilder

import datastore.DatastoreCall

import editor.ReceivingView

import api.ErrorCode
import api.FirestoreException

import eventstore.SQLiteEventStore

import functions.ResultFunction

import futures.AsyncTransform

import imaging.ImageListener
import imaging.ImageSource

import input.InputContent

import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.HashMap

import keys.KeyEventResponder

import messaging.MessageHandler
import messaging.ReplyCallback

import metrics.ClientMetrics
import clientmetrics.LogEventDropReason

import org.json.JSONException
import org.json.JSONObject

import preview.TextureViewPreview

import protocol.BatchResponse

import queries.QueryFunction

import remote.ResponseDecoder
import remote.WorkQueue

import replies.MessageReply

import results.ActivityOutcome
import results.ResultCallback

import snapshots.SnapshotContinuation
import snapshots.SnapshotError

import state.StateSnapshot

import support.CameraLogger

import transactions.TransactionWork

import transport.TransportContext

import views.ViewMatcher

import zsl.ZslCapture

/** Dispatches to one of several callback behaviours, selected by [type], on [target]. */
class ChannelCallbackWrapper(val target: Any?, val type: Int) : ReplyCallback, MessageHandler, Continuation<Any?, Any?>,
    TransactionWork, AsyncTransform, ResultFunction, CompleterAttacher, TargetFactory, ViewMatcher, ResultCallback,
    Observer<Any?>, ImageListener {
    /**
     * With type 15, the completer is stored in the preview's frameCompleter and nothing is
     * completed here. Any other type queues a SessionTask on the configurator's executor, so the
     * completer is settled later on that executor and not before this returns. Each branch returns
     * a fixed string naming its operation.
     */
    override fun waitForNextFrame(completer: Completer): Any? {
        when (type) {
            15 -> {
                (target as TextureViewPreview).frameCompleter.set(completer)
                return "textureViewImpl_waitForNextFrame"
            }
            else -> {
                val configurator = target as SessionConfigurator
                configurator.executor.execute(SessionTask(0, configurator, completer))
                return "updateSessionConfigAsync"
            }
        }
    }

    override fun accept(o: Any?) {
        (target as OutcomeHandler).invoke(o as ActivityOutcome)
    }

    override fun apply(o: Any?): ListenableFuture<*>? {
        return (target as p_2).invoke(o) as ListenableFuture<*>?
    }

    /**
     * True when the view is an instance of at least one class in the array. An empty array yields
     * false.
     */
    override fun matchesAnyClass(view: View): Boolean {
        val classes = target as Array<Class<*>>
        return classes.any {
            it.isInstance(view)
        }
    }

    /**
     * Types 8 and 9 return their own result from inside the transaction. Type 10 returns null. Any
     * other type falls through to the final return null, because the value of the when expression
     * is discarded.
     */
    override fun runInTransaction(): Any? {
        when (type) {
            8 -> {
                val store = target as SQLiteEventStore
                // The holder starts with fresh fields and an empty list. The CursorHandler built
                // below receives both map and holder along with the store, so it can fill them
                // while the rows are read.
                val holder = DataHolder(22, false)
                holder.first = null
                holder.second = ArrayList<Any?>()
                holder.third = null
                holder.label = ""
                val map = HashMap<Any, Any>()
                val db = store.getDb()
                // setTransactionSuccessful is reached only if readCursor returns. endTransaction
                // in finally then ends the transaction either way, and an exception from the query
                // or handler still propagates to the caller.
                db.beginTransaction()
                return try {
                    val cursor = db.rawQuery(
                        "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                        arrayOf<String>()
                    )
                    val result = SQLiteEventStore.readCursor(cursor, CursorHandler(store, map, holder, 9)) as ClientMetrics
                    db.setTransactionSuccessful()
                    result
                } finally {
                    db.endTransaction()
                }

            }
            9 -> {
                val store = target as SQLiteEventStore
                val clock = store.clock
                val now = clock.now()
                val maxAge = store.config.cleanUpAge
                // The cutoff is the current clock time minus cleanUpAge. For example, a now of
                // 100_000_000 and a cleanUpAge of 86_400_000 give 13_600_000, and every event
                // whose timestamp_ms is below that is counted and then deleted.
                val lastModified = now - maxAge
                val db = store.getDb()
                db.beginTransaction()

                return try {
                    val timestampSql = "timestamp_ms < ?"
                    val timestampArgs: Array<String> = arrayOf(lastModified.toString())
                    // The same WHERE clause and arguments are used for both the count and the
                    // delete. Inside one transaction, each transport_name group is therefore
                    // recorded as dropped with MESSAGE_TOO_OLD for exactly the rows removed below.
                    val cursor = db.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE $timestampSql GROUP BY transport_name",
                        timestampArgs
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val backendName: String = cursor.getString(1)
                            store.recordLogEventDropped(count.toLong(), LogEventDropReason.MESSAGE_TOO_OLD, backendName)
                        }
                    } finally {
                        // The inner finally closes the cursor even if recording a drop throws. The
                        // outer finally then ends the transaction without it having been marked
                        // successful.
                        cursor.close()
                    }
                    // The value returned for type 9 is the number of deleted rows.
                    val result = db.delete("events", timestampSql, timestampArgs)
                    db.setTransactionSuccessful()
                    result
                } finally {
                    db.endTransaction()
                }

            }
            10 -> {
                // The target's s0 field must hold the SQLiteEventStore used for this branch.
                val logStore = (target as z1_2).s0 as SQLiteEventStore
                val db = logStore.getDb()

                db.beginTransaction()
                try {
                    // Both statements run in one transaction. The dropped counts are cleared and
                    // last_metrics_upload_ms is stamped with the store clock's current time, and
                    // the two changes commit together or not at all. The time value is
                    // concatenated straight into the SQL text.
                    val clearDropped = "DELETE FROM log_event_dropped"
                    db.compileStatement(clearDropped).execute()

                    val updateGlobal = "UPDATE global_log_event_state " + "SET last_metrics_upload_ms=" + logStore.clock.now()
                    db.compileStatement(updateGlobal).execute()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }

                return null
            }
            else -> (target as DataHolder).let {
                // The DataHolder's first field must be the store and its second the WorkQueue.
                // Each TransportContext returned by the query is scheduled with the arguments 1
                // and false, in the order the query yields them.
                val iterable = (it.first as SQLiteEventStore).query(QueryFunction(5)) as Iterable<TransportContext>
                for (transportTarget in iterable) {
                    (it.second as WorkQueue).schedule(transportTarget, 1, false)
                }
            }
        }
        return null
    }

    /**
     * The container argument is ignored; the wrapped target itself is returned.
     */
    override fun getTarget(s: ComponentContainer): Any? {
        return target
    }

    /**
     * The message must be the list [identifier, north, south, east, west]. The list casts happen
     * before the try block, so a malformed message throws instead of producing an error reply.
     * Failures in registering the new GeographicBounds are caught and sent back as an error list.
     * Success is sent as a one-element list holding null.
     */
    override fun handleMessage(o: Any?, reply: MessageReply) {
        val source = target as Holder
        val list = o as List<Any?>
        val identifierArg = list[0] as Long
        val north = list[1] as Double
        val south = list[2] as Double
        val east = list[3] as Double
        val west = list[4] as Double
        val wrapped: List<Any?> = try {
            val pigeonRegistrar = source.value as PigeonRegistrar
            val instanceManager = pigeonRegistrar.instanceManager
            val pigeonInstance = GeographicBounds(north, south, east, west)
            instanceManager.prepare()
            instanceManager.addInstance(identifierArg, pigeonInstance)
            listOf(null)
        } catch (exception: Throwable) {
            exception.errorReply()
        }
        reply.send(wrapped)
    }

    override fun onImageAvailable(image: ImageSource) {
        val zslCapture = target as ZslCapture
        try {
            // acquireLatestImage can return null when no image is ready, in which case nothing is
            // offered to the queue.
            image.acquireLatestImage()?.let { latestImage ->
                zslCapture.imageQueue.offer(latestImage)
            }
        } catch (e: IllegalStateException) {
            // Unable to acquire a valid image. Ignore this image and wait for the next one.
            CameraLogger.warn("ZslControlImpl", "Failed to acquire latest image IllegalStateException = ${e.message}")
        }
    }

    /**
     * For types 0 and 2, a list longer than one element is an error reply [code, message, details]
     * and fails the pending callback; a shorter list completes it with success. A non-list reply
     * means the channel could not be reached.
     */
    override fun onReply(o: Any?) {
        when (type) {
            0 -> {
                val channelName = (target as PendingReply).callback

                if (o is List<*>) {
                    val list = o as List<Any?>

                    // For example, a reply of [null] completes the callback with success. A reply
                    // of ["bad-arg", "msg", null] fails it with a ChannelException carrying those
                    // three values.
                    if (list.size > 1) {
                        val code = list[0] as String
                        val message = list[1] as String
                        val details = list[2] as String?
                        ApiCallbacks.complete(
                            "GeographicBounds",
                            channelName,
                            Result.failure<Any?>(ChannelException(code, message, details))
                        )
                    } else {
                        ApiCallbacks.complete("GeographicBounds", channelName, Result.success(Unit))
                    }
                } else {
                    ApiCallbacks.complete(
                        "GeographicBounds",
                        channelName,
                        Result.failure<Any?>(ChannelException("channel-error","Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.GeographicBounds.pigeon_newInstance'.",""))
                    )
                }
            }
            2 -> {
                val channelName = (target as PendingReply).callback

                if (o is List<*>) {
                    val list = o as List<Any?>

                    if (list.size > 1) {
                        val code = list[0] as String
                        val message = list[1] as String
                        val details = list[2] as String?
                        ApiCallbacks.complete(
                            "Locale",
                            channelName,
                            Result.failure<Any?>(ChannelException(code, message, details))
                        )
                    } else {
                        ApiCallbacks.complete("Locale", channelName, Result.success(Unit))
                    }
                } else {
                    ApiCallbacks.complete(
                        "Locale",
                        channelName,
                        Result.failure<Any?>(ChannelException("channel-error","Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.Locale.pigeon_newInstance'.",""))
                    )
                }
            }
            else -> {
                // For any other type, target is a second wrapper whose own target is the
                // KeyEventResponder. handled stays false for a null reply and for JSON without a
                // readable boolean "handled" field. getBoolean's JSONException is logged rather
                // than rethrown, so onHandled is always called.
                val wrapper = target as ChannelCallbackWrapper
                var handled = false
                if (o != null) {
                    try {
                        val responseJSON = o as JSONObject
                        handled = responseJSON.getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (wrapper.target as KeyEventResponder).onHandled(handled)
            }
        }
    }


    override fun onChanged(o: Any?) {
        (target as ResultSink).deliver(o)
    }


    /**
     * On API 25 and above, when flag bit 1 is set, permission is requested first. If that fails,
     * the failure is logged and false is returned without delivering anything. On success, the
     * unwrapped content info is added to the extras. Either way the content is then wrapped in a
     * ClipData with source 2 and handed to the view. The builder is the platform one on API 31 and
     * above, and the legacy one otherwise.
     */
    fun commitContent(contentInfo: Holder , flags: Int , bundle: Bundle?): Boolean {
        val view = target as ReceivingView
        val sdkInt = Build.VERSION.SDK_INT
        var extras = bundle
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (contentInfo.value as InputContent).requestPermission()
            } catch (e: Exception) {
                Log.w(
                    "InputConnectionCompat", "Can't insert content from IME; requestPermission() failed",
                    e)
                return false
            }
            val parcelable = (contentInfo.value as InputContent).unwrap() as Parcelable
            if (extras == null) {
                extras = Bundle()
            } else {
                // Copying into a new Bundle leaves the caller's bundle unchanged when the content
                // info key is added.
                extras = Bundle(extras)
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }

        val inputContent = contentInfo.value as InputContent
        val clip = ClipData(inputContent.getDescription(), ClipData.Item(inputContent.getContentUri()))
        val inputContentCompat: ContentBuilder
        if (sdkInt >= 31) {
            inputContentCompat = PlatformContentBuilder(clip, 2)
        } else {
            inputContentCompat = LegacyContentBuilder()
            inputContentCompat.clip = clip
            inputContentCompat.source = 2
        }
        inputContentCompat.setLinkUri(inputContent.getLinkUri())
        inputContentCompat.setExtras(extras)
        // Returns true only when performReceive returns null.
        return ContentReceivers.performReceive(view, inputContentCompat.build()) == null
    }


    /**
     * A null bitmap resumes the continuation with a SnapshotError and stops. Otherwise the bitmap
     * is encoded as PNG at quality 100 into memory and recycled before the bytes resume the
     * continuation. The continuation is resumed exactly once per call, and the bitmap must not be
     * used by the caller afterwards.
     */
    fun onBitmapCaptured(bitmap: Bitmap?) {
        val continuation: kotlin.coroutines.Continuation<ByteArray> = target as SnapshotContinuation
        if (bitmap == null) {
            continuation.resumeWith(
                Result.failure(SnapshotError("Snapshot failure", "Unable to take snapshot", null))
            )
            return
        }
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val data: ByteArray = stream.toByteArray()
        bitmap.recycle()
        continuation.resumeWith(Result.success(data))
    }


    /**
     * When the task fails, an UNAUTHENTICATED FirestoreException first invalidates the call's
     * credentials token. The task's exception is then rethrown, so the continuation's own task
     * fails with it. On success, the read time is decoded once and applied to every result, which
     * are kept in response order. A result count of zero yields an empty list.
     */
    override fun then(task: Task<Any?>): Any? {
        val wrapper = target as DatastoreCall
        if (!task.isSuccessful) {
            val e = task.exception
            if (e is FirestoreException) {
                if (e.code == ErrorCode.UNAUTHENTICATED) {
                    wrapper.credentials.invalidateToken()
                }
            }
            throw task.exception!!
        }
        val response = task.result as BatchResponse
        val readTime = ResponseDecoder.decodeVersion(response.getReadTime())
        val resultCount = response.getResultCount()
        val results = ArrayList<Any?>(resultCount)
        for (i in 0 until resultCount) {
            val result = ResponseDecoder.decodeResult(response.getResult(i), readTime)
            results.add(result)
        }
        return results
    }

    override fun applyResult(o: Any?): StateSnapshot? {
        return (target as p_2).invoke(o) as StateSnapshot?
    }
}

/**
 * Every error reply has three elements. A ChannelException supplies its own code, message and
 * details. Any other Throwable gives its simple class name, its toString, and its cause followed
 * by the stack trace. For example, IllegalStateException("x") yields ["IllegalStateException",
 * "java.lang.IllegalStateException: x", "Cause: null, Stacktrace: ..."].
 */
private fun Throwable.errorReply(): List<Any?> {
    return if (this is ChannelException) {
            listOf(
                code,
                message,
                details
            )
    } else {
        listOf(
            javaClass.simpleName,
            toString(),
            "Cause: $cause" + ", Stacktrace: ${Log.getStackTraceString(this)}"
        )
    }
}
