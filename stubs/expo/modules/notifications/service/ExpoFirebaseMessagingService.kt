// Stand-in for expo-notifications' push service: what it receives goes on to the JS side, which
// here is the list `handedToJs`.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Collections

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    handedToJs.add(remoteMessage)
  }

  companion object {
    val handedToJs: MutableList<RemoteMessage> = Collections.synchronizedList(ArrayList())
  }
}
