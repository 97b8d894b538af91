// Stand-in for the Expo module runtime (host): an error that reaches JS with a code.
package expo.modules.kotlin.exception

open class CodedException(code: String?, message: String?, cause: Throwable?) : Exception(message, cause) {
  constructor(message: String?, cause: Throwable? = null) : this(null, message, cause)

  val code: String = code ?: javaClass.simpleName
}
