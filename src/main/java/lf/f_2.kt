package lf

/** Marks the owner of a messaging result. */
class f_2
