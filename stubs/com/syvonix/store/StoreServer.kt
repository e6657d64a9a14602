/*
 * Stand-in for the applet store server, which can't be had here: a small HTTP server on loopback
 * that serves the store endpoints the SDK calls (net/api/AppletStoreApi.kt and the manage lists of
 * api/applet/AppletManageApi.kt) from a folder of applets and a base-library (framework) package.
 * It zips each package at start and computes md5s, hashcodes, URLs and replies from those files.
 * Plain replies under /api/v1/mop/, encrypted ones (EncryptInfo under the secret) under /api/v2/mop/.
 * Each store request must carry an SDK key header, and a query sign, where it has one, must be the
 * digest (MD5, or SM3 for cryptType "SM") of its other query pairs and the secret; a signed body's
 * sign, the digest of its signed values, timestamp (and uuid, where signed) and the secret.
 * Package zips are password-protected (zip4j, AES): the password is the MD5 hex of "miniprogram"
 * and the applet id, or of "miniprogram" and the version for the framework.
 *
 * Folder layout (see stubs/store):
 *   framework/version.json {"version", "sequence"} and framework/package/ (the framework's files)
 *   applets/<appId>/applet.json (the applet's store fields: name, groupId, ...)
 *   applets/<appId>/<sequence>/version.json (the version's fields: version, frameworkVersion, ...;
 *     "gray": {key: value} gives it only to requests whose gray configs hold those pairs)
 *   applets/<appId>/<sequence>/package/ (app-config.json, service.html, pages, subpackage roots; an
 *     applet whose app-config lists no subPackages is served as one whole package, without packages)
 *   report-config.json, domain-crt/<domain>.der (optional)
 */
