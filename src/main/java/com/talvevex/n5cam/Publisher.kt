/*
 * Publishes one camera video track to a WHIP server over WebRTC and keeps it connected until
 * stopped. start() and reconnect() go through connect(), which begins a new generation and posts
 * attempt(). attempt() builds a send-only H.264 PeerConnection, creates an offer and polls ICE
 * gathering; postOffer() then sends the full SDP, and handleAnswer() applies the edited answer and
 * begins one-second stats polling. Callbacks from WebRTC, OkHttp and the network monitor are
 * posted to the main looper, and each one carries the generation it was started with. Work from
 * any earlier generation is dropped, so only the latest attempt can change pc, state or stats.
 */
package com.talvevex.n5cam

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.N5H264EncoderFactory
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.Priority
import org.webrtc.RTCStatsReport
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * WHIP publisher with connection statistics observation.
 *
 *  - POST returns 201 Created + Location of the session, which is deleted on close
 *  - Candidates are sent inside the SDP offer; trickle-ICE is not used
 */
class Publisher(ctx: Context, val egl: EglBase, private val settings: AppSettings) {

    /**
     * IDLE is set only by stop(). RECONNECTING is set only after LIVE, so failures before the
     * first connection leave the state at CONNECTING.
     */
    enum class State { IDLE, CONNECTING, LIVE, RECONNECTING }

    var state by mutableStateOf(State.IDLE); private set
    var message by mutableStateOf<String?>(null); private set
    var stats by mutableStateOf(StreamStats()); private set
    /**
     * Set when the peer first reports CONNECTED and cleared only by stop(), so the uptime it
     * measures carries across reconnects.
     */
    var liveSince by mutableStateOf<Long?>(null); private set
    /**
     * Called after stop() when the server answers 401 or 403, so retries have already ended and
     * the message is already set.
     */
    var onAuthError: (() -> Unit)? = null

    /**
     * Every asynchronous callback is posted to this handler, so Publisher state is changed only on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val factory: PeerConnectionFactory
    val source: VideoSource
    val track: VideoTrack
    private val encoderFactory = N5H264EncoderFactory(egl.eglBaseContext)
    /** Encoder name for diagnostics, with the " (software)" postfix for software encoders */
    val encoderName: String? = encoderFactory.encoderName()?.let { if (encoderFactory.isSoftware) "$it (software)" else it }
    /**
     * With a 6 s limit on each phase, a server that does not respond ends in onFailure, which
     * schedules a retry.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS).build()

    /**
     * The PeerConnection of the current attempt, or null between attempts. Stale callbacks compare
     * their own peer against it with !== and return if they differ.
     */
    private var pc: PeerConnection? = null
    /**
     * Absolute URL of the session the server created, built from its Location header. closePeer()
     * sends a DELETE to it.
     */
    private var sessionUrl: String? = null
    /**
     * The user's wish to stream. It stays true through retries and reconnects, and only stop()
     * clears it.
     */
    private var wantLive by mutableStateOf(false)
    /**
     * Raised by each connect() and stop(). A callback whose captured generation no longer matches
     * does nothing.
     */
    private var generation = 0
    /**
     * Pending 2.5 s grace check after a DISCONNECTED event. It is cancelled by CONNECTED and by
     * closePeer().
     */
    private var disconnectTimer: Runnable? = null
    private var statsTimer: Runnable? = null
    /**
     * bytesSent and wall-clock time from the previous stats sample; the send rate is computed from
     * the change. closePeer() resets it, so a new peer's counters are never compared with the old
     * ones.
     */
    private var prevBytes: Pair<Double, Long>? = null
    /**
     * Key of the last default network, in the form "network|kind", or "lost" after onLost. It is
     * null until the first report, so that first report never causes a reconnect.
     */
    private var netKey: String? = null

