/*
 * Defines a GET request whose response is decoded with the Voucher serializer, with an empty
 * endpoint and a fixed log tag.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import net.belteria.common.http.base.GetRequestKtor
import net.belteria.ticketing.data.shop.Voucher

class VoucherStatusRequest() : GetRequestKtor<Voucher>() {
    override val endPoint: String = ""
    override val responseSerializer: KSerializer<Voucher>
        get() = Voucher.serializer()
    override val logTag: String = "VoucherStatusRequest"
}
