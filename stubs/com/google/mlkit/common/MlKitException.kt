// Stand-in for Google Play services' ML Kit (host service): a failure with an error code; UNAVAILABLE
// (14) means the model is not available yet.
package com.google.mlkit.common

class MlKitException(message: String, val errorCode: Int) : Exception(message) {
  companion object {
    const val UNAVAILABLE = 14
  }
}
