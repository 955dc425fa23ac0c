package com.norvedex.pos

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-screen CameraX + Google ML Kit QR scanner activity.
 *
 * Invoked through a deep link of the form
 *   `divers://scan-qr?mode=spot|voucher&session=<id>&return=<path>`
 * with optional `split`, `token` and `origin` parameters.
 *
 * The scanner accepts:
 *   - spot mode: the spot QR (`?table=…` or `?spot=…` on the spot host).
 *   - voucher mode: the compact `dv:v:` payload carrying a
 *     comma-separated list of voucher codes.
 *
 * After a successful scan the result is handed back either by POSTing it
 * to the scan-bridge or by opening an https link on a healthy host in
 * LauncherActivity.
 */
class QrScanActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var titleView: TextView
    private lateinit var hintView: TextView
    private lateinit var cancelButton: Button
    private lateinit var cameraLoadingOverlay: View

    private var cameraExecutor: ExecutorService? = null
    private var barcodeScanner: BarcodeScanner? = null

    // Set once a scan resolves so a follow-up frame in flight doesn't fire
    // a second redirect.
    private val handled = AtomicBoolean(false)

    private var mode: String = ""
    private var sessionId: String = ""
    private var returnPath: String = ""

    // Split index passed in the invocation, forwarded with the vouchers.
    private var splitIdx: String = ""

    // When the invocation carries `token` (and a numeric session), the
    // voucher scan is POSTed to the scan-bridge with this token instead of
    // navigating; on success the activity just finishes.
    private var scanToken: String = ""
    private var scanOrigin: String = ""

    // Throttle the "wrong QR" toast to once every couple of seconds.
    private var lastWrongTypeToastAt: Long = 0L

    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startCamera()
        } else {
            Toast.makeText(this, R.string.qr_scan_camera_denied, Toast.LENGTH_LONG).show()
            cancelAndReturn("camera-denied")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)

        previewView = findViewById(R.id.qr_preview)
        titleView = findViewById(R.id.qr_title)
        hintView = findViewById(R.id.qr_hint)
        cancelButton = findViewById(R.id.qr_cancel)
        cameraLoadingOverlay = findViewById(R.id.qr_camera_loading)

        // On failure, parseInvocation has already called finish(), so the views are left
        // unconfigured and the camera is not started.
        if (!parseInvocation()) return

        applyModeChrome()
        cancelButton.setOnClickListener { cancelAndReturn("user-cancel") }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            // The result arrives in requestCameraPermission, which either starts the camera or
            // closes the activity.
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent so subsequent getIntent() calls return the new data.
        setIntent(intent)
        // A bad new intent finishes the activity instead of keeping the previous mode.
        if (!parseInvocation()) return
        applyModeChrome()
        // Allow another scan.
        handled.set(false)
    }

    /** Pull mode/session/return from the inbound deep link. Returns false
     *  (and shows a toast / calls finish()) when the invocation is bad. */
    private fun parseInvocation(): Boolean {
        val data = intent?.data
        if (data == null || data.scheme != DEEPLINK_SCHEME || data.host != DEEPLINK_HOST) {
            Log.w(TAG, "scanner invoked with unexpected URI: $data")
            Toast.makeText(this, R.string.qr_scan_bad_invocation, Toast.LENGTH_LONG).show()
            finish()
            return false
        }
        val rawMode = data.getQueryParameter("mode").orEmpty()
        if (rawMode != MODE_SPOT && rawMode != MODE_VOUCHER) {
            Log.w(TAG, "unknown mode in deeplink: '$rawMode'")
            Toast.makeText(this, R.string.qr_scan_bad_invocation, Toast.LENGTH_LONG).show()
            finish()
            return false
        }
        mode = rawMode
        sessionId = data.getQueryParameter("session").orEmpty()
        // Spot mode accepts an empty session. Only voucher mode needs one, for the default return
        // path and the bridge body.
        if (mode == MODE_VOUCHER && sessionId.isBlank()) {
            Log.w(TAG, "voucher mode missing session id")
            Toast.makeText(this, R.string.qr_scan_bad_invocation, Toast.LENGTH_LONG).show()
            finish()
            return false
        }
        // Cleared before re-reading so a reused instance (onNewIntent) never carries a previous
        // invocation's return path, split, token or origin.
        returnPath = ""
        splitIdx = "" // Reset state for reuse
        scanToken = ""
        scanOrigin = ""
        val rawReturn = data.getQueryParameter("return").orEmpty()
        // A return path outside the allowlist is dropped silently. Delivery then falls back to the
        // default session path.
        if (rawReturn.isNotEmpty() && isAllowedReturnPath(rawReturn)) {
            returnPath = rawReturn
        }
        splitIdx = data.getQueryParameter("split").orEmpty()
        // Optional scan-bridge token + origin for the voucher flow.
        scanToken = data.getQueryParameter("token").orEmpty()
        val rawOrigin = data.getQueryParameter("origin").orEmpty()
        if (rawOrigin.isNotEmpty()) {
            // Never let an inbound (potentially forged) param choose an
            // arbitrary POST base. Only accept it when it is one of the
            // trusted origins over https; anything else is dropped and the
            // host-probe fallback is used instead.
            val parsed = try { Uri.parse(rawOrigin) } catch (_: Exception) { null }
            if (parsed?.scheme == "https" && parsed.host in TRUSTED_ORIGIN_HOSTS) {
                // Only scheme and host are kept. Port, path, query and user info from the
                // parameter are dropped, so the POST URL is always the host plus the fixed bridge
                // path.
                scanOrigin = "${parsed.scheme}://${parsed.host}"
            } else {
                Log.w(TAG, "rejecting origin param outside allowlist: $rawOrigin")
            }
        }
        return true
    }

    /** Tight allowlist for the optional return path. */
    private fun isAllowedReturnPath(path: String): Boolean {
        // This is a plain prefix match. For example, "/spot/12/" passes and "/admin/" does not.
        return path.startsWith("/cashier/split-planner/") ||
               path.startsWith("/cashier/session/") ||
               path.startsWith("/spot/") ||
               path.startsWith("/session/")
    }

    private fun applyModeChrome() {
        when (mode) {
            MODE_SPOT -> {
                titleView.setText(R.string.qr_scan_title_spot)
                hintView.setText(R.string.qr_scan_hint_spot)
            }
            MODE_VOUCHER -> {
                titleView.setText(R.string.qr_scan_title_voucher)
                hintView.setText(R.string.qr_scan_hint_voucher)
            }
        }
    }

    private fun startCamera() {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        barcodeScanner = BarcodeScanning.getClient(options)
        cameraExecutor = Executors.newSingleThreadExecutor()
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // get() throws if provider initialisation failed. The activity then closes instead of
            // showing a dead preview.
            val provider = try { providerFuture.get() } catch (t: Throwable) {
                Log.e(TAG, "camera provider unavailable", t)
                Toast.makeText(this, R.string.qr_scan_camera_failed, Toast.LENGTH_LONG).show()
                finish()
                return@addListener
            }
            bindUseCases(provider)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindUseCases(provider: ProcessCameraProvider) {
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        val analysis = ImageAnalysis.Builder()
            // KEEP_ONLY_LATEST = a single in-flight frame, no backlog.
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Used only if cameraExecutor was cleared. The new executor is stored so onDestroy still
        // shuts it down.
        val executor = cameraExecutor ?: Executors.newSingleThreadExecutor().also { cameraExecutor = it }
        analysis.setAnalyzer(executor) { proxy: ImageProxy ->
            processFrame(proxy)
        }
        try {
            // Clears earlier bindings so a repeated bind does not stack use cases on the
            // lifecycle.
            provider.unbindAll()
            provider.bindToLifecycle(
                this,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                analysis,
            )
            // The loading overlay stays visible unless binding succeeds.
            cameraLoadingOverlay.visibility = View.GONE
        } catch (t: Throwable) {
            Log.e(TAG, "bindToLifecycle failed", t)
            Toast.makeText(this, R.string.qr_scan_camera_failed, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun processFrame(imageProxy: ImageProxy) {
        // Once resolved, frames are closed straight away so the camera keeps streaming without
        // doing detection work.
        if (handled.get()) {
            imageProxy.close()
            return
        }
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        val inputImage = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees,
        )
        val scanner = barcodeScanner
        if (scanner == null) {
            imageProxy.close()
            return
        }
        scanner.process(inputImage)
            .addOnSuccessListener { codes ->
                for (code in codes) {
                    // Codes with no raw value are skipped. A true result also ends the loop when
                    // another code already resolved.
                    val raw = code.rawValue ?: continue
                    if (handleScan(raw)) break
                }
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "ML Kit detection failed: ${e.message}")
            }
            .addOnCompleteListener {
                // Closing here, after ML Kit finishes, keeps the media image valid while it is
                // being read. With KEEP_ONLY_LATEST the analyzer gets no new frame until this
                // proxy is closed, so every path out of processFrame must close it.
                imageProxy.close()
            }
    }

    private fun handleScan(raw: String): Boolean {
        // A frame that was in flight when `handled` flipped stops here without a second redirect.
        if (handled.get()) return true  // another frame already resolved
        return when (mode) {
            MODE_SPOT -> tryHandleSpot(raw)
            MODE_VOUCHER -> tryHandleVoucher(raw)
            else -> false
        }
    }

    private fun tryHandleSpot(raw: String): Boolean {
        // Accepted: https://<spot host>/ with ?table=X or ?spot=Y.
        val uri = try { Uri.parse(raw) } catch (_: Exception) { null }
        val accepted = uri != null &&
            uri.scheme == "https" &&
            uri.host == SPOT_QR_HOST &&
            // Reject any auxiliary path — we only resolve `/`.
            (uri.path.isNullOrEmpty() || uri.path == "/")
        if (!accepted) {
            // Surface a one-line hint when somebody points the scanner at a
            // voucher (`dv:v:CSV`) instead of the spot QR.
            if (raw.startsWith(VOUCHER_PREFIX)) {
                showWrongTypeToast()
            }
            return false
        }
        // `table` wins over `spot`, and blank values are ignored. Either way the value is sent as
        // `table`, so "?spot=12" redirects to /spot/resolve/?table=12.
        val qsTable = uri!!.getQueryParameter("table")
            ?.takeIf { it.isNotBlank() }
            ?: uri.getQueryParameter("spot")?.takeIf { it.isNotBlank() }
            ?: return false
        // Only the first caller to flip `handled` dispatches. A loser still returns true so the
        // caller's loop stops, and the scan counts as resolved.
        if (!handled.compareAndSet(false, true)) return true
        dispatchRedirect("/spot/resolve/", mapOf("table" to qsTable))
        return true
    }

    private fun tryHandleVoucher(raw: String): Boolean {
        // Accepted: the compact encoding `dv:v:CSV_OF_VOUCHER_CODES`.
        if (!raw.startsWith(VOUCHER_PREFIX)) {
            // A spot QR scanned by mistake — nudge toward the spot scanner.
            val uri = try { Uri.parse(raw) } catch (_: Exception) { null }
            // The hint appears only for a spot-host QR. Any other non-voucher payload is ignored
            // quietly.
            if (uri?.host == SPOT_QR_HOST) {
                showWrongTypeToast()
            }
            return false
        }
        // Example: "dv:v: A1, ,B2,A1" yields [A1, B2], in first-seen order.
        val csv = raw.substring(VOUCHER_PREFIX.length)
        // Comma-separated voucher CODES. Whitespace trimmed, empty entries
        // dropped, de-duped while preserving scan order.
        val seen = LinkedHashSet<String>()
        for (part in csv.split(',')) {
            val trimmed = part.trim()
            if (trimmed.isNotEmpty()) seen.add(trimmed)
        }
        if (seen.isEmpty()) return false
        // Set only after at least one code survived, so an empty payload leaves scanning running.
        if (!handled.compareAndSet(false, true)) return true
        deliverVouchers(seen.toList())
        return true
    }

    /**
     * Hand the scanned voucher codes back.
     *
     * Two transports, chosen by whether a scan-bridge token and a numeric
     * session id were provided:
     *
     *  1. scan-bridge POST: POST the scanned codes to
     *     `/api/payments/scan-bridge/voucher/` and finish() the activity.
     *     Any POST failure falls back to the navigate transport.
     *
     *  2. navigate: open the target link in LauncherActivity.
     */
    private fun deliverVouchers(codes: List<String>) {
        // Used when `return` was absent or rejected. For session 42 this gives
        // /cashier/session/42/.
        val path = if (returnPath.isNotEmpty()) returnPath
                   else "/cashier/session/$sessionId/"

        // Navigate-transport query params, built once so both the
        // transport-1 fallback and transport 2 use the identical target
        // (including the split parameter when present).
        val fallbacks = mutableMapOf<String, String>()
        // Example: codes [A1, B2] become vouchers=A1,B2.
        fallbacks["vouchers"] = codes.joinToString(",")
        if (splitIdx.isNotEmpty()) {
            fallbacks["split"] = splitIdx
        }

        // A non-numeric session, such as "abc", forces the navigate transport even when a token is
        // present.
        val sid = sessionId.toIntOrNull()
        if (scanToken.isNotBlank() && sid != null) {
            // The POST blocks, up to the timeouts plus any host probe, so it runs off the main
            // thread. The daemon flag keeps the thread from holding the process alive.
            val t = Thread {
                val ok = try {
                    postVoucherToScanBridge(sid, codes)
                } catch (t: Throwable) {
                    Log.w(TAG, "scan-bridge POST raised ${t.javaClass.simpleName}: ${t.message}")
                    false
                }
                // finish() and the redirect must run on the UI thread. Any failure, including a
                // non-2xx reply or an exception, takes the navigate path with the same target.
                runOnUiThread {
                    if (ok) {
                        Log.d(TAG, "scan-bridge POST ok; finishing without redirect")
                        finish()
                    } else {
                        Log.d(TAG, "scan-bridge POST failed; falling back to navigate")
                        dispatchRedirect(path, fallbacks)
                    }
                }
            }.apply { isDaemon = true }
            t.start()
            return
        }

        // Transport 2: navigate.
        dispatchRedirect(path, fallbacks)
    }

    /**
     * POST the scanned codes to the scan-bridge.
     *
     * Short timeouts; `session` is sent as an int, `split` as an int or
     * JSON null. Returns true on any 2xx, false on an IOException.
     */
    private fun postVoucherToScanBridge(sid: Int, codes: List<String>): Boolean {
        // Prefer the trusted origin from the invocation; otherwise fall back
        // to whichever host probes healthy.
        val base = if (scanOrigin.isNotEmpty()) scanOrigin else pickHealthyRedirectHost()
        val codesArr = JSONArray().apply { codes.forEach { put(it) } }
        // A split that is absent or non-numeric, such as "" or "a", is sent as JSON null. A value
        // like "2" is sent as the integer 2.
        val splitInt = splitIdx.toIntOrNull()
        val body = JSONObject().apply {
            put("session", sid)
            // JSONObject.NULL serializes as JSON `null`.
            if (splitInt != null) put("split", splitInt) else put("split", JSONObject.NULL)
            put("codes", codesArr)
            put("token", scanToken)
        }.toString()
        // A fresh client per call carries the bridge-specific timeouts. The call timeout caps the
        // whole exchange at 7,000 ms.
        val client = OkHttpClient.Builder()
            .connectTimeout(SCAN_BRIDGE_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(SCAN_BRIDGE_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(SCAN_BRIDGE_TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
        val req = Request.Builder()
            .url("$base/api/payments/scan-bridge/voucher/")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // Only IOException is caught here. Anything else propagates to the Throwable catch in
        // deliverVouchers, which also yields false.
        return try {
            client.newCall(req).execute().use { resp ->
                Log.d(TAG, "scan-bridge POST -> ${resp.code}")
                // Any non-2xx status, including redirects and 4xx, counts as failure and triggers
                // the navigate fallback.
                resp.isSuccessful
            }
        } catch (e: IOException) {
            Log.w(TAG, "scan-bridge POST IO failure: ${e.message}")
            false
        }
    }

    /** Rate-limited toast nudging the user toward the right scanner mode. */
    private fun showWrongTypeToast() {
        val now = SystemClock.uptimeMillis()
        // With a 2,500 ms window, a toast at 10,000 ms blocks others until 12,500 ms. The initial
        // zero lets the first toast through. uptimeMillis is unaffected by wall-clock changes.
        if (now - lastWrongTypeToastAt < WRONG_TYPE_TOAST_INTERVAL_MS) return
        lastWrongTypeToastAt = now
        runOnUiThread {
            Toast.makeText(this, R.string.qr_scan_wrong_type, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Build the link, pick a healthy host, fire it at LauncherActivity.
     * The host probe runs on a background thread.
     */
    private fun dispatchRedirect(path: String, query: Map<String, String>) {
        val t = Thread {
            // Probing up to two hosts at 1,500 ms each can take about 3 s, which is why this runs
            // on a background thread.
            val host = pickHealthyRedirectHost()
            // path() replaces any path on the host string. appendQueryParameter percent-encodes
            // values, so commas in the voucher list arrive encoded.
            val builder = Uri.parse(host).buildUpon()
                .path(path)
            query.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
            val target = builder.build()
            Log.d(TAG, "QR matched, redirecting to $target (host probed: $host)")
            runOnUiThread {
                try {
                    val intent = Intent(this, LauncherActivity::class.java).apply {
                        data = target
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    startActivity(intent)
                } catch (t: Throwable) {
                    Log.e(TAG, "redirect failed", t)
                }
                // The activity finishes whether or not startActivity succeeded, so a failed
                // redirect leaves no scanner open.
                finish()
            }
        }.apply { isDaemon = true }
        t.start()
    }

    private fun cancelAndReturn(reason: String) {
        Log.d(TAG, "scan cancelled: $reason")
        finish()  // Just close.
    }

    private fun pickHealthyRedirectHost(): String {
        // Primary host first, fallback second.
        for (base in listOf(REDIRECT_HOST_PRIMARY, REDIRECT_HOST_FALLBACK)) {
            if (probeHealth(base)) return base
        }
        // If neither host answers, the primary is still returned, so a redirect is always
        // attempted.
        return REDIRECT_HOST_PRIMARY
    }

    private fun probeHealth(base: String): Boolean {
        val client = OkHttpClient.Builder()
            .connectTimeout(HOST_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(HOST_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(HOST_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
        val req = Request.Builder().url("$base$HEALTH_PATH").get().build()
        return try {
            // Only a 2xx response marks a host healthy. Timeouts and any other error count as
            // unhealthy.
            client.newCall(req).execute().use { resp -> resp.isSuccessful }
        } catch (e: IOException) {
            Log.w(TAG, "host probe $base failed: ${e.message}")
            false
        } catch (t: Throwable) {
            Log.w(TAG, "host probe $base raised ${t.javaClass.simpleName}: ${t.message}")
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try { barcodeScanner?.close() } catch (t: Throwable) {
            Log.w(TAG, "barcodeScanner close failed: ${t.message}")
        }
        barcodeScanner = null
        // shutdown() accepts no new frames but lets a running analysis finish.
        cameraExecutor?.shutdown()
        cameraExecutor = null
    }

    companion object {
        const val TAG = "QrScanActivity"

        const val DEEPLINK_SCHEME = "divers"
        const val DEEPLINK_HOST = "scan-qr"
        const val MODE_SPOT = "spot"
        const val MODE_VOUCHER = "voucher"

        // Prefix of the compact voucher QR payload: `dv:v:` followed by
        // comma-separated voucher codes.
        const val VOUCHER_PREFIX = "dv:v:"

        // Host of the spot QR; the code comes from `?table=` or `?spot=`.
        const val SPOT_QR_HOST = "order.sample-venue.example"

        // Allowlist for the optional `origin` deep-link param. An inbound
        // origin is only used when its host is present here, over https —
        // otherwise it could redirect the POST (carrying the scan token) to
        // an arbitrary host.
        val TRUSTED_ORIGIN_HOSTS = setOf(
            "erp.pos-site.example",
            "erp2.pos-site.example",
        )

        // Wrong-type toasts within this window are collapsed to one.
        const val WRONG_TYPE_TOAST_INTERVAL_MS = 2_500L

        // Redirect hosts, probed in order.
        const val REDIRECT_HOST_PRIMARY = "https://erp.pos-site.example"
        const val REDIRECT_HOST_FALLBACK = "https://erp2.pos-site.example"
        const val HEALTH_PATH = "/api/health/"
        const val HOST_PROBE_TIMEOUT_MS = 1_500L

        // Scan-bridge timeouts.
        const val SCAN_BRIDGE_CONNECT_TIMEOUT_MS = 3_000L
        const val SCAN_BRIDGE_READ_TIMEOUT_MS = 5_000L
        const val SCAN_BRIDGE_TOTAL_TIMEOUT_MS = 7_000L
    }
}
