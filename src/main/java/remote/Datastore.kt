// Holds CredentialsProvider, a plain stand-in for the sign-in service's token provider, which is not rebuilt.
package remote

/** The client's connection to the document server; its calls authenticate through [credentialsProvider]. */
class Datastore(val credentialsProvider: CredentialsProvider)

/** Stand-in for the sign-in service's token provider: it only records that its cached token was invalidated. */
class CredentialsProvider {
    var tokenInvalidated = false
        private set

    fun invalidateToken() {
        tokenInvalidated = true
    }
}
