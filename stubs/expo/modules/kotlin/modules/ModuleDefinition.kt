// Stand-in for the Expo module runtime (host): the DSL a module declares its name, functions and
// activity hooks with. A function's last parameter may be the Promise it settles itself; otherwise
// its returned value resolves the call.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)

class FunctionDefinition(val async: Boolean, val takesPromise: Boolean, val body: (List<Any?>, Promise?) -> Any?) {
  var queue: Queues? = null

  fun runOnQueue(queue: Queues): FunctionDefinition = apply { this.queue = queue }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  val functions = HashMap<String, FunctionDefinition>()
  val onNewIntent = ArrayList<(Intent) -> Unit>()
  val onEntersForeground = ArrayList<() -> Unit>()
  val onActivityResult = ArrayList<(Activity, ActivityResult) -> Unit>()

  fun Name(name: String) { this.name = name }

  fun add(name: String, async: Boolean, takesPromise: Boolean, body: (List<Any?>, Promise?) -> Any?) =
    FunctionDefinition(async, takesPromise, body).also { functions[name] = it }

  // Arguments after the declared ones are ignored; the promise, where taken, comes last.
  fun <T> List<Any?>.arg(index: Int, promise: Promise?): T = (if (index < size) this[index] else promise) as T

  // Not generic, so that a lambda without parameters prefers it to the one-parameter form.
  fun Function(name: String, body: () -> Any?) = add(name, false, false) { _, _ -> body() }

  fun <P0, R> Function(name: String, body: (P0) -> R) = add(name, false, false) { a, p -> body(a.arg(0, p)) }

  fun <P0, P1, P2, R> Function(name: String, body: (P0, P1, P2) -> R) =
    add(name, false, false) { a, p -> body(a.arg(0, p), a.arg(1, p), a.arg(2, p)) }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, true, false) { _, _ -> body() }

  inline fun <reified P0, reified R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, P0::class == Promise::class) { a, p -> body(a.arg(0, p)) }

  inline fun <reified P0, reified P1, reified R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, P1::class == Promise::class) { a, p -> body(a.arg(0, p), a.arg(1, p)) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified R> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, true, P3::class == Promise::class) { a, p -> body(a.arg(0, p), a.arg(1, p), a.arg(2, p), a.arg(3, p)) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified R> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(name, true, P4::class == Promise::class) { a, p ->
    body(a.arg(0, p), a.arg(1, p), a.arg(2, p), a.arg(3, p), a.arg(4, p))
  }

  fun OnNewIntent(body: (Intent) -> Unit) { onNewIntent.add(body) }

  fun OnActivityEntersForeground(body: () -> Unit) { onEntersForeground.add(body) }

  fun OnActivityResult(body: (Activity, ActivityResult) -> Unit) { onActivityResult.add(body) }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)
