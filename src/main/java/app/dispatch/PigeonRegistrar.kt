package app.dispatch

import android.content.Context

import geocoding.InstanceManager

/** Host side of the geocoding channel: its context and the instances the channel has made. */
class PigeonRegistrar(val context: Context) {
    val instanceManager = InstanceManager()
}
