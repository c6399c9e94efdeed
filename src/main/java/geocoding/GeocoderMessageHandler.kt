/*
 * Serves Geocoder requests that arrive as argument lists, with the type fixed at construction
 * choosing which request a handler answers. Type 0 creates a Geocoder and registers it under an
 * identifier in the registrar's instance manager. Types 2 and 4 receive a Geocoder object as their
 * first argument and run reverse or forward lookups on it. Types 1 and 3 are handed to
 * GeocoderRequests. The default type reports whether a geocoder is present. Each inline branch
 * replies with a one-element list holding its result, or with the three-element list from
 * errorReply when its try block throws.
 */
package geocoding

import android.location.Geocoder
import android.util.Log

import bridge.GeocoderApi

import handlers.GeocoderRequests

import java.util.Locale

import messaging.MessageHandler

import replies.MessageReply

/**
 * Message handler for Geocoder API requests; [type] selects the request that is served.
 */
class GeocoderMessageHandler(val api: GeocoderApi, val type: Int) :
    MessageHandler {
    override fun handleMessage(message: Any?, reply: MessageReply) {
        when (type) {
            0 -> {
                val list = message as List<Any?>
                val identifierArg = list[0] as Long
                // A null locale selects the Geocoder constructor without a locale, which uses the
                // default locale.
                val localeArg = list[1] as Locale?
                val wrapped: List<Any?> = try {
                    val pigeonRegistrar = api.registrar
                    val instanceManager = pigeonRegistrar.instanceManager
                    val context = pigeonRegistrar.context
                    val geocoder =
                        if (localeArg != null)
                            Geocoder(context, localeArg)
                        else
                            Geocoder(context)
                    instanceManager.prepare()
                    instanceManager.addInstance(identifierArg, geocoder)
                    listOf(null)
                } catch (exception: Throwable) {
                    exception.errorReply()
                }
                reply.send(wrapped)
            }
            1 -> GeocoderRequests.handleLocationRequest(api, message, reply)
            2 -> {
                val list = message as List<Any?>
                val pigeonInstanceArg = list[0] as Geocoder
                val latitudeArg = list[1] as Double
                val longitudeArg = list[2] as Double
                // maxResults arrives as a Long and is narrowed with toInt(). Values within Int
                // range pass unchanged, and larger ones wrap rather than clamp.
                val maxResultsArg = list[3] as Long
                val wrapped: List<Any?> = try {
                    // The reply's single element is whatever list getFromLocation returns.
                    listOf(
                        pigeonInstanceArg
                            .getFromLocation(latitudeArg, longitudeArg, maxResultsArg.toInt())
                    )
                } catch (exception: Throwable) {
                    exception.errorReply()
                }
                reply.send(wrapped)
            }
            3 -> GeocoderRequests.handleNameRequest(api, message, reply)
            4 -> {
                val list = message as List<Any?>
                val pigeonInstanceArg = list[0] as Geocoder
                val locationNameArg = list[1] as String
                val maxResultsArg = list[2] as Long
                // When a bounding box is given, the lookup uses the overload that limits results
                // to the rectangle between its lower-left and upper-right corners. With no
                // bounding box, the two-argument overload searches without bounds.
                val boundingBoxArg = list[3] as GeographicBounds?
                val wrapped: List<Any?> = try {
                    listOf(
                        if (boundingBoxArg != null)
                            pigeonInstanceArg.getFromLocationName(
                                locationNameArg,
                                maxResultsArg.toInt(),
                                boundingBoxArg.lowerLeftLatitude,
                                boundingBoxArg.lowerLeftLongitude,
                                boundingBoxArg.upperRightLatitude,
                                boundingBoxArg.upperRightLongitude
                            )
                        else
                            pigeonInstanceArg.getFromLocationName(
                                locationNameArg,
                                maxResultsArg.toInt()
                            )
                    )
                } catch (exception: Throwable) {
                    exception.errorReply()
                }
                reply.send(wrapped)
            }
            else -> {
                val wrapped: List<Any?> = try {
                    // Geocoder.isPresent() reports whether a geocoding implementation is available
                    // on the device.
                    listOf(Geocoder.isPresent())
                } catch (exception: Throwable) {
                    exception.errorReply()
                }
                reply.send(wrapped)
            }
        }
    }
}

/**
 * Same three-element error shape as the errorReply in ChannelCallbackWrapper.kt, so both handlers
 * report failures identically.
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
