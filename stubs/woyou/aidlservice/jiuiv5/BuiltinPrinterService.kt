// Stand-in for the built-in printer's service (device): the Binder bound for the intent
// woyou.aidlservice.jiuiv5.IWoyouService. Transaction 11 (interface token, a chunk of raw printer
// bytes, a callback binder) adds the chunk to `printed` and answers with no exception.
package woyou.aidlservice.jiuiv5

import android.os.Binder
import android.os.Parcel
import java.io.ByteArrayOutputStream

class BuiltinPrinterService : Binder() {
  val printed = ByteArrayOutputStream()

  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    if (code != 11) return super.onTransact(code, data, reply, flags)
    data.enforceInterface("woyou.aidlservice.jiuiv5.IWoyouService")
    synchronized(printed) { printed.write(data.createByteArray()!!) }
    data.readStrongBinder()
    reply?.writeNoException()
    return true
  }
}
