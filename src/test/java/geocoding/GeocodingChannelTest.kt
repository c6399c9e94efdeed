/*
 * Sends messages to GeocoderMessageHandler cases backed by a Robolectric Geocoder and checks each
 * reply list. Success replies are one-element lists, and errors come back as class name, message
 * and details. Identifier 1 is registered as a Geocoder in the registrar's instance manager first,
 * and NameShadow replaces name lookup so the passed bounds show up in the result.
 */
package geocoding

import android.location.*
import app.dispatch.PigeonRegistrar
import bridge.GeocoderApi
import common.Holder
import java.util.Locale
import messaging.MessageHandler
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowGeocoder

@RunWith(RobolectricTestRunner::class)
class GeocodingChannelTest {
    private val registrar = PigeonRegistrar(RuntimeEnvironment.getApplication())
    private val api = GeocoderApi(registrar)
    private val found = listOf(listOf(Address(Locale.US)))

    /**
     * The reply is read right after handleMessage returns, so these handlers must reply before
     * returning.
     */
    private fun send(handler: MessageHandler, message: Any?): List<*> {
        var reply: Any? = null
        handler.handleMessage(message) { reply = it }
        return reply as List<*>
    }

    private fun send(type: Int, vararg args: Any?) = send(GeocoderMessageHandler(api, type), args.toList())

    private fun geocoder(): Geocoder {
        assertEquals(listOf(null), send(0, 1L, Locale.FRANCE))
        return registrar.instanceManager.getInstance(1L) as Geocoder
    }

    @Test
    fun refusesAnIdInUse() {
        geocoder()
        // Creating another geocoder under identifier 1 replies with an IllegalArgumentException
        // error.
        assertEquals("IllegalArgumentException", send(0, 1L, null)[0])
    }

    @Test
    fun geocodesAndReportsPresence() {
        val g = geocoder()
        shadowOf(g).setFromLocation(found[0])
        assertEquals(found, send(2, g, 1.0, 2.0, 5L))
        assertEquals(listOf(true), send(5))
        ShadowGeocoder.setIsPresent(false)
        assertEquals(listOf(false), send(9))
    }

    @Test
    @Config(shadows = [NameShadow::class])
    fun geocodesNamesInBounds() {
        val g = geocoder()
        // Case 0 on a registrar holder creates bounds under identifier 2 from four doubles; the
        // NameShadow output shows them reaching the geocoder as 3.0 1.0 4.0 2.0.
        assertEquals(listOf(null), send(ChannelCallbackWrapper(Holder(registrar), 0), listOf(2L, 4.0, 3.0, 2.0, 1.0)))
        val name = { b: Any? -> ((send(4, g, "x", 5L, b)[0] as List<*>)[0] as Address).featureName }
        assertEquals(listOf("x 3.0 1.0 4.0 2.0", "x"), listOf(name(registrar.instanceManager.getInstance(2L)), name(null)))
    }

    @Test
    fun listenerFormsReply() {
        val g = geocoder()
        shadowOf(g).setFromLocation(found[0])
        assertEquals(found, send(1, g, 1.0, 2.0, 5L))
        assertEquals(found, send(3, g, "x", 5L, null))
        shadowOf(g).setErrorMessage("down")
        // An IOException from the geocoder becomes an error reply holding the class name and the
        // exception's string.
        assertEquals(listOf("IOException", "java.io.IOException: down"), send(1, g, 1.0, 2.0, 5L).take(2))
    }

    @Test
    fun errorRepliesFailPendingCall() {
        val results = ArrayList<Result<Any?>>()
        for ((type, reply) in listOf(0 to listOf("bad", "gone", null), 2 to null, 0 to listOf(null), 2 to listOf())) {
            // Three-item replies are errors with code, message and details, and a null reply is a
            // channel error, while one-item and empty lists succeed.
            ChannelCallbackWrapper(PendingReply { results.add(it) }, type).onReply(reply)
        }
        val (a, b) = results.take(2).map { it.exceptionOrNull() as ChannelException }
        assertEquals(listOf("bad", "gone", null, "channel-error", 4), listOf(a.code, a.message, a.details, b.code, results.size))
        assertTrue(results.drop(2).all { it.isSuccess })
    }
}

@Implements(Geocoder::class)
class NameShadow {
    @Implementation
    protected fun getFromLocationName(n: String, m: Int) = listOf(Address(Locale.US).apply { featureName = n })

    @Implementation
    protected fun getFromLocationName(n: String, m: Int, a: Double, b: Double, c: Double, d: Double) =
        getFromLocationName("$n $a $b $c $d", m)
}
