/*
 * Coded error whose message includes the URI from which no ID could be extracted.
 */
package contacts

import android.net.Uri

import expo.modules.kotlin.exception.CodedException

internal class UriIdException(uri: Uri, cause: Throwable? = null) : CodedException("Could not extract an ID from an URI: $uri", cause)
