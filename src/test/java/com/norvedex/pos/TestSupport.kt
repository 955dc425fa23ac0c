package com.norvedex.pos

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * The ERP hosts for tests: HTTPS on port 443 of the address that src/test/resources/hosts gives
 * them, with a certificate that the JVM's default trust store is pointed at.
 */
object ErpServer {
    private val certificate: HeldCertificate by lazy {
        val held = HeldCertificate.Builder()
            .addSubjectAlternativeName("erp.pos-site.example")
            .addSubjectAlternativeName("erp2.pos-site.example")
            .build()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("erp", held.certificate)
        }
        val file = File.createTempFile("erp-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        held
    }

    fun start(respond: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
        // HTTP/1.1 keeps the Host header, which tells the two host names apart.
        protocols = listOf(Protocol.HTTP_1_1)
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = respond(request)
        }
        start(InetAddress.getByName("erp.pos-site.example"), 443)
    }

    /** Every request the server got so far. */
    fun MockWebServer.requests(): List<RecordedRequest> =
        generateSequence { takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.toList()
}

/** Runs the main looper until [done] holds, for work that background threads post back to it. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
