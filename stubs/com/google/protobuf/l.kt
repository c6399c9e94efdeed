// Small stand-in for protobuf's ByteString (outside code): an opaque byte string such as a stream token.
package com.google.protobuf

class l(val bytes: ByteArray)
