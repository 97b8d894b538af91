// Stand-in for Google Play services' ML Kit (host service): options of the Latin-script recognizer.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
  companion object {
    @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
  }
}
