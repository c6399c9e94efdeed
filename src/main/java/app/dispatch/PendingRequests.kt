package app.dispatch

import collection.ArrayBackedMap

/** In-flight requests by key, so that a second caller for the same key shares the running task. */
class PendingRequests {
    val requests = ArrayBackedMap()
}
