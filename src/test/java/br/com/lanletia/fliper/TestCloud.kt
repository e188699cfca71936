package br.com.lanletia.fliper

import br.com.lanletia.fliper.standin.CloudStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.security.KeyStore
import java.security.Security
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory

/**
 * Host setup for the cloud tests: starts the stand-in server (stubs/cloud) once per test JVM on the
 * port of BuildConfig.FLIPER_CLOUD_BASE, trusts its certificate, and gives HttpsURLConnection a default
 * hostname verifier that checks the certificate's names as Android's does (the JVM's refuses every host).
 * StartApp sets up the host the same way, serving the folder that -Dcloud names (kept as it is).
 */
object TestCloud {
    val base: URI = URI(BuildConfig.FLIPER_CLOUD_BASE)
    /**
     * When -Dcloud is set, its folder is never wiped, so its certificate and tokens carry over to
     * later runs.
     */
    private val named: String? = System.getProperty("cloud")
    val root: File = File(named ?: "target/nuvem-standin").absoluteFile

    val server: CloudStandIn by lazy {
        // If this check or the start throws, lazy keeps no value, and the next read runs the whole
        // block again.
        check(base.host == "localhost" && base.port > 0 && "localhost" in BuildConfig.FLIPER_PRIVATE_HOSTS) {
            "Build with -Plocal-cloud (the app's server addresses pointed at https://localhost:18443)"
        }
        // SunJSSE can't build its tables with Conscrypt (Robolectric's first provider) ahead of it
        // (binary curves), so it builds them once here without it.
        val providers = Security.getProviders()
        // The index is kept so that Conscrypt goes back where it was; insertProviderAt counts from
        // 1, so index 0 becomes position 1.
        val conscrypt = providers.indexOfFirst { it.name == "Conscrypt" }
        if (conscrypt >= 0) Security.removeProvider("Conscrypt")
        try {
            // Each Robolectric sandbox holds its own copy of this object: the first serves the build's
            // port from a fresh folder, the others a free port from the same folder and certificate.
            val free = runCatching { ServerSocket(base.port, 0, InetAddress.getLoopbackAddress()).close() }.isSuccess
            if (free && named == null) root.deleteRecursively()
            // Opening one socket makes the new default context build its tables now, while
            // Conscrypt is still out.
            CloudStandIn(root, if (free) base.port else 0).also { trust(it.certificate); SSLContext.getDefault().socketFactory.createSocket().close() }
        } finally {
            if (conscrypt >= 0) Security.insertProviderAt(providers[conscrypt], conscrypt + 1)
        }
    }

    /** Private policy: the build's own host. Public policy: the same server reached as 127.0.0.1. */
    val privateBase get() = "https://localhost:${server.port}/"
    val publicBase get() = "https://127.0.0.1:${server.port}/"

    /** The folder's first device token, or a new one: a named folder keeps it for later runs. */
    val token: String by lazy { File(server.root, "tokens.txt").takeIf { it.isFile }?.readLines()?.firstOrNull { it.isNotBlank() }?.trim() ?: server.newToken() }

    /** Approves a pairing code on the stand-in at the build's pairing address; returns the token. */
    fun approve(code: String): String {
        val reply = Http.HTTPS.request("POST", URI(BuildConfig.FLIPER_PAIR_BASE).resolve("/standin/approve"), emptyMap(), code.toByteArray())
        // Takes the first token value in the reply; a reply without one makes !! throw.
        return Regex("\"token\":\"([^\"]+)\"").find(reply.body.use { it.readBytes().decodeToString() })!!.groupValues[1]
    }

    fun put(path: String, bytes: ByteArray) = File(server.root, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    private fun trust(certificate: X509Certificate) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("standin", certificate) }
        // Naming SunJSSE keeps Conscrypt, Robolectric's first provider, from serving the trust
        // check and TLS.
        val trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(store) }
        val context = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier(::verify)
    }

    /** Android's rule: an IP matches an IP entry; a name matches a DNS entry, "*." standing for one leftmost label. */
    private fun verify(host: String, session: SSLSession): Boolean {
        val certificate = session.peerCertificates.firstOrNull() as? X509Certificate ?: return false
        val ip = ':' in host || host.matches(Regex("[0-9.]+"))
        val name = host.lowercase().trimEnd('.')
        return certificate.subjectAlternativeNames.orEmpty().any { (type, value) ->
            val entry = (value as? String)?.lowercase()?.trimEnd('.') ?: return@any false
            // Type 7 is an IP entry. It is compared as an address, so different spellings of one
            // IPv6 address match.
            if (ip) type == 7 && InetAddress.getByName(entry) == InetAddress.getByName(host)
            else type == 2 && (entry == name || entry.startsWith("*.") && name.substringAfter('.', "") == entry.drop(2))
        }
    }
}
