// Small stand-in for outside code: an uploader that only holds its event store (d) and metrics store (s0).
package com.google.android.gms.internal.firebase_auth_api

import eventstore.EventQueue
import eventstore.MetricsStore

class z1_2(val d: EventQueue, val s0: MetricsStore)
