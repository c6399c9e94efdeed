package ff

/** The channel error handed to the caller. */
class k(val code: String, message: String?, val details: Any?) : Exception(message)

enum class a_2 {
    PASSWORD_RESET, VERIFY_EMAIL, RECOVER_EMAIL, EMAIL_SIGN_IN, VERIFY_AND_CHANGE_EMAIL,
    REVERT_SECOND_FACTOR_ADDITION, UNKNOWN
}

/** An action code's data: [a] the email, [b] the previous email. */
data class u_2(val a: String?, val b: String?) {
    /** [unset] has bit 1 set when the email is left out; the previous email always is. */
    constructor(a: String?, unset: Int) : this(a.takeIf { unset and 1 == 0 }, null)
}

data class t_2(val operation: a_2, val data: u_2)

data class g0_2(val user: Any?, val additionalUserInfo: Any?, val credential: Any?)

data class c0_2(val id: String)

data class f0_2(
    val additionalUserInfo: Any?,
    val credential: Any?,
    val sign: Any?,
    val user: Any?,
    val sharedSecretKey: String
)

/** Multi-factor sessions by id. */
object q_2 {
    val d = HashMap<String, sa.j_2?>()
}

/** One-time-password secrets by shared secret key. */
object r_2 {
    val b = HashMap<String, sa.e0_2>()
}
