/*
 * Coded error for a missing raw contact id; its message suggests creating a local contact first.
 */
package contacts

import expo.modules.kotlin.exception.CodedException

internal class RawContactIdNotFoundException(cause: Throwable? = null) :
  CodedException(
    "Could not find the rawContactId. Try creating a local contact with Contact.create()",
    cause
  )
