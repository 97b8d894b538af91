// Stand-in for the Expo module runtime (host): the queue an AsyncFunction may ask to run on.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
