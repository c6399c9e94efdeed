package sa

/** The sign-in methods offered for an email; null when the service gave none. */
class k(val a: List<String>?)

/** An action code's info: [a] the email, [b] the previous email. */
class n0_2(val a: String?, val b: String?) {
    fun i(): String? = a
}

/** An action code check: [a] the operation number, [b] its info. */
class q0_2(val a: Int, val b: n0_2?)

/** A sign-in result. */
class r0_2(val user: Any?, val additionalUserInfo: Any?, val credential: Any?)

/** A multi-factor session. */
class j_2

/** A one-time-password secret, kept under its shared secret key [a]. */
class e0_2(val a: String, val b: Any?, val c: Any?, val d: Any?, val e: Any?)
