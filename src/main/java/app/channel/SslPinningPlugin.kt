/*
 * Checks a server's TLS certificates against fingerprints sent from Dart over a Flutter method
 * channel, and answers with success or a CONNECTION_NOT_SECURE error. handleCheckSsl reads and
 * validates the call's arguments, then runs checkFingerprints on an IO thread. checkFingerprints
 * connects through fetchCertificates, which hashes each certificate with toHexDigest.
 * registerChannel has to be called before Dart can reach onMethodCall.
 */
package app.channel

import android.annotation.SuppressLint
import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

class SslPinningPlugin(
    private val flutterEngine: FlutterEngine,
    private val context: Context,
) {

    companion object {
        private const val CHANNEL: String = "com.neu.apps/ssl-pinning"
    }

    @SuppressLint("DefaultLocale")
    @Throws(IOException::class, NoSuchAlgorithmException::class, CertificateEncodingException::class)
    fun checkFingerprints(url: String, fingerprints: List<String>, headers: Map<String, String>, timeout: Int, type: String): Boolean {
        val fingerprintsFromResponse = fetchCertificates(url, timeout, headers, type)

        var isValid = true
        for(fingerprint in fingerprintsFromResponse) {
            // Puts the expected values into the same uppercase, no-whitespace form that
            // toHexDigest produces, so "ab cd" becomes "ABCD".
            val mapped = fingerprints.map { it.uppercase(Locale.getDefault()).replace("\\s".toRegex(), "") }
            if(!mapped.contains(fingerprint)) {
                isValid = false
            }
        }

        return isValid
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, CertificateEncodingException::class)
    fun fetchCertificates(url: String, timeout: Int, headers: Map<String, String>, type: String): ArrayList<String> {
        val connection = URL(url).openConnection() as HttpsURLConnection
        for(header in headers) {
            connection.setRequestProperty(header.key, header.value)
        }
        // Only the connect phase is limited, in milliseconds. connect() completes the TLS
        // handshake, so serverCertificates can be read afterwards.
        connection.connectTimeout = timeout
        connection.connect()

        // The certificates are hashed in the order the server sent them, using the digest
        // algorithm named by type.
        return connection.serverCertificates.mapTo(ArrayList()) { toHexDigest(type, it.encoded) }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun toHexDigest(algorithm: String, input: ByteArray): String {
        return MessageDigest.getInstance(algorithm)
            .digest(input)
            .map { String.format("%02X", it) }
            .joinToString("")
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if(call.method == "check-ssl") {
            this.handleCheckSsl(call, result)
        } else {
            result.error(
                "ERROR",
                "Method ${call.method} not implemented in CHANNEL ${CHANNEL}",
                null,
            )
        }
    }

    fun handleCheckSsl(call: MethodCall, result: MethodChannel.Result) {
        val url: String? = call.argument<String?>("url")
        val fingerprints: List<String>? = call.argument<List<String>?>("fingerprints")
        val headers: Map<String, String>? = call.argument<Map<String, String>?>("headers")
        val timeout: Int? = call.argument<Int?>("timeout")
        val type: String? = call.argument<String?>("type")

        try{
            // Every argument is required, including a non-empty headers map. If any one is missing
            // or blank, the call is answered without connecting.
            if(
                url.isNullOrBlank() ||
                fingerprints.isNullOrEmpty() ||
                headers.isNullOrEmpty() ||
                timeout == null ||
                type.isNullOrBlank()
            ) {
                result.error("CONNECTION_NOT_SECURE", "Data is not full filled", null)
                return
            }

            // The check connects to the server, so it runs off the main thread, and its answer
            // comes back to the main thread. A failure's stack trace goes to Dart as text.
            Single.fromCallable { this.checkFingerprints(url, fingerprints, headers, timeout, type) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ secure ->
                    if(secure) {
                        result.success("CONNECTION_SECURE")
                    } else {
                        result.error("CONNECTION_NOT_SECURE", "Fingerprint doesn't match", null)
                    }
                }, { e -> result.error("CONNECTION_NOT_SECURE", e.message, e.stackTraceToString()) })
        } catch (e: Error) {
            result.error("CONNECTION_NOT_SECURE", e.message, e.stackTraceToString())
        } catch (e: Exception) {
            result.error("CONNECTION_NOT_SECURE", e.message, e.stackTraceToString())
        }
    }

    fun registerChannel() {
        MethodChannel(this.flutterEngine.dartExecutor, CHANNEL)
        .setMethodCallHandler(this::onMethodCall)
    }
}
