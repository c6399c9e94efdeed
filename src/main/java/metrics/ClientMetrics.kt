package metrics

import clientmetrics.LogEventDropReason

/** Dropped-event counts since [windowStartMs]: each log source with its (reason, count) pairs. */
class ClientMetrics(val windowStartMs: Long, val logSources: List<Pair<String, List<Pair<LogEventDropReason, Long>>>>) {
    companion object {
        val defaultValue = ClientMetrics(0, emptyList())
    }
}
