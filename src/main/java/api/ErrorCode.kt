/*
 * Lists the server's status codes and defines an exception that carries one of them with a
 * message.
 */
package api

/** The server's status codes. */
enum class ErrorCode {
    OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
    RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE,
    DATA_LOSS, UNAUTHENTICATED
}

class FirestoreException(message: String, val code: ErrorCode) : Exception(message)