    val isOn get() = wantLive

    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions()
        )
        // Hardware echo cancellation and noise suppression stay off
        val adm = JavaAudioDeviceModule.builder(ctx)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        adm.release()
        source = factory.createVideoSource(false) // screencast=false
        track = factory.createVideoTrack("video0", source)

        // Monitors the system default network for the lifetime of this object; the callback is
        // never unregistered here.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                val kind = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
                    else -> "other"
                }
                // The key joins the network's identity with its transport. A capability change on
                // the same network with the same transport gives the same key and causes no
                // reconnect, while moving from Wi-Fi to cellular gives a new key.
                main.post { networkChanged("$n|$kind") }
            }
            // onLost only records "lost". The next available network then has a different key, and
            // networkChanged reconnects at that point.
            override fun onLost(n: Network) { main.post { netKey = "lost" } }
        })
    }

    // ── control API (call on main thread) ──────────────────────

    fun start() {
        // Calling start() again while streaming does nothing, so the capture format and state are
        // not reset.
        if (wantLive) return
        val q = settings.quality
        // Scales and limits the captured frames to the chosen quality before the first offer, so
        // the encoder receives that size and frame rate.
        source.adaptOutputFormat(q.width, q.height, q.fps)
        wantLive = true
        message = null
        state = State.CONNECTING
        connect()
    }

    fun stop() {
        // Clearing wantLive and raising the generation cancels all pending attempts, retries,
        // grace timers and HTTP replies, because each one checks current(gen) or generation.
        wantLive = false
        generation++
        closePeer()
        state = State.IDLE
        liveSince = null
        message = null
        stats = StreamStats()
    }

    /** Tear down the connection and connect again; does nothing when not live */
    fun reconnect(why: String? = null) {
        if (!wantLive) return
        // When the link was LIVE this switches to RECONNECTING; during a first attempt the state
        // stays CONNECTING.
        if (state == State.LIVE || state == State.RECONNECTING) state = State.RECONNECTING
        why?.let { message = it }
        connect()
    }

    private fun connect() {
        // The generation is raised before closePeer(), so the old peer's callbacks are already
        // stale when it is torn down. Posting attempt() lets a stop() or another connect() queued
        // in the meantime cancel it.
        val gen = ++generation
        closePeer()
        main.post { attempt(gen) }
    }

    private fun current(gen: Int) = wantLive && gen == generation

    private fun attempt(gen: Int) {
        if (!current(gen)) return
        // stop() clears message, so the explanation is written afterwards. No retry is scheduled
        // because without an H.264 encoder every attempt would fail.
        if (encoderName == null) {
            stop()
            message = "This phone has no H.264 encoder"
            return
        }

        // Uses one public STUN server and gathers candidates only once with no prefetched pool.
        // The candidates found are written into the offer instead of being trickled.
        val config = PeerConnection.RTCConfiguration(
            listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        ).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED // for potential ICE-TCP
            candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL
            iceCandidatePoolSize = 0
        }
        // The observer holds this attempt's generation, so connection-state events from a replaced
        // peer are ignored.
        val peer = factory.createPeerConnection(config, Observer(gen))
        if (peer == null) { scheduleRetry(gen, "Could not create connection"); return }
        pc = peer

        // Example: a setting of 4 Mbps gives 4,000,000 bps. This value caps the encoding, sets
        // setBitrate and provides the x-google hints in the answer.
        val maxBps = settings.bitrateMbps * 1_000_000
        val q = settings.quality
        // The arguments are rid null, active true and no resolution scale-down, giving one active
        // encoding capped at the chosen bitrate and frame rate.
        val initEnc = RtpParameters.Encoding(null, true, null).apply {
            maxBitrateBps = maxBps; maxFramerate = q.fps
            networkPriority = Priority.HIGH  // DSCP
            bitratePriority = 4.0
        }
        // Send-only, with stream id "live". The video track is the only media this peer sends.
        val transceiver = peer.addTransceiver(
            track,
            RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("live"), listOf(initEnc)
            )
        )
        if (transceiver == null) { scheduleRetry(gen, "Could not add video"); return }

        // Codec preferences: H264 + retransmissions/parity; don't touch audio
        val codecs = factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs
        // sortedByDescending on a Boolean puts true first, so H.264 variants with
        // packetization-mode=1 come before mode 0, and the offer prefers them.
        val h264 = codecs.filter { it.name.equals("H264", true) }
            .sortedByDescending { it.parameters["packetization-mode"] == "1" }
        val support = codecs.filter { it.name.lowercase() in setOf("rtx", "red", "ulpfec", "flexfec-03") }
        // If the platform rejects the list, the exception is swallowed and the transceiver keeps
        // its default codec order.
        runCatching {
            transceiver.setCodecPreferences(h264 + support)
        }
        // Enforce the bitrate and frame rate limits on the sender's encodings too
        transceiver.sender.parameters.let { p ->
            p.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
            for (enc in p.encodings) {
                enc.maxBitrateBps = maxBps
                enc.maxFramerate = q.fps
                enc.networkPriority = Priority.HIGH
                enc.bitratePriority = 4.0
            }
            transceiver.sender.setParameters(p)
        }

        peer.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                if (!current(gen) || desc == null) return
                // Setting the local description starts ICE gathering. Polling stops waiting 1.5 s
                // from now, even if gathering is not complete.
                peer.setLocalDescription(SdpAdapter(), desc)
                main.post { waitGathering(gen, peer, System.currentTimeMillis() + 1500, maxBps) }
            }
            override fun onCreateFailure(error: String?) {
                main.post { scheduleRetry(gen, "Offer failed: $error") }
            }
        }, MediaConstraints())
    }

    /**
     * Polls every 20 ms until gathering is COMPLETE or the deadline passes. It then sends whatever
     * candidates the local description holds, because they are not trickled later.
     */
    private fun waitGathering(gen: Int, p: PeerConnection, deadline: Long, maxBps: Int) {
        if (!current(gen) || p !== pc) return
        if (p.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE
            || System.currentTimeMillis() >= deadline) {
            val sdp = p.localDescription?.description
                ?: return scheduleRetry(gen, "No SDP")
            postOffer(gen, p, sdp, maxBps)
        } else {
            main.postDelayed({ waitGathering(gen, p, deadline, maxBps) }, 20)
        }
    }

    private fun postOffer(gen: Int, p: PeerConnection, sdp: String, maxBps: Int) {
        val base = settings.baseUrl
        val req = Request.Builder()
            .url("$base/live/whip")
            .header("Authorization", settings.authHeader)
            .post(sdp.toRequestBody("application/sdp".toMediaType()))
            .build()
        http.newCall(req).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                main.post { scheduleRetry(gen, "Cannot reach server") }
            }
            // The body is read and the response closed on the OkHttp thread. Only plain values are
            // passed to the main thread.
            override fun onResponse(call: okhttp3.Call, response: Response) {
                val code = response.code
                val loc = response.header("Location")
                val body = runCatching { response.body?.string() }.getOrNull().orEmpty()
                response.close()
                main.post { handleAnswer(gen, p, code, loc, body, base, maxBps) }
            }
        })
    }

    private fun handleAnswer(gen: Int, p: PeerConnection, code: Int, loc: String?, body: String, base: String, maxBps: Int) {
        // A reply for an old attempt may still have created a session on the server. When it did
        // (201 with Location), the session is deleted so that it does not remain.
        if (!current(gen) || p !== pc) {
            if (code == 201 && loc != null) deleteSession(resolve(base, loc))
            return
        }
        when (code) {
            // The message is set after stop(), which would otherwise clear it. No retry follows a
            // wrong password.
            401, 403 -> { stop(); message = "Wrong stream password"; onAuthError?.invoke(); return }
            400 -> { scheduleRetry(gen, "Server rejected SDP (400)"); return }
            502, 503, 504 -> { scheduleRetry(gen, "Server is off — turn it on in the console"); return }
            201 -> Unit
            else -> { scheduleRetry(gen, "Server error $code"); return }
        }
        loc?.let { sessionUrl = resolve(base, it) }
        // The answer is edited before use. Example: 4,000,000 bps becomes maxKbps 4000.
        val answerSdp = mungeAnswer(body, maxBps / 1000)
        p.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                main.post {
                    if (!current(gen) || p !== pc) return@post
                    // The minimum is 30 % of the cap, the start rate 80 % and the maximum the full
                    // cap. Example: 4,000,000 gives 1,200,000, 3,200,000 and 4,000,000 bps.
                    p.setBitrate(maxBps * 3 / 10, maxBps * 8 / 10, maxBps)
                    startStats()
                }
            }
            override fun onSetFailure(error: String?) {
                main.post { scheduleRetry(gen, "Bad SDP answer: $error") }
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
    }

    private fun resolve(base: String, loc: String) =
        runCatching { java.net.URI("$base/").resolve(loc).toString() }.getOrDefault(loc)

    /**
     * A stale attempt gives no message and no retry. Otherwise the peer is torn down now and
     * connect() runs after a random 1.5–3 s delay, but only if the generation is still current
     * then.
     */
    private fun scheduleRetry(gen: Int, why: String) {
        if (!current(gen)) return
        message = why
        if (state == State.LIVE) state = State.RECONNECTING
        closePeer()
        val delay = Random.nextLong(1500, 3000)
        main.postDelayed({ if (current(gen)) connect() }, delay)
    }

    private fun closePeer() {
        disconnectTimer?.let { main.removeCallbacks(it) }; disconnectTimer = null
        statsTimer?.let { main.removeCallbacks(it) }; statsTimer = null
        prevBytes = null
        // pc is cleared first so that every stale check fails at once. dispose() runs on a
        // separate thread so the main thread is not blocked while the peer shuts down.
        pc?.let { old -> pc = null; Thread { runCatching { old.dispose() } }.start() }
        sessionUrl?.let { deleteSession(it) }; sessionUrl = null
    }

    /**
     * Fire-and-forget: network failures and the response status are both ignored.
     */
    private fun deleteSession(url: String) {
        http.newCall(Request.Builder().url(url).header("Authorization", settings.authHeader).delete().build())
            .enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {}
                override fun onResponse(call: okhttp3.Call, response: Response) { response.close() }
            })
    }

    private fun networkChanged(key: String) {
        val old = netKey
        netKey = key
        // A reconnect happens only when the key changes from an earlier known value while
        // streaming is wanted.
        if (old != null && old != key && wantLive) reconnect("Network changed, reconnecting…")
    }

    // ── PeerConnection callbacks (WebRTC thread → main) ─────────

    private inner class Observer(val gen: Int) : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
        override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        /**
         * This is the only callback in use. It is posted to main together with the generation of
         * the peer it belongs to.
         */
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
            main.post { peerStateChanged(gen, s) }
        }
    }

    private fun peerStateChanged(gen: Int, s: PeerConnection.PeerConnectionState) {
        if (!current(gen)) return
        when (s) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                disconnectTimer?.let { main.removeCallbacks(it) }; disconnectTimer = null
                state = State.LIVE; message = null
                // An existing timestamp is kept, so uptime is not reset by a reconnect.
                if (liveSince == null) liveSince = System.currentTimeMillis()
            }
            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                message = "Weak connection…"
                // Gives the link 2.5 s to recover. If the peer is still not CONNECTED in the same
                // generation, a full reconnect follows; reconnect() itself returns if streaming
                // was stopped.
                disconnectTimer = Runnable {
                    if (gen == generation && pc?.connectionState() != PeerConnection.PeerConnectionState.CONNECTED)
                        reconnect("Reconnecting…")
                }.also { main.postDelayed(it, 2500) }
            }
            PeerConnection.PeerConnectionState.FAILED -> reconnect("Connection lost, reconnecting…")
            else -> Unit
        }
    }

    // ── statistics ──────────────────────────────────────────────

    private fun startStats() {
        // Any earlier poller is cancelled so that only one runs. The first sample comes 1 s after
        // the answer is applied.
        statsTimer?.let { main.removeCallbacks(it) }
        statsTimer = object : Runnable {
            override fun run() {
                // getStats answers asynchronously, so parsing is posted back to main. The runnable
                // reposts itself until closePeer() removes it.
                pc?.getStats { report -> main.post { parse(report) } }
                main.postDelayed(this, 1000)
            }
        }.also { main.postDelayed(it, 1000) }
    }

    private fun parse(report: RTCStatsReport) {
        // Built fresh on each sample. Values missing from the report keep the defaults of
        // StreamStats instead of earlier values.
        var newStats = StreamStats()
        var nominatedLocalId: String? = null
        for (s in report.statsMap.values) {
            val m = s.members
            when (s.type) {
                "candidate-pair" -> if (m["state"] == "succeeded" && m["nominated"] == true) {
                    (m["currentRoundTripTime"] as? Number)?.let { newStats = newStats.copy(rttMs = (it.toDouble() * 1000).toInt()) }
                    // Recorded so that the transport protocol can be read from the local candidate
                    // after the loop.
                    nominatedLocalId = m["localCandidateId"] as? String
                }
                "remote-inbound-rtp" -> if (m["kind"] == "video") {
                    (m["fractionLost"] as? Number)?.let { newStats = newStats.copy(lossPct = it.toDouble() * 100) }
                }
                "outbound-rtp" -> if (m["kind"] == "video") {
                    val w = (m["frameWidth"] as? Number)?.toDouble()?.toInt() ?: 0
                    val h = (m["frameHeight"] as? Number)?.toDouble()?.toInt() ?: 0
                    val fps = (m["framesPerSecond"] as? Number)?.toDouble() ?: 0.0
                    // Any reason other than bandwidth or cpu, including none, is shown as an empty
                    // string.
                    val qlr = when (m["qualityLimitationReason"]) { "bandwidth" -> "network"; "cpu" -> "CPU"; else -> "" }
                    newStats = newStats.copy(width = w, height = h, fps = fps, limitation = qlr)
                    (m["bytesSent"] as? Number)?.toDouble()?.let { bytes ->
                        val now = System.currentTimeMillis()
                        // Bytes times 8 divided by milliseconds gives kbit/s. Example: 500,000
                        // bytes more over 1000 ms gives 4000 kbps. The first sample has no
                        // baseline and so reports no rate.
                        prevBytes?.let { (b0, t0) ->
                            if (now > t0) newStats = newStats.copy(kbps = ((bytes - b0) * 8 / (now - t0)).toInt())
                        }
                        prevBytes = bytes to now
                    }
                }
            }
        }
        // The local candidate's protocol is shown in upper case, for example "udp" becomes "UDP".
        if (nominatedLocalId != null) report.statsMap[nominatedLocalId]?.members?.get("protocol")?.let {
            newStats = newStats.copy(proto = it.toString().uppercase())
        }
        stats = newStats
    }

    companion object {
        /** Adds a level and x-google bitrate hints to the H.264 fmtp lines of the SDP answer */
        fun mungeAnswer(sdp: String, maxKbps: Int): String {
            // SDP lines end in CRLF, so the text is split and joined on "\r\n" to keep that
            // format.
            val lines = sdp.split("\r\n")
            // Collects the payload types whose rtpmap names H264. Only fmtp lines for those types
            // are changed.
            val h264pts = lines.filter { it.startsWith("a=rtpmap:") && it.uppercase().contains(" H264/") }
                .map { it.removePrefix("a=rtpmap:").substringBefore(' ') }.toSet()
            // fmtp lines that already contain x-google are left unchanged. Example: with maxKbps
            // 4000, "profile-level-id=42e01f" becomes "42e02a", and start 3200, min 1200 and max
            // 4000 are appended.
            return lines.joinToString("\r\n") { line ->
                if (line.startsWith("a=fmtp:") && line.removePrefix("a=fmtp:").substringBefore(' ') in h264pts && !line.contains("x-google")) {
                    // profile stays as it was, level becomes 4.2
                    line.replace(Regex("profile-level-id=([0-9a-fA-F]{4})[0-9a-fA-F]{2}")) {
                        "profile-level-id=${it.groupValues[1]}2a"
                    } + ";x-google-start-bitrate=${maxKbps * 8 / 10};x-google-min-bitrate=${maxKbps * 3 / 10};x-google-max-bitrate=$maxKbps"
                } else line
            }
        }
    }
}

/** An SdpObserver whose methods do nothing; callers override the ones they need. */
open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
