/*
 * Robolectric test that runs a transaction inquiry through real Binder marshalling in both
 * directions and checks that the InquireResultEntity arrives field for field. A fake terminal Stub
 * answers TransactionInquire by calling the listener with a fully populated entity. Both the
 * service binder and the listener binder are wrapped in Remote, so asInterface hands out Proxies
 * and every value passes through a Parcel. The test checks the merchant, ELV and DCC parts, a null
 * and a true pinOk, and the JSON produced by toCallbackJson.
 */
package cn.dorvovan.smartconnect

import android.os.IBinder
import android.os.IInterface
import cn.dorvovan.smartconnect.listener.IInquireResultListener
import cn.dorvovan.smartconnect.model.CardHolderVerificationMethod
import cn.dorvovan.smartconnect.model.CardProduct
import cn.dorvovan.smartconnect.model.DccDataEntity
import cn.dorvovan.smartconnect.model.ElvDataEntity
import cn.dorvovan.smartconnect.model.InquireResultEntity
import cn.dorvovan.smartconnect.model.MerchantInfoEntity
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartconnectInquiryTest {
    /** A binder as another process sees it: no local interface, so every call marshals through a Proxy. */
    private class Remote(private val binder: IBinder) : IBinder by binder {
        override fun queryLocalInterface(descriptor: String): IInterface? = null
    }

    /** The terminal, a device that is not here: it answers an inquiry with a full result. */
    private val terminal = object : ISmartconnectService.Stub() {
        // Required members that play no part in this test.
        override fun __reserved_transactionRegister() {}
        override fun __reserved_transactionRequest() {}
        override fun TransactionInquire(referenceNumber: String, listener: IInquireResultListener) {
            listener.onInquireResult(InquireResultEntity().apply {
                result = 0
                this.referenceNumber = referenceNumber
                amount = "12.50"
                cardProduct = CardProduct.GIROCARD
                cardHolderVerificationMethod = CardHolderVerificationMethod.PIN
                // "ref" gives null and any other reference gives true, so one terminal covers both
                // a missing and a present Boolean.
                pinOk = if (referenceNumber == "ref") null else true
                transacitonType = 3
                merchantInfo = MerchantInfoEntity().apply { company = "Cafe"; zip = "10115" }
                elvData = ElvDataEntity().apply { iban = "DE02120300000000202051"; signatureBase64 = "c2ln" }
                dccData = DccDataEntity().apply {
                    // Exponent notation checks that the value survives the parcel and that
                    // amountString renders it as plain digits, 1000.
                    amount = BigDecimal("1E+3")
                    currencyCode = "USD"
                    regionSchemaIndicator = 2
                }
            })
        }
    }

    /**
     * The two-way transactions finish before TransactionInquire returns, so received is already
     * set when it is read.
     */
    private fun inquire(ref: String): InquireResultEntity? {
        var received: InquireResultEntity? = null
        val listener = object : IInquireResultListener.Stub() {
            override fun onInquireResult(result: InquireResultEntity?) { received = result }
            // The service receives this wrapper, so its callback also goes through
            // IInquireResultListener's Proxy and onTransact.
            override fun asBinder(): IBinder = Remote(this)
        }
        ISmartconnectService.Stub.asInterface(Remote(terminal)).TransactionInquire(ref, listener)
        return received
    }

    @Test
    fun inquiryResultReachesTheListenerIntact() {
        val result = inquire("ref")!!
        assertEquals("ref", result.referenceNumber)
        assertEquals(CardProduct.GIROCARD, result.cardProduct)
        assertEquals(CardHolderVerificationMethod.PIN, result.cardHolderVerificationMethod)
        assertNull(result.pinOk)
        assertEquals(3, result.transacitonType)
        assertEquals("Cafe", result.merchantInfo.company)
        assertEquals("10115", result.merchantInfo.zip)
        assertEquals("DE02120300000000202051", result.elvData.iban)
        assertEquals("c2ln", result.elvData.signatureBase64)
        assertEquals(2, result.dccData.regionSchemaIndicator)
        assertEquals("1000", result.dccData.amountString())
        assertEquals("USD", result.dccData.currencyString())
        // A second inquiry with another reference yields pinOk true.
        assertEquals(true, inquire("ref-2")!!.pinOk)

        val json = result.toCallbackJson()
        assertEquals("12.50", json.getString("amount"))
        // A tipAmount that was never set appears as an empty string rather than being left out.
        assertEquals("", json.getString("tipAmount"))
        assertEquals("GIROCARD", json.getString("cardProduct"))
        // The JSON key is transactionType, although the field is transacitonType.
        assertEquals(3, json.getInt("transactionType"))
    }
}
