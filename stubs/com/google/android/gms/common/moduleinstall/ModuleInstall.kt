// Stand-in for Google Play services' module installer (host service): the text recognizer's module
// is available when tesseract has its English data; an install request cannot add it from here and
// completes as is.
package com.google.android.gms.common.moduleinstall

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.text.TesseractRecognizer

object ModuleInstall {
  @JvmStatic
  fun getClient(context: Context) = ModuleInstallClient()
}

class ModuleInstallClient internal constructor() {
  fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> =
    Tasks.call(TesseractRecognizer.background) {
      ModuleAvailabilityResponse(apis.all { it != TesseractRecognizer || TesseractRecognizer.hasEnglish() })
    }

  fun installModules(request: ModuleInstallRequest): Task<Void?> = Tasks.forResult(null)
}

class ModuleAvailabilityResponse(private val available: Boolean) {
  fun areModulesAvailable() = available
}

class ModuleInstallRequest private constructor() {
  class Builder internal constructor() {
    fun addApi(api: OptionalModuleApi) = this

    fun build() = ModuleInstallRequest()
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}
