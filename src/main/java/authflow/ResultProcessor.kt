/*
 * A callback over a call and a credential; the credential wraps a token.
 */
package authflow

import com.google.android.gms.common.api.internal.w_2

fun interface ResultProcessor {
    fun process(apiCall: w_2, credential: Credential): Any?
}

class Credential(val token: String)
