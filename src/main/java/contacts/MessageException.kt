package contacts

import expo.modules.kotlin.exception.CodedException

/**
 * Generic Exception class for errors with a provided message
 */
internal class MessageException(override val message: String, cause: Throwable? = null) : CodedException(message, cause)
