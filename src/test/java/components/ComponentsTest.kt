/*
 * Tests assorted SwitchCallback and ChannelCallbackWrapper cases, whose integer argument picks the
 * behaviour. They cover version extractors and traced factories resolved from a container holding
 * the application context, and a codeless-session check queued on an injected executor. They also
 * cover event fan-out, file-ready and outcome callbacks, class matching, key replies, bitmap
 * snapshots and content commits from an input method. Robolectric shadows supply package manager
 * features, trace sections and the SDK level, which the content test changes mid-test.
 */
package components

import android.content.ClipDescription
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.inputmethod.InputContentInfo
import android.widget.EditText
import app.dispatch.SwitchCallback
import appsettings.AppSettings
import codeless.CodelessManager
import com.android.internal.inputmethod.IInputContentUriToken
import geocoding.ChannelCallbackWrapper
import handlers.EventHandler
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrace
import org.robolectric.util.ReflectionHelpers.setStaticField
import platforminfo.LibraryVersion
import versionextractors.VersionExtractor
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val container = ComponentContainer(mapOf(Context::class.java to context))

    private fun wrap(target: Any?, type: Int = 1) = ChannelCallbackWrapper(target, type)

    /**
     * Case 6 resolves a LibraryVersion for "lib" and returns just its version string, which the
     * extractor kind selects.
     */
    private fun version(kind: Int) =
        (SwitchCallback("lib", 6, VersionExtractor(kind)).resolveMetadata(container) as LibraryVersion).version

    @Test
    fun componentFactories() {
        context.applicationInfo.targetSdkVersion = 33
        context.applicationInfo.minSdkVersion = 21
        // Kinds 9 and 10 read the target and minimum SDK; kinds 11 and 1 stay empty until a watch
        // feature and an installer name are set.
        assertEquals(listOf("33", "21", "", ""), listOf(9, 10, 11, 1).map(::version))
        val pm = shadowOf(context.packageManager)
        listOf("embedded", "watch").forEach { pm.setSystemFeature("android.hardware.type.$it", true) }
        // The space and slash in the installer name become underscores, giving "a_b_".
        context.packageManager.setInstallerPackageName(context.packageName, "a b/")
        assertEquals(listOf("watch", "a_b_"), listOf(11, 1).map(::version))
        val traced = Component { ShadowTrace.getCurrentSections().toList() }
        // Case 7 runs the factory inside a trace section named after the component and ends that
        // section even when the factory throws.
        assertEquals(listOf("c"), SwitchCallback("c", 7, traced).resolveMetadata(container))
        assertTrue(runCatching { SwitchCallback("c", 7, Component { error("") }).resolveMetadata(container) }.isFailure)
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
        assertSame(context, wrap(context, 3).getTarget(container))
    }

    @Test
    fun codelessSessionCheck() {
        val queue = ArrayList<Runnable>()
        sdk.SdkCore.setExecutor { queue.add(it) }
        fun check(settings: AppSettings?, setup: Boolean): Int {
            sdk.UserSettings.codelessSetupEnabled.stored = setup
            SwitchCallback(1, settings, "app").checkCodelessSession()
            return queue.size
        }
        val on = AppSettings(true)
        // Nothing is queued with null settings, with AppSettings(false), or with setup disabled.
        assertEquals(0, check(null, true) + check(AppSettings(false), true) + check(on, false))
        check(on, true)
        // A repeat check while the first task is still queued adds nothing, so the size stays 1.
        assertEquals(1, check(on, true))
        queue[0].run()
        assertFalse(CodelessManager.isCheckingSession)
        // Once the handler records a throwable for CodelessManager, further checks queue nothing.
        crashshield.CrashShieldHandler.handleThrowable(CodelessManager::class.java, Error())
        assertEquals(1, check(on, true))
    }

    @Test
    fun smallCallbacks() {
        val seen = ArrayList<Any?>()
        fun fanOut(first: EventHandler) = runCatching {
            // The event goes to the first handler, then the second; a throw in the first
            // propagates and the second is not called, as the final seen list shows.
            SwitchCallback(1, first, EventHandler { seen.add(2) }).forwardTo(handlers.Event("e", null))
        }
        fanOut { seen.add(1) }
        assertTrue(fanOut { error("") }.isFailure)
        val slave = sync.Slave { seen.add("ready") }
        SwitchCallback(1, slave, sync.SlaveSource()).onFileReady(File("f"))
        assertTrue(slave.source != null && slave.file == File("f"))
        val outcome = results.ActivityOutcome(1, null)
        wrap(callbacks.OutcomeHandler { seen.add(it) }).accept(outcome)
        assertEquals(listOf(1, 2, "ready", outcome), seen)
        val matcher = wrap(arrayOf(Bitmap::class.java, EditText::class.java))
        val edit = EditText(context)
        assertTrue(matcher.matchesAnyClass(edit))
        assertFalse(matcher.matchesAnyClass(View(context)))
        assertFalse(wrap(arrayOf<Class<*>>()).matchesAnyClass(edit))
        val told = ArrayList<Boolean>()
        val reply = wrap(wrap(keys.KeyEventResponder { told.add(it) }, 0), 5)
        // Only a JSON reply with handled true gives true; null and a reply without the key both
        // give false.
        listOf(JSONObject("{\"handled\":true}"), null, JSONObject()).forEach(reply::onReply)
        assertEquals(listOf(true, false, false), told)
        var result: Result<ByteArray>? = null
        val wrapper = wrap(snapshots.SnapshotContinuation { result = it })
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // The bitmap is compressed into the success bytes and then recycled; a null bitmap yields
        // a SnapshotError failure.
        wrapper.onBitmapCaptured(bitmap)
        assertEquals(0x89.toByte(), result!!.getOrThrow()[0])
        assertTrue(bitmap.isRecycled)
        wrapper.onBitmapCaptured(null)
        assertTrue(result!!.exceptionOrNull() is snapshots.SnapshotError)
    }

    @Test
    fun commitContent() {
        val link = Uri.parse("https://l")
        val info = InputContentInfo(Uri.parse("content://a"), ClipDescription("i", arrayOf("image/png")), link)
        var got: Any? = null
        // The view callback returns what it leaves unconsumed; with keep it returns the whole
        // payload, which makes the commit report false.
        fun commit(flags: Int, keep: Boolean = false) = wrap(editor.ReceivingView {
            got = it
            it.takeIf { keep }
        }).commitContent(common.Holder(input.InputContent(info)), flags, null)
        assertTrue(commit(1))
        // With flag 1 the view receives a platform ContentInfo carrying the link URI, the content
        // URI as its clip item, and the compat extra.
        val platform = got as android.view.ContentInfo
        assertEquals(link to info.contentUri, platform.linkUri to platform.clip.getItemAt(0).uri)
        assertTrue(platform.extras!!.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"))
        assertFalse(commit(0, true))
        setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        assertTrue(commit(0))
        setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        val token = arrayOf(IInputContentUriToken::class.java)
        val denied = Proxy.newProxyInstance(javaClass.classLoader, token) { _, _, _ -> throw SecurityException() }
        info.setUriToken(denied as IInputContentUriToken)
        // A URI token that throws SecurityException on every call makes the flag-1 commit return
        // false.
        assertFalse(commit(1))
        assertTrue(got is content.LegacyContent)
    }
}
