// Stand-in for the Expo module runtime (host): what a module sees of the app it runs in.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity?)
