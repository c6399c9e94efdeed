package eventstore

/** The store of events waiting for upload. */
interface EventQueue

/** The store of client metrics (dropped-event counts). */
interface MetricsStore
