/*
 * Coded error reporting that no contact id was found for a raw contact id.
 */
package contacts

import expo.modules.kotlin.exception.CodedException

internal class ContactIdNotFoundException(cause: Throwable? = null) : CodedException("Could not find contactId based on rawContactId", cause)
