package common

/** A box holding one value. */
class Holder(val value: Any?)
