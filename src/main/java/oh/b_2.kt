package oh

/** A pending location settings check, answered through [a]. */
class b_2(val a: ye.l)
