/*
 * Declares an empty options record, marked with Z_2, whose structure data is built once in a
 * nested singleton and shared by every instance; the holder's accessors raise an exception
 * whatever index they get.
 */
package expo.modules.contacts.next.records.form

import Sc.f_2
import Sc.g_2
import Sc.i_2
import Sc.j_2
import Sc.l_2

import ic.e_2

import oc.Z_2

@Z_2()
public class CreateFormOptions : e_2, j_2 {
    override fun getIntrospectionData(): i_2 {
        return IntrospectionHolder.introspectionData
    }

    // This record declares no properties, so every property index is out of range.
    object IntrospectionHolder : l_2 {
        val introspectionData: i_2 = i_2(CreateFormOptions::class.java, arrayOf(
                f_2(Z_2::class.java, emptyMap())
            ), arrayOf(
            ), g_2.c, null)

        override fun `__pika$PropertyGet`(obj: Any?, propertyIndex: Int): Any? {
            // The requested index becomes the exception message, so a stray call shows which index
            // was tried.
            throw IndexOutOfBoundsException(propertyIndex.toString())
        }

        override fun `__pika$PropertySet`(obj: Any?, propertyIndex: Int, value: Any?) {
            throw IndexOutOfBoundsException(propertyIndex.toString())
        }
    }
}