package com.syvonix.store

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.bouncycastle.crypto.digests.SM3Digest
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class StoreServer(private val root: File, private val secret: String, port: Int = 0) {

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val filesDir = Files.createTempDirectory("store-files").toFile()

    /** The address to give the SDK as its store's apiServer, e.g. http://127.0.0.1:8090 */
    val apiServer: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    /** The bodies of the reports received on runtime/data-report/apm/private, unzipped. */
    val reports: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** The API paths asked for (after /api/v1/mop/ or /api/v2/mop/), in the order they came. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, error("SERVER_ERROR", e.toString()))
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() {
        server.stop(0)
        filesDir.deleteRecursively()
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/files/")) {
            val file = File(filesDir, path.removePrefix("/files/"))
            if (!file.isFile || file.parentFile != filesDir) return reply(exchange, 404, error("FILE_NOT_FOUND", path))
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            return
        }
        val encrypted = path.startsWith("/api/v2/mop/")
        if (!encrypted && !path.startsWith("/api/v1/mop/")) return reply(exchange, 404, error("NOT_FOUND", path))
        val api = path.substring("/api/v1/mop/".length).also { requests.add(it) }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = exchange.requestBody.use { input ->
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(input).readBytes() else input.readBytes()
        }
        val body = if (raw.isEmpty()) JsonObject() else gson.fromJson(String(raw), JsonElement::class.java)
        val hashcode = exchange.requestHeaders.getFirst("hashcode")
        val request = body as? JsonObject ?: JsonObject()
        val uuid = query["uuid"] ?: request.str("uuid")
        if (exchange.requestHeaders.getFirst("mop-sdk-key").isNullOrBlank()) return reply(exchange, 401, error("SDK_KEY_MISSING", "No SDK key"))
        val pairs = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") && !it.startsWith("sign=") }
            .joinToString("&") { it.substringBefore("=") + "=" + URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val cryptType = exchange.requestHeaders.getFirst("mop-sdk-crypt-type")
        // A signed body signs its own values and timestamp, and may sign its uuid too.
        val bodySigns = bodySigned[api]?.map { "$it=${request.str(it)}" }?.plus("timestamp=${request.str("timestamp")}")
            ?.let { listOf(it, it + "uuid=${request.str("uuid")}") }?.map { sign(it.joinToString("&") + "&secret=$secret", cryptType) }
        if (query["sign"] != null && query["sign"] != sign("$pairs&secret=$secret", cryptType) || bodySigns != null && request.str("sign") !in bodySigns)
            return reply(exchange, 401, error("SIGN_ERROR", "The sign does not match"))
        when {
            api == "runtime/latest-basic-pack" ->
                data(exchange, encrypted, uuid, framework())
            api == "runtime/app/version/info" -> {
                val appId = request.str("appId").orEmpty()
                appReply(exchange, encrypted, uuid, appId, version(appId, request.get("version")?.asInt), null)
            }
            api.startsWith("runtime/app/") && api.count { it == '/' } == 3 -> {
                val (appId, seq) = api.removePrefix("runtime/app/").split("/")
                appReply(exchange, encrypted, uuid, appId, version(appId, seq.toIntOrNull()), null)
            }
            api == "runtime/gray-release/app" -> {
                val appId = request.str("appId").orEmpty()
                appReply(exchange, encrypted, uuid, appId, grayVersion(appId, request.getAsJsonArray("configs")), hashcode)
            }
            api == "runtime/build/app-info" -> {
                val codeId = request.str("codeId").orEmpty()
                val appId = applets().firstOrNull { it == codeId || applet(it)?.str("codeId") == codeId } ?: codeId
                appReply(exchange, encrypted, uuid, appId, grayVersion(appId, request.getAsJsonArray("configs")), hashcode)
            }
            api == "runtime/qrcode/app" -> {
                val code = java.net.URI(query["qrcode"].orEmpty())
                val params = code.rawQuery.orEmpty().split("&")
                val key = params.firstOrNull { it.startsWith("appId=") || it.startsWith("codeId=") }
                    ?.substringAfter("=") ?: code.path.orEmpty().substringAfterLast("/")
                val appId = applets().firstOrNull { it == key || applet(it)?.str("codeId") == key }
                    ?: return reply(exchange, 404, error("APP_NOT_FOUND", "The QR code names no applet of this store"))
                data(exchange, encrypted, uuid, JsonObject().apply {
                    addProperty("appId", appId)
                    addProperty("codeId", applet(appId)?.str("codeId"))
                    addProperty("appType", params.firstOrNull { it.startsWith("appType=") }?.substringAfter("=") ?: "release")
                    addProperty("sequence", version(appId, null)?.name?.toInt())
                })
            }
            api == "runtime/domain/crt" -> data(exchange, encrypted, uuid, gson.toJson(domainCrts(request.getAsJsonObject("domainCrts"))))
            api == "runtime/data-report/config" -> data(exchange, encrypted, uuid, reportConfig())
            api == "runtime/data-report/apm/private" -> {
                reports.add(String(raw))
                data(exchange, encrypted, uuid, reportConfig())
            }
            api.startsWith("runtime/privacy/setting/get/") ->
                data(exchange, encrypted, uuid, JsonObject().apply { addProperty("appId", api.substringAfterLast("/")) })
            api == "runtime/control/config-info" -> reply(exchange, 403, error("LICENSE_REFUSED", "No licence configuration is served"))
            api == "runtime/manage/app-list" -> reply(exchange, 200, JsonObject().apply {
                add("list", JsonArray().apply { applets().forEach { id -> add(storeApp(id, version(id, null) ?: return@forEach)) } })
            })
            api == "runtime/manage/ver-list" -> {
                val appId = request.str("appId").orEmpty()
                reply(exchange, 200, JsonObject().apply {
                    add("list", JsonArray().apply { versions(appId).forEach { add(storeApp(appId, it)) } })
                })
            }
            else -> reply(exchange, 404, error("NOT_FOUND", api))
        }
    }

    /** The body values each body-signed request signs, in order, before its timestamp. */
    private val bodySigned = mapOf(
        "runtime/gray-release/app" to listOf("appId"),
        "runtime/app/version/info" to listOf("appId", "version", "userId"),
        "runtime/build/app-info" to listOf("codeId", "appType"),
        "runtime/domain/crt" to listOf("organId"),
        "runtime/manage/app-list" to listOf("appId"),
        "runtime/manage/ver-list" to listOf("appId")
    )

    private fun appReply(exchange: HttpExchange, encrypted: Boolean, uuid: String?, appId: String, versionDir: File?, hashcode: String?) {
        if (versionDir == null) return reply(exchange, 404, error("APP_NOT_FOUND", "No applet $appId in this store"))
        val app = storeApp(appId, versionDir)
        val appHashcode = md5("$appId/${versionDir.name}/${app.str("fileMd5")}".toByteArray())
        // An unchanged applet comes without data, only with its hashcode.
        data(exchange, encrypted, uuid, if (hashcode == appHashcode) null else app, appHashcode)
    }

    private fun data(exchange: HttpExchange, encrypted: Boolean, uuid: String?, data: Any?, hashcode: String? = null) {
        val reply = JsonObject()
        if (data != null) {
            val tree = gson.toJsonTree(data)
            reply.add("data", if (encrypted) JsonObject().apply {
                addProperty("encryptData", encrypt(JsonObject().apply { addProperty("uuid", uuid); add("data", tree) }.toString()))
            } else tree)
        }
        if (hashcode != null) reply.addProperty("hashcode", hashcode)
        reply(exchange, 200, reply)
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(errcode: String, error: String) = JsonObject().apply {
        addProperty("errcode", errcode)
        addProperty("error", error)
    }

    /** AES/CBC under the MD5 of the secret; Base64 of the IV and the cipher text. */
    private fun encrypt(text: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(md5Bytes(secret.toByteArray()), "AES"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    private fun framework(): JsonObject {
        val dir = File(root, "framework")
        val info = json(File(dir, "version.json"))
        val zip = zip("framework-${info.str("version")}.zip", File(dir, "package"), "miniprogram${info.str("version")}") { true }
        return info.apply {
            addProperty("downUrl", "$apiServer/files/${zip.name}")
            addProperty("downMd5", md5(zip.readBytes()))
        }
    }

    private fun applets(): List<String> = File(root, "applets").list()?.sorted().orEmpty()

    private fun applet(appId: String): JsonObject? = File(root, "applets/$appId/applet.json").takeIf { it.isFile }?.let { json(it) }

    /** The version folders of an applet, the newest (highest sequence) first. */
    private fun versions(appId: String): List<File> =
        if (appId.isBlank() || appId.contains("/") || appId.startsWith(".")) emptyList()
        else File(root, "applets/$appId").listFiles { f -> f.isDirectory && f.name.toIntOrNull() != null }
            ?.sortedByDescending { it.name.toInt() }.orEmpty()

    private fun version(appId: String, sequence: Int?): File? =
        versions(appId).firstOrNull { sequence == null || sequence == 0 || it.name.toInt() == sequence }

    /** The newest version whose gray rule, if any, the request's configs all meet. */
    private fun grayVersion(appId: String, configs: JsonArray?): File? {
        val given = configs?.mapNotNull { it as? JsonObject }?.associate { it.str("key") to it.get("value")?.asString }.orEmpty()
        return versions(appId).firstOrNull { dir ->
            json(File(dir, "version.json")).getAsJsonObject("gray")?.entrySet()?.all { given[it.key] == it.value.asString } ?: true
        }
    }

    /** A FinStoreApp: the applet's and the version's fields, with its zips, md5s and packages. */
    private fun storeApp(appId: String, versionDir: File): JsonObject {
        val app = applet(appId) ?: JsonObject()
        val version = json(File(versionDir, "version.json"))
        version.entrySet().filter { it.key != "gray" }.forEach { app.add(it.key, it.value) }
        val pkgDir = File(versionDir, "package")
        val config = json(File(pkgDir, "app-config.json"))
        val prefix = "$appId-${versionDir.name}"
        val password = "miniprogram$appId"
        val whole = zip("$prefix.zip", pkgDir, password) { true }
        val subs = config.getAsJsonArray("subPackages")?.map { it.asJsonObject }.orEmpty()
        val roots = subs.map { it.str("root").orEmpty().trim('/') + "/" }
        val packages = JsonArray()
        packages.add(pack("__APP__", null, config.getAsJsonArray("pages"), zip("$prefix-__APP__.zip", pkgDir, password) { rel -> roots.none { rel.startsWith(it) } }))
        subs.forEachIndexed { i, sub ->
            val subRoot = roots[i]
            packages.add(pack(sub.str("name") ?: subRoot.trimEnd('/'), subRoot.trimEnd('/'),
                JsonArray().apply { sub.getAsJsonArray("pages")?.forEach { add(subRoot + it.asString) } },
                zip("$prefix-${subRoot.trimEnd('/')}.zip", pkgDir, password) { it.startsWith(subRoot) }).apply {
                addProperty("independent", sub.get("independent")?.asBoolean ?: false)
            })
        }
        return app.apply {
            addProperty("id", appId)
            addProperty("sequence", versionDir.name.toInt())
            addProperty("inGrayRelease", version.has("gray"))
            addProperty("url", "$apiServer/files/${whole.name}")
            addProperty("fileMd5", md5(whole.readBytes()))
            if (subs.isNotEmpty()) add("packages", packages)
        }
    }

    private fun pack(name: String, root: String?, pages: JsonArray?, zip: File) = JsonObject().apply {
        addProperty("name", name)
        if (root != null) addProperty("root", root)
        add("pages", pages ?: JsonArray())
        addProperty("filename", zip.name)
        addProperty("fileUrl", "$apiServer/files/${zip.name}")
        addProperty("fileMd5", md5(zip.readBytes()))
    }

    /** Zips the files under dir whose relative path passes the filter, once per name, under the seed's password. */
    @Synchronized
    private fun zip(name: String, dir: File, seed: String, filter: (String) -> Boolean): File {
        val zip = File(filesDir, name)
        if (zip.isFile) return zip
        ZipFile(zip, md5(seed.toByteArray()).toCharArray()).use { out ->
            dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                val rel = file.relativeTo(dir).invariantSeparatorsPath
                if (filter(rel)) {
                    out.addFile(file, ZipParameters().apply {
                        fileNameInZip = rel
                        isEncryptFiles = true
                        encryptionMethod = EncryptionMethod.AES
                    })
                }
            }
        }
        return zip
    }

    /**
     * The changes to the certificates a client holds: each domain with a file under domain-crt
     * whose certificate differs from the client's, and a blank crt for each one the store lacks.
     */
    private fun domainCrts(held: JsonObject?): JsonObject {
        val files = File(root, "domain-crt").listFiles { f -> f.name.endsWith(".der") }.orEmpty()
            .associate { it.name.removeSuffix(".der") to it.readBytes().joinToString("") { b -> "%02x".format(b) } }
        val domains = JsonArray()
        files.filter { (domain, crt) -> held?.getAsJsonObject(domain)?.str("crt") != crt }.forEach { (domain, crt) ->
            domains.add(JsonObject().apply { addProperty("domain", domain); addProperty("crt", crt); addProperty("expired", false) })
        }
        held?.keySet()?.filter { it !in files }?.forEach { domain ->
            domains.add(JsonObject().apply { addProperty("domain", domain); addProperty("crt", ""); addProperty("expired", false) })
        }
        return JsonObject().apply { add("domains", domains) }
    }

    private fun reportConfig(): JsonObject = File(root, "report-config.json").takeIf { it.isFile }?.let { json(it) } ?: JsonObject()

    private fun json(file: File): JsonObject = if (file.isFile) gson.fromJson(file.readText(), JsonObject::class.java) else JsonObject()

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun md5Bytes(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes)

    private fun md5(bytes: ByteArray) = md5Bytes(bytes).joinToString("") { "%02x".format(it) }

    private fun sign(text: String, cryptType: String?): String {
        val bytes = text.toByteArray()
        val digest = if (cryptType == "SM") ByteArray(32).also { SM3Digest().apply { update(bytes, 0, bytes.size); doFinal(it, 0) } } else md5Bytes(bytes)
        return digest.joinToString("") { "%02X".format(it) }
    }
}

/**
 * Starts the stand-in: -Dstore.dir (default stubs/store), -Dstore.port (default 0, any free port),
 * -Dstore.secret (the store's sdkSecret, for encrypted replies). Prints the apiServer to give the SDK.
 */
fun main() {
    val server = StoreServer(
        File(System.getProperty("store.dir", "stubs/store")),
        System.getProperty("store.secret", ""),
        System.getProperty("store.port", "0").toInt()
    ).start()
    println("Store stand-in serving at ${server.apiServer}")
}
