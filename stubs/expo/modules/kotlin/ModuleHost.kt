// Stand-in for the Expo module runtime (host): creates modules with their app context, calls their
// functions by name as JS does and raises the activity events. A Function runs on the caller's
// thread; an AsyncFunction on a background thread, or on the main looper with Queues.MAIN. While a
// call is pending the waiting thread runs `pump` (under Robolectric: the main looper's tasks).
package expo.modules.kotlin

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.ActivityResult
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

class ModuleHost(val appContext: AppContext, private val pump: () -> Unit = {}) {
  private val modules = LinkedHashMap<String, ModuleDefinitionBuilder>()

  fun <M : Module> create(module: M): M {
    module.appContext = appContext
    module.definition().let { modules[it.name] = it }
    return module
  }

  /** The value the call resolves with; a rejection throws a CodedException with its code. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val f = modules.getValue(module).functions.getValue(function)
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { result.complete(value) }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(CodedException(code, message, cause))
      }
    }
    val run = Runnable {
      try {
        val value = f.body(args.toList(), promise)
        if (!f.takesPromise) promise.resolve(value)
      } catch (e: Throwable) {
        // An uncoded error is rejected with its message as the code.
        promise.reject((e as? CodedException)?.code ?: e.message ?: e.javaClass.simpleName, e.message, e)
      }
    }
    when {
      !f.async -> run.run()
      f.queue == Queues.MAIN -> Handler(Looper.getMainLooper()).post(run)
      else -> Thread(run).start()
    }
    val deadline = System.currentTimeMillis() + 60_000
    while (!result.isDone && System.currentTimeMillis() < deadline) {
      pump()
      Thread.sleep(2)
    }
    check(result.isDone) { "$module.$function never settled" }
    try {
      return result.get()
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  fun newIntent(intent: Intent) = modules.values.forEach { m -> m.onNewIntent.forEach { it(intent) } }

  fun enterForeground() = modules.values.forEach { m -> m.onEntersForeground.forEach { it() } }

  fun activityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    modules.values.forEach { m -> m.onActivityResult.forEach { it(activity, ActivityResult(requestCode, resultCode, data)) } }
}
