package pending

import authflow.Credential

/** A sign-in call waiting for its processor, with the credential it runs under. */
class PendingOperation(val credential: Credential)
