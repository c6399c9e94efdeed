package datastore

import remote.CredentialsProvider
import remote.ResponseDecoder

/** One server call in flight: how its reply is decoded and the credentials it was sent with. */
class DatastoreCall(val decoder: ResponseDecoder, val credentials: CredentialsProvider)
