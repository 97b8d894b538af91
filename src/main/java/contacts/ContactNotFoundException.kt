/*
 * Coded error reporting that a contact could not be found, with optional cause.
 */
package contacts

import expo.modules.kotlin.exception.CodedException

internal class ContactNotFoundException(cause: Throwable? = null) : CodedException("Could not find the contact", cause)
