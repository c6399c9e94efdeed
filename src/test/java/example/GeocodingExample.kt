package example

import android.location.Address
import android.location.Geocoder
import app.dispatch.PigeonRegistrar
import bridge.GeocoderApi
import geocoding.GeocoderMessageHandler
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows

/**
 * Plays the Flutter engine's part of the geocoding channel: sends the messages a Dart caller would
 * and prints each reply. Run: mvn -B -q test -Dtest=GeocodingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class GeocodingExample {
    @Test
    fun run() {
        val registrar = PigeonRegistrar(RuntimeEnvironment.getApplication())
        val api = GeocoderApi(registrar)
        send(GeocoderMessageHandler(api, 0), "create geocoder 1", listOf(1L, Locale.UK))

        // The engine's codec turns identifier 1 back into the instance it names.
        val geocoder = registrar.instanceManager.getInstance(1L) as Geocoder
        // Robolectric's Geocoder answers with the addresses it is given.
        val address = Address(Locale.UK).apply {
            setAddressLine(0, "10 Downing Street, London")
            latitude = 51.5034
            longitude = -0.1276
        }
        Shadows.shadowOf(geocoder).setFromLocation(listOf(address))

        send(GeocoderMessageHandler(api, 2), "getFromLocation", listOf(geocoder, 51.5034, -0.1276, 1L))
        send(GeocoderMessageHandler(api, 5), "isPresent", null)
    }

    private fun send(handler: GeocoderMessageHandler, name: String, message: Any?) {
        handler.handleMessage(message) { reply -> println("$name -> $reply") }
    }
}
