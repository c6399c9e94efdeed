// Small stand-in for outside code: Play services' internal API-call marker (w_2), kept only as a type.
package com.google.android.gms.common.api.internal

class w_2
