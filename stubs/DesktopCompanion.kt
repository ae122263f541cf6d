/*
 * Stand-in for the desktop companion program, which can't be had here. It is a small working
 * replacement, not the real program: a TLS WebSocket server on 127.0.0.1 with its own self-signed
 * certificate and a random pairing token. It pairs phones (with the operator's approval), keeps a
 * list of desktop clips, and answers exactly the messages the app sends:
 *   pair_request, request_clips, request_detail, send_to_desktop, send_image_to_desktop in;
 *   pairing_status, clips_response, new_clip, detail_response, confirm out.
 * Every answer is computed from its state and the request.
 *
 * Run: see README.md. Standard input takes: approve, reject, text <words>, image <file>,
 * locked <words>, favorite <words>; any other line is added as a text clip.
 */
package com.syratec.omniclip.stubs

import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.imageio.ImageIO
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class DesktopClip(
    val id: Int,
    val contentType: String,
    val text: String?,
    val imageDataUrl: String? = null,
    val imageWidth: Int? = null,
    val imageHeight: Int? = null,
    val isLocked: Boolean = false,
    val isFavorite: Boolean = false,
    val createdAt: String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
) {
    private val preview: String
        get() = when {
            isLocked -> "Locked clip"
            contentType == "image" -> "[Image ${imageWidth ?: "?"}x${imageHeight ?: "?"}]"
            else -> text.orEmpty().take(100)
        }

    /** The keys SyncClipSummary.fromJson reads; locked clips and images carry no full text. */
    fun summary(): JSONObject = JSONObject()
        .put("id", id)
        .put("contentType", contentType)
        .put("textPreview", preview)
        .put("isFavorite", isFavorite)
        .put("isLocked", isLocked)
        .put("createdAt", createdAt)
        .put("fullText", if (isLocked || contentType == "image") null else text)

    /** The keys SyncClipDetail.fromJson reads. */
    fun detail(): JSONObject = summary()
        .put("fullText", text)
        .put("imageDataUrl", imageDataUrl)
        .put("imageWidth", imageWidth)
        .put("imageHeight", imageHeight)
        .put("byteSize", imageDataUrl?.let { Base64.getDecoder().decode(it.substringAfter(",")).size } ?: text.orEmpty().toByteArray().size)
}

/**
 * approveAfterFirstRequest approves each new device once it has been told "pending" a first time,
 * in place of the operator.
 */
class DesktopCompanion(private val approveAfterFirstRequest: Boolean = false) {
    val token: String = ByteArray(16).also { SecureRandom().nextBytes(it) }.toByteString().hex()
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    val certFingerprint: String = certificate.certificate.encoded.toByteString().sha256().hex()
    private val server = MockWebServer()

    private val clips = mutableListOf<DesktopClip>()
    private val approvedDevices = mutableSetOf<String>()
    private val pendingDevices = mutableMapOf<String, WebSocket>()
    private val pairedSockets = mutableSetOf<WebSocket>()
    private var nextId = 1

    /** Every message received, newest last, for the operator's log and for tests. */
    val received = mutableListOf<JSONObject>()

    val pairingLink: String
        get() = "omniclip://127.0.0.1:${server.port}?token=$token&cert=$certFingerprint"

    fun start(port: Int = 0): String {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return pairingLink
    }

    fun close() = server.shutdown()

    fun clips(): List<DesktopClip> = synchronized(this) { clips.toList() }

    /** Adds a clip as the desktop's newest and pushes it to every paired phone as new_clip. */
    fun addClip(
        contentType: String,
        text: String?,
        imageDataUrl: String? = null,
        isLocked: Boolean = false,
        isFavorite: Boolean = false,
    ): DesktopClip = synchronized(this) {
        val size = imageDataUrl?.let { imageSize(it) }
        val clip = DesktopClip(nextId++, contentType, text, imageDataUrl, size?.first, size?.second, isLocked, isFavorite)
        clips.add(0, clip)
        pairedSockets.forEach { send(it, "new_clip", JSONObject().put("clip", clip.summary())) }
        clip
    }

    fun approve() = decidePending(true)

    fun reject() = decidePending(false)

    private fun decidePending(approved: Boolean) = synchronized(this) {
        pendingDevices.forEach { (deviceId, socket) ->
            if (approved) {
                approvedDevices += deviceId
                pairedSockets += socket
            }
            send(socket, "pairing_status", pairingStatus(if (approved) "approved" else "rejected"))
        }
        pendingDevices.clear()
    }

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            val payload = message.optJSONObject("payload") ?: JSONObject()
            synchronized(this@DesktopCompanion) {
                received += message
                handle(webSocket, message.optString("type"), payload)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
    }

