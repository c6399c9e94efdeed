package i8

/** Turns a sign-in failure (or none) into a channel error. */
object za {
    fun a(e: Exception?): ff.k =
        e as? ff.k ?: ff.k("unknown", e?.message ?: "An unknown error occurred.", null)
}

/** Turns a storage failure (or none) into a channel error. */
object pe_2 {
    fun a(e: Exception?): ff.k = za.a(e)
}

object cb_2 {
    fun d(result: sa.r0_2): ff.g0_2 = ff.g0_2(result.user, result.additionalUserInfo, result.credential)
}
