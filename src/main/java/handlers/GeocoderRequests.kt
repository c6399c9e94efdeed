/*
 * Serves geocoder requests that arrive as positional lists, using Android's listener-based
 * Geocoder methods (API 33+) and answering through the MessageReply. A success replies with a
 * one-element list holding the addresses. A failure, whether thrown or reported to the listener,
 * replies with a three-element error list.
 */
package handlers

import android.location.Address
import android.location.Geocoder
import android.util.Log

import bridge.GeocoderApi

import geocoding.GeographicBounds

import java.io.IOException

import replies.MessageReply

/** Listener forms (Android 33+) of the geocoder requests: the reply is sent from the listener. */
object GeocoderRequests {
    fun handleLocationRequest(api: GeocoderApi, message: Any?, reply: MessageReply) {
        // Message layout: geocoder, latitude, longitude, maxResults. maxResults arrives as a Long
        // and is narrowed to Int. These casts run before the try, so a message of another shape
        // throws instead of replying.
        val list = message as List<Any?>
        val geocoder = list[0] as Geocoder
        val latitude = list[1] as Double
        val longitude = list[2] as Double
        val maxResults = (list[3] as Long).toInt()
        try {
            geocoder.getFromLocation(latitude, longitude, maxResults, listener(reply))
        } catch (exception: Throwable) {
            reply.send(errorList(exception))
        }
    }

    fun handleNameRequest(api: GeocoderApi, message: Any?, reply: MessageReply) {
        val list = message as List<Any?>
        val geocoder = list[0] as Geocoder
        val name = list[1] as String
        val maxResults = (list[2] as Long).toInt()
        // Bounds are optional. Null uses the name-only overload; otherwise the search is limited
        // to the box from the lower-left to the upper-right corner.
        val bounds = list[3] as GeographicBounds?
        try {
            if (bounds == null) {
                geocoder.getFromLocationName(name, maxResults, listener(reply))
            } else {
                geocoder.getFromLocationName(
                    name, maxResults,
                    bounds.lowerLeftLatitude, bounds.lowerLeftLongitude,
                    bounds.upperRightLatitude, bounds.upperRightLongitude,
                    listener(reply)
                )
            }
        } catch (exception: Throwable) {
            reply.send(errorList(exception))
        }
    }

    private fun listener(reply: MessageReply) = object : Geocoder.GeocodeListener {
        override fun onGeocode(addresses: MutableList<Address>) = reply.send(listOf(addresses))

        // Listener errors are wrapped in IOException so they use the same reply format as thrown
        // errors.
        override fun onError(errorMessage: String?) = reply.send(errorList(IOException(errorMessage)))
    }

    /**
     * The error reply holds the class simple name, then toString, then the cause with the full
     * stack trace.
     */
    private fun errorList(exception: Throwable): List<Any?> = listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
    )
}
