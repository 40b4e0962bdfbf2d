// Starts the stand-ins for the outside services the app calls, in this test JVM: the product backend
// (https://api.example and https://api-dev.example: identity, inventory replica, personal presets,
// AI, telemetry), the sign-in provider (https://auth.example, an Auth0 tenant) and object storage
// (https://<account>.r2.cloudflarestorage.com), all on one HTTPS server at 127.0.0.1:443.
// The names reach it through the hosts file stubs/net/hosts (-Djdk.net.hosts.file in surefire's
// argLine, maven/app/pom.xml); its certificate, made here, becomes the JVM's trust store
// (javax.net.ssl.trustStore), so HTTP clients built after start() trust it.
package stubs

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.net.BindException
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.security.auth.x500.X500Principal
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.x509.X509V3CertificateGenerator
import stubs.auth0.Auth0Provider
import stubs.backend.AiService
import stubs.backend.IdentityService
import stubs.backend.ReplicaService
import stubs.r2.ObjectStore

object Services {
    const val API_ORIGIN = "https://api.example"
    const val DEV_API_ORIGIN = "https://api-dev.example"
    const val AUTH0_DOMAIN = "auth.example"
    const val AUTH0_CLIENT_ID = "hJ0vN3q8XkP2mR7tW5yZ1cB4dF6gL9sA"
    const val AUTH0_AUDIENCE = "https://api.example/"
    const val R2_HOST = "5e1f0c2a9b8d47e6a3f1c0d2b4e6f8a1.r2.cloudflarestorage.com"

    lateinit var provider: Auth0Provider; private set
    lateinit var identity: IdentityService; private set
    lateinit var replicas: ReplicaService; private set
    lateinit var objects: ObjectStore; private set
    /** What the telemetry uploads brought, per path (/api/analytics, /api/traces): one JSON array a call. */
    val telemetry = mutableMapOf<String, MutableList<String>>()

    private var server: MockWebServer? = null
    private var started: Context? = null

    /**
     * Starts the stand-ins once for this application; a new application (the next Robolectric test)
     * gets them afresh, with empty state.
     */
    @Synchronized
    fun start(context: Context) {
        val application = context.applicationContext
        if (started === application) return
        provider = Auth0Provider(AUTH0_DOMAIN, AUTH0_CLIENT_ID, AUTH0_AUDIENCE).also { it.installBrowser(application) }
        objects = ObjectStore(R2_HOST)
        if (::replicas.isInitialized) replicas.host.close()
        replicas = ReplicaService(application, objects)
        identity = IdentityService(provider, replicas)
        telemetry.clear()
        if (server == null) server = listen()
        started = application
    }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(Services) {
            val host = request.getHeader("Host")?.substringBefore(':')
            val call = Call(request)
            try {
                when (host) {
                    AUTH0_DOMAIN -> provider.serve(call)
                    R2_HOST -> objects.serve(call)
                    "api.example", "api-dev.example" -> when {
                        call.method == "POST" && call.path in setOf("/api/analytics", "/api/traces") -> {
                            telemetry.getOrPut(call.path) { mutableListOf() } += call.body.decodeToString()
                            call.empty(204)
                        }
                        call.segments.getOrNull(1) in setOf("identity", "person") -> identity.serve(call)
                        call.segments.getOrNull(3) == "ai" -> AiService.serve(call, identity, replicas)
                        else -> replicas.serve(call, identity)
                    }
                    else -> null
                } ?: call.json(404, """{"code":"not_found"}""")
            } catch (failure: Exception) {
                System.err.println("stubs: ${call.method} ${call.path}: $failure")
                call.json(400, """{"code":"invalid_request"}""")
            }
        }
    }

    /** One HTTPS server for every name; a server of another Robolectric sandbox is stopped first. */
    private fun listen(): MockWebServer {
        val properties = System.getProperties()
        (properties["stubs.server"] as? AutoCloseable)?.close()
        val tls = properties.getOrPut("stubs.tls") { certificate() } as KeyStore
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(tls, CharArray(0)) }.keyManagers, null, null)
        }
        // Another test JVM on this machine may hold the port for a while. A MockWebServer starts
        // only once, so each try takes a new one.
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            val server = MockWebServer().apply {
                useHttps(context.socketFactory, false)
                protocols = listOf(Protocol.HTTP_1_1)
                dispatcher = this@Services.dispatcher
            }
            try {
                server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443)
                properties["stubs.server"] = AutoCloseable { server.shutdown() }
                return server
            } catch (busy: BindException) {
                if (System.currentTimeMillis() > deadline) throw busy
                Thread.sleep(500)
            }
        }
    }

    /** A self-signed certificate for all the names, made the only entry of the JVM's trust store. */
    private fun certificate(): KeyStore {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val names = listOf("api.example", "api-dev.example", AUTH0_DOMAIN, R2_HOST, "localhost")
        @Suppress("DEPRECATION")
        val certificate = X509V3CertificateGenerator().apply {
            setSerialNumber(BigInteger.valueOf(System.nanoTime()))
            setIssuerDN(X500Principal("CN=stubs"))
            setSubjectDN(X500Principal("CN=stubs"))
            setNotBefore(Date(System.currentTimeMillis() - 86_400_000))
            setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
            setPublicKey(pair.public)
            setSignatureAlgorithm("SHA256withECDSA")
            addExtension(Extension.subjectAlternativeName, false, GeneralNames(names.map { GeneralName(GeneralName.dNSName, it) }.toTypedArray()))
        }.generate(pair.private)
        // The JVM's TLS (and Conscrypt's, under Robolectric) read these each time a trust manager is made.
        val trusted = File.createTempFile("stubs-trust", ".p12").apply { deleteOnExit() }
        trusted.outputStream().use {
            KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("stubs", certificate) }.store(it, "stubs".toCharArray())
        }
        System.setProperty("javax.net.ssl.trustStore", trusted.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stubs")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("stubs", pair.private, CharArray(0), arrayOf(certificate)) }
    }
}

/** One request as the stand-ins see it, and the answers they give. */
class Call(request: RecordedRequest) {
    val method: String = request.method ?: "GET"
    val url = checkNotNull(request.requestUrl)
    val path: String = url.encodedPath
    /** The path's segments, e.g. [api, inventories, <id>, sync]. */
    val segments: List<String> = url.pathSegments
    val headers = request.headers
    val body: ByteArray = request.body.readByteArray()
    val bearer: String? = request.getHeader("Authorization")?.removePrefix("Bearer ")

    fun json(status: Int, body: String): MockResponse = bytes(status, body.toByteArray(), "application/json")
    fun bytes(status: Int, body: ByteArray, type: String): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", type).setBody(okio.Buffer().write(body))
    fun empty(status: Int): MockResponse = MockResponse().setResponseCode(status)
}
