// Stand-in for the Expo module runtime (host): the promise a function settles for its JS caller.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
