package transactions

/** Work done inside one database transaction. */
fun interface TransactionWork {
    fun runInTransaction(): Any?
}