    private fun forget(webSocket: WebSocket) {
        synchronized(this) {
            pairedSockets -= webSocket
            pendingDevices.values.remove(webSocket)
        }
    }

    private fun handle(socket: WebSocket, type: String, payload: JSONObject) {
        if (type == "pair_request") {
            pair(socket, payload)
            return
        }
        // Only a paired phone is answered.
        if (socket !in pairedSockets) return
        when (type) {
            "request_clips" -> {
                val search = if (payload.isNull("search")) "" else payload.optString("search").lowercase()
                val found = clips.filter { search.isEmpty() || it.text.orEmpty().lowercase().contains(search) }
                val page = found.drop(payload.optInt("offset", 0)).take(payload.optInt("limit", 50))
                send(socket, "clips_response", JSONObject().put("clips", JSONArray(page.map { it.summary() })).put("total", found.size))
            }
            "request_detail" -> {
                val clip = clips.find { it.id == payload.optInt("id") }
                if (clip == null) {
                    send(socket, "confirm", JSONObject().put("success", false).put("message", "Clip not found."))
                } else {
                    send(socket, "detail_response", JSONObject().put("clip", clip.detail()))
                }
            }
            "send_to_desktop" -> {
                addClip("text", payload.optString("text"))
                send(socket, "confirm", JSONObject().put("success", true).put("message", "Clip copied to the desktop."))
            }
            "send_image_to_desktop" -> {
                addClip("image", null, payload.optString("image_data_url"))
                send(socket, "confirm", JSONObject().put("success", true).put("message", "Image copied to the desktop."))
            }
        }
    }

    private fun pair(socket: WebSocket, payload: JSONObject) {
        val deviceId = payload.optString("device_id")
        when {
            payload.optString("token") != token -> {
                send(socket, "pairing_status", pairingStatus("rejected", "Invalid pairing token. Scan the current QR code."))
            }
            deviceId in approvedDevices -> {
                pairedSockets += socket
                send(socket, "pairing_status", pairingStatus("approved"))
            }
            else -> {
                if (pendingDevices.put(deviceId, socket) == null) {
                    println("${payload.optString("device_name")} asks to pair: type approve or reject")
                }
                send(socket, "pairing_status", pairingStatus("pending"))
                if (approveAfterFirstRequest) approvedDevices += deviceId
            }
        }
    }

    private fun pairingStatus(status: String, message: String? = null) = JSONObject()
        .put("status", status)
        .put("message", message ?: when (status) {
            "approved" -> "Paired with this desktop."
            "pending" -> "Approve this phone on your desktop."
            else -> "Pairing was declined on the desktop."
        })

    private fun send(socket: WebSocket, type: String, payload: JSONObject) {
        socket.send(JSONObject().put("type", type).put("payload", payload).toString())
    }

    private fun imageSize(dataUrl: String): Pair<Int, Int>? = try {
        ImageIO.read(Base64.getDecoder().decode(dataUrl.substringAfter(",")).inputStream())?.let { it.width to it.height }
    } catch (_: Exception) {
        null
    }
}

/** Arguments: [--approve] [--port N] [--link-file FILE] [text clip ...]. */
fun main(args: Array<String>) {
    val options = args.toMutableList()
    fun option(name: String): String? = options.indexOf(name).takeIf { it >= 0 }?.let { options.removeAt(it); options.removeAt(it) }
    val port = option("--port")?.toInt() ?: 0
    val linkFile = option("--link-file")
    val companion = DesktopCompanion(approveAfterFirstRequest = options.remove("--approve"))
    options.forEach { companion.addClip("text", it) }
    val link = companion.start(port)
    println("Pairing link: $link")
    linkFile?.let { File(it).writeText(link) }
    generateSequence(::readLine).forEach { line ->
        val command = line.substringBefore(" ")
        val rest = line.substringAfter(" ", "")
        when (command) {
            "approve" -> companion.approve()
            "reject" -> companion.reject()
            "text" -> companion.addClip("text", rest)
            "locked" -> companion.addClip("text", rest, isLocked = true)
            "favorite" -> companion.addClip("text", rest, isFavorite = true)
            "image" -> companion.addClip("image", null, "data:image/png;base64," + Base64.getEncoder().encodeToString(File(rest).readBytes()))
            else -> if (line.isNotBlank()) companion.addClip("text", line)
        }
    }
    companion.close()
}
