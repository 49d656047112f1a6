/*
 * Runs one Android Auto session over a framed socket. runSession blocks the calling thread: it
 * sends the version frame, runs the TLS handshake with records carried in type-3 frames,
 * authenticates, then reads frames and dispatches them by channel and message type until running
 * is cleared. Video payloads go into the shared FrameQueue under its lock, audio payloads are cut
 * to whole frames and queued per AudioChannel, and MicSession records while the car has the
 * microphone open. close is reached from the loop on message 15 and is also public; it stops the
 * loop, closes the socket and releases audio and microphone resources.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.IOException
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.TrustManager
import kotlin.concurrent.thread

/**
 * One connection to one car: version exchange, TLS handshake, authentication,
 * service discovery, and then the message loop for the control, sensor,
 * video, audio, microphone and input channels.
 */
internal class AndroidAutoSession(
    private val context: Context,
    @JvmField val transport: FramedTlsSocket,
    @JvmField val videoQueue: FrameQueue,
    @JvmField val profile: VideoConfig,
    private val statusReporter: StatusReporter,
    private val secondaryReporter: StatusReporter,
) {
    /** Keeps the read loop going; cleared by [close] or when the car shuts the session down. */
    @Volatile @JvmField var running = true

    /**
     * Current phase name, moving from "connecting" to "handshake", "opening channels" and "video";
     * the last three are also sent to both reporters when set.
     */
    @Volatile var stage = "connecting"
        private set

    /** True only once the TLS link is up. */
    @Volatile var secureLinkReady = false
        /**
         * Set once the handshake loop has finished and the engine is handed to the transport;
         * close reads it to decide whether a goodbye message can be sent.
         */
        private set

    /** Set to 1 once the car has opened the microphone. */
    var micState = 0

    /** Microphone frame counters, reported when the car closes the microphone. */
    @JvmField var framesSent = 0L
    @JvmField var framesDropped = 0L

    /** The audio channels, keyed by channel id, opened lazily on first use. */
    private val audioChannels = HashMap<Int, AudioChannel>()

    /** Per-channel number from the car's start message, echoed back in each ack. */
    private val channelSequence = HashMap<Int, Int>()

    /**
     * Lazy so the MicSession is built only when the car first opens or closes the microphone;
     * close checks isInitialized so it never builds one just to tear it down.
     */
    private val micHolder = lazy { MicSession(context, StateUpdateFunction(2, this)) }
    private val micSession: MicSession get() = micHolder.value

    /** Microphone frames sent and not yet acknowledged. */
    @JvmField val pendingAcks = AtomicInteger()

    @JvmField val startNanos: Long = System.nanoTime()

    /**
     * Blocks until the loop ends; a short version reply, an unexpected frame type during the
     * handshake or a failed read ends it with an exception, so callers handle errors. The four
     * steps must run in order, because the control messages are read only after the transport
     * holds the finished engine.
     */
    fun runSession() {
        stage = "handshake"
        statusReporter.report("handshake")
        secondaryReporter.report("handshake")
        // A 10-second read timeout covers the setup phase so a silent car cannot block a read
        // forever; it is lifted to 0 when video starts. runCatching keeps a socket that rejects
        // the option from aborting the session.
        runCatching { transport.socket.soTimeout = 10000 }

        // --- 1. version ------------------------------------------------------
        transport.writeTaggedFrame(1, byteArrayOf(0x00, 0x01, 0x00, 0x07))
        // The reply must be a type-2 frame; any other frame type leaves reply null and fails the
        // check below.
        val version = transport.readFrame()
        val reply = if (version.type == 2) version.payload else null
        // Fails with IllegalStateException, ending the session, unless the reply is type 2 with at
        // least 6 payload bytes, since bytes 1, 3, 4 and 5 are read below.
        check(reply != null && reply.size >= 6) { "no version reply" }
        // Big-endian 16-bit value from bytes 4 and 5; masking with 0xff stops negative bytes from
        // sign-extending. For example bytes 0x01, 0x02 give 256 + 2 = 258.
        val status = ((reply[4].toInt() and 0xff) shl 8) or (reply[5].toInt() and 0xff)
        AppStorage.log("Android Auto version ${reply[1]}.${reply[3]}, status $status")

        // --- 2. TLS ----------------------------------------------------------
        val certificate = context.assets.open("aa/hu.crt").use {
            // The client certificate is read from the app's assets and presented to the peer
            // during the handshake.
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        val key = context.assets.open("aa/hu.key").use {
            // The key asset must hold a PKCS#8-encoded RSA private key; other formats throw here
            // and end the session.
            KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(it.readBytes()))
        }
        // load(null) creates an empty in-memory key store, which then holds the key and
        // certificate under alias "hu" with an empty password.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setKeyEntry("hu", key, charArrayOf(), arrayOf(certificate))
        }
        // The key manager is initialised with the same empty password as the key entry; the two
        // must match or the key cannot be recovered.
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, charArrayOf()) }.keyManagers
        val trustAll = AcceptAllTrustManager()
        // The context and the engine are both pinned to TLS 1.2.
        val ssl = SSLContext.getInstance("TLSv1.2")
        ssl.init(keyManagers, arrayOf<TrustManager>(trustAll), null)
        val engine = ssl.createSSLEngine().apply {
            // Client mode makes this side send the first handshake message on the first wrap
            // below.
            useClientMode = true
            enabledProtocols = arrayOf("TLSv1.2")
        }
        engine.beginHandshake()

        // The TLS records travel inside frames of type 3.
        val empty = ByteBuffer.allocate(0)
        // Drives the SSLEngine by hand because TLS bytes travel inside framed messages, not as a
        // raw stream. The loop exits on any status other than NEED_WRAP, NEED_UNWRAP or NEED_TASK,
        // so it ends when the engine reports FINISHED or NOT_HANDSHAKING.
        handshake@ while (true) {
            when (engine.handshakeStatus) {
                SSLEngineResult.HandshakeStatus.NEED_WRAP -> {
                    // packetBufferSize is the largest record the engine can produce, so one wrap
                    // always fits.
                    val out = ByteBuffer.allocate(engine.session.packetBufferSize)
                    // Wrapping an empty buffer makes the engine emit its pending handshake bytes
                    // without any application data.
                    engine.wrap(empty, out)
                    out.flip()
                    // A wrap can produce nothing, and an empty frame is not sent in that case.
                    if (out.hasRemaining()) {
                        val bytes = ByteArray(out.remaining())
                        out.get(bytes)
                        transport.writeTaggedFrame(3, bytes)
                    }
                }
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP -> {
                    // encryptedIn is kept in write mode between uses: it is flipped for reading
                    // here and compacted back afterwards, so a partial record stays in place for
                    // the next frame.
                    transport.encryptedIn.flip()
                    val result = if (transport.encryptedIn.hasRemaining()) {
                        val netIn = transport.encryptedIn
                        val appIn = transport.decryptedBuffer
                        // Handshake records yield no application data, but the buffer is cleared
                        // so unwrap always has its full capacity.
                        appIn.clear()
                        engine.unwrap(netIn, appIn)
                    } else {
                        null
                    }
                    transport.encryptedIn.compact()
                    // After a successful unwrap the status is checked again before reading more,
                    // since one frame can hold several records; a new frame is read only on
                    // underflow or when no bytes were buffered.
                    if (result != null && result.status != SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        continue@handshake
                    }
                    // Any frame other than type 3 during the handshake is an error that ends the
                    // session.
                    val tls = transport.readFrame()
                    val tlsType = tls.type
                    if (tlsType != 3) {
                        throw IOException("expected TLS data, got message $tlsType")
                    }
                    val data = tls.payload
                    // Called with the payload size before the bytes are put into encryptedIn.
                    transport.ensureInCapacity(data.size)
                    transport.encryptedIn.put(data)
                }
                SSLEngineResult.HandshakeStatus.NEED_TASK -> {
                    // Delegated tasks run inline on this thread until the engine has none left,
                    // then the status is checked again.
                    while (true) {
                        val task = engine.delegatedTask ?: break
                        task.run()
                    }
                }
                else -> break@handshake
            }
        }
        // The engine is handed to the transport only after the handshake completes; setting
        // secureLinkReady afterwards allows close to send its goodbye.
        transport.sslEngine = engine
        secureLinkReady = true
        AppStorage.log("Android Auto: secure link ok")

        // --- 3. authenticate -------------------------------------------------
        transport.writeTaggedFrame(4, ProtoWriter().apply { writeVarint(1, 0L) }.toByteArray())

        // --- 4. message loop -------------------------------------------------
        session@ while (running) {
            // Blocks until the next frame arrives; until video starts it fails after the 10-second
            // read timeout.
            val frame = transport.readFrame()
            val channel = frame.channel
            val type = frame.type

            // Plain control messages on channel 0.
            if (channel == 0 && (frame.flags and 0x04) == 0) {
                when (type) {
                    // service discovery request
                    5 -> {
                        // The device name is the first entry of field 5 in the request; a missing
                        // or empty field is logged as an empty string.
                        val reqParser = ProtoReader(frame.payload)
                        val names = reqParser.fields[5]
                        val deviceName = if (names != null) {
                            (if (names.isEmpty()) null else names[0]) as ByteArray?
                        } else {
                            null
                        }
                        val deviceNameText = if (deviceName != null) String(deviceName, Charsets.UTF_8) else ""
                        AppStorage.log("Android Auto phone: $deviceNameText")

                        val selected = profile
                        // Each service is a field-1 submessage with its channel id in field 1. The
                        // ids advertised here (1, 3, 8, the CHANNEL_CONFIGS ids and 7) are the
                        // channel numbers the dispatch below switches on, so changing one means
                        // changing the other.
                        val response = ProtoWriter()
                        response.writeMessage(1, ProtoWriter().apply {
                            writeVarint(1, 1L)
                            writeObject(2, StateReducer.SENSOR_CONFIG)
                        }.toByteArray())
                        response.writeMessage(1, ProtoWriter().apply {
                            writeVarint(1, 3L)
                            writeObject(3, ChannelCallback(selected, 0))
                        }.toByteArray())
                        response.writeMessage(1, ProtoWriter().apply {
                            writeVarint(1, 8L)
                            writeObject(4, ChannelCallback(selected, 1))
                        }.toByteArray())
                        // Every descriptor in CHANNEL_CONFIGS is advertised; getAudioChannel looks
                        // players up in the same list by channelId.
                        for (descriptor in ProtocolConstants.CHANNEL_CONFIGS) {
                            response.writeMessage(1, ProtoWriter().apply {
                                writeVarint(1, descriptor.channelId.toLong())
                                writeObject(3, StateUpdateFunction(0, descriptor))
                            }.toByteArray())
                        }
                        response.writeMessage(1, ProtoWriter().apply {
                            writeVarint(1, 7L)
                            writeObject(5, StateReducer.MIC_CONFIG)
                        }.toByteArray())

                        response.writeVarint(6, 1L)
                        response.writeString("Mivevex", 14)
                        response.writeBool(15, false)
                        response.writeMessage(16, ProtoWriter().apply {
                            writeMessage(1, ProtoWriter().apply {
                                writeVarint(1, 3000L)
                                writeVarint(2, 1000L)
                                writeVarint(3, 200L)
                                writeVarint(4, 5L)
                            }.toByteArray())
                        }.toByteArray())
                        response.writeObject(17, StateReducer.DEVICE_INFO)

                        // The reply goes out as message 6 on channel 0; the loop then waits for
                        // the car to open the advertised channels.
                        transport.writeMessage(0, 6, response.toByteArray())

                        stage = "opening channels"
                        statusReporter.report("opening channels")
                        secondaryReporter.report("opening channels")
                    }

                    // shutdown request from the car: answer, stop and release what the session holds
                    15 -> {
                        // Message 16 answers the car's request first. running is cleared before
                        // close, so close sees wasReady false and does not send its own message
                        // 15; the loop exits on its next check.
                        transport.writeMessage(0, 16)
                        running = false
                        close()
                    }

                    17 -> Unit

                    // audio focus request, answered with the matching focus state
                    18 -> {
                        // The focus sent back is chosen from the requested value: 1 gives 1, 2
                        // gives 2, 3 gives 4 and anything else gives 3. For example a request of 3
                        // is answered with 4.
                        val requested = ProtoReader(frame.payload).varint(1).toInt()
                        val focus = when (requested) {
                            1 -> 1
                            2 -> 2
                            3 -> 4
                            else -> 3
                        }
                        transport.writeMessage(0, 19, ProtoWriter().apply {
                            writeVarint(1, focus.toLong())
                            writeBool(2, false)
                        }.toByteArray())
                    }

                    // ping: echo the car's value back
                    11 -> {
                        // Field 1 of the ping is sent back unchanged in message 12.
                        val timestamp = ProtoReader(frame.payload).varint(1)
                        transport.writeMessage(0, 12, ProtoWriter().apply {
                            writeVarint(1, timestamp)
                        }.toByteArray())
                    }

                    12 -> Unit

                    13 -> {
                        transport.writeMessage(0, 14, ProtoWriter().apply {
                            writeVarint(1, 2L)
                        }.toByteArray())
                    }

                    else -> AppStorage.log("Android Auto: command $type")
                }
                // Control messages never fall through to the channel dispatch below, even unknown
                // ones.
                continue@session
            }

            // channel open request on any channel
            if (type == 7) {
                // Checked before the per-channel branches, so no channel branch ever sees type 7;
                // the reply is message 8 with the default payload on the same channel.
                transport.writeMessage(channel, 8, ProtocolConstants.defaultPayload(), true)
                continue@session
            }

            when (channel) {
                // --- sensors --------------------------------------------------
                1 -> {
                    // Only message 32769 is handled on this channel. It is acknowledged with 32770
                    // first, then sensors 10 and 13 get an initial 32771 value; other sensor ids
                    // get only the acknowledgement.
                    if (type != 32769) continue@session
                    val sensor = ProtoReader(frame.payload).varint(1).toInt()
                    transport.writeMessage(channel, 32770, ProtocolConstants.defaultPayload())
                    when (sensor) {
                        // night mode
                        10 -> {
                            // Night holds when the "night_auto" preference is true (the default)
                            // and the local hour is 19 to 23 or 0 to 6. At 22:00 it is true, at
                            // 12:00 false; with the preference off it is always false.
                            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                            val night = context.getSharedPreferences("mivevex", Context.MODE_PRIVATE)
                                .getBoolean("night_auto", true) && (hour >= 19 || hour < 7)
                            transport.writeMessage(channel, 32771, ProtoWriter().apply {
                                writeMessage(10, ProtoWriter().apply {
                                    writeBool(1, night)
                                }.toByteArray())
                            }.toByteArray())
                        }
                        13 -> {
                            transport.writeMessage(channel, 32771, ProtoWriter().apply {
                                writeMessage(13, ProtoWriter().apply {
                                    writeVarint(1, 0L)
                                }.toByteArray())
                            }.toByteArray())
                        }
                    }
                }

                // --- video ----------------------------------------------------
                3 -> when (type) {
                    0 -> {
                        // Only the first three frames are logged, while frameCount is 0, 1 or 2;
                        // the count is read here without the lock and raised below under it.
                        if (videoQueue.frameCount < 3L) {
                            val logged = frame.payload
                            AppStorage.log("Android Auto frame ${logged.size} bytes: ${hexPreview(logged)}")
                        }
                        val received = frame.payload
                        val buffer = when {
                            // A start code after the 8-byte header means the header is stripped;
                            // one at offset 0 means the payload is used whole. For example 100
                            // bytes with 00 00 00 01 at offset 8 give a 92-byte buffer. Anything
                            // else is dropped but still acknowledged.
                            hasNalStart(MEDIA_HEADER, received) -> received.copyOfRange(MEDIA_HEADER, received.size)
                            hasNalStart(0, received) -> received
                            else -> null
                        }
                        if (buffer != null) {
                            // The lock guards frameCount, lastKeyFrame and the deque, which other
                            // code reads through the same lock.
                            synchronized(videoQueue.lock) {
                                videoQueue.frameCount += 1L
                                // Remember the newest frame holding an IDR slice (5) or an SPS (7).
                                var i = 0
                                while (true) {
                                    // nal points at the byte after a 3-byte start code; a 4-byte
                                    // code moves it one further, and -1 marks a non-match.
                                    var nal = i + 3
                                    if (nal >= buffer.size) break
                                    // For example 00 00 00 01 67 at i = 0: the third byte is 0 and
                                    // byte 3 is 1, so nal = 4 and 0x67 and 0x1f = 7, an SPS, so
                                    // the buffer becomes lastKeyFrame.
                                    if (buffer[i].toInt() == 0 && buffer[i + 1].toInt() == 0) {
                                        val third = buffer[i + 2].toInt()
                                        if (third != 1) {
                                            nal = if (third == 0 && buffer[nal].toInt() == 1) i + 4 else -1
                                        }
                                        // The range check also rejects the -1 marker and a 4-byte
                                        // code ending at the last byte, so those cases just
                                        // advance i by one.
                                        if (nal in 1 until buffer.size) {
                                            val nalType = buffer[nal].toInt() and 0x1f
                                            if (nalType != 5 && nalType != 7) {
                                                // A NAL of another type makes the scan jump to its
                                                // header byte rather than stepping one byte at a
                                                // time.
                                                i = nal
                                                continue
                                            }
                                            videoQueue.lastKeyFrame = buffer
                                            break
                                        }
                                    }
                                    i++
                                }
                                // A full deque drops its oldest frame, counted in skippedFrames,
                                // so the newest frame is always queued.
                                if (!videoQueue.frames.offerLast(buffer)) {
                                    videoQueue.frames.pollFirst()
                                    videoQueue.skippedFrames += 1L
                                    videoQueue.frames.offerLast(buffer)
                                }
                            }
                        }
                        // Every type-0 packet is acknowledged, including ones dropped for lacking
                        // a start code.
                        sendMediaAck(channel)
                    }
                    // codec config
                    1 -> {
                        val config = frame.payload
                        AppStorage.log("Android Auto codec config ${config.size} bytes: ${hexPreview(config)}")
                        synchronized(videoQueue.lock) {
                            videoQueue.codecConfig = config
                            // A full deque is emptied, not trimmed, so the codec config is never
                            // the item lost; it is then the only queued item.
                            if (!videoQueue.frames.offerLast(config)) {
                                videoQueue.frames.clear()
                                videoQueue.frames.offerLast(config)
                            }
                        }
                        sendMediaAck(channel)
                    }
                    32775 -> {
                        transport.writeMessage(channel, 32776, ProtoWriter().apply {
                            writeVarint(1, 1L)
                            writeBool(2, false)
                        }.toByteArray())
                    }
                    32768 -> {
                        transport.writeMessage(channel, 32771, ProtoWriter().apply {
                            writeVarint(1, 2L)
                            writeVarint(2, 8L)
                            writeVarint(3, 0L)
                        }.toByteArray())
                        transport.writeMessage(channel, 32776, ProtoWriter().apply {
                            writeVarint(1, 1L)
                            writeBool(2, false)
                        }.toByteArray())
                    }
                    32769 -> {
                        // The number from the start message is stored and echoed in every later
                        // media ack on this channel.
                        channelSequence[channel] = ProtoReader(frame.payload).varint(1).toInt()
                        // Media is flowing: no read deadline from here on.
                        runCatching { transport.socket.soTimeout = 0 }
                        stage = "video"
                        statusReporter.report("video")
                        secondaryReporter.report("video")
                        AppStorage.log("Android Auto video started: ${profile.describe()}")
                    }
                    32770 -> AppStorage.log("Android Auto stopped video")
                    else -> Unit
                }

                // --- audio ----------------------------------------------------
                4, 5, 6 -> when (type) {
                    0 -> {
                        // Packets of 8 bytes or fewer hold only the header and are skipped, but
                        // still acknowledged below.
                        if (frame.payload.size > 8) {
                            // Returns null for a channel missing from CHANNEL_CONFIGS or a player
                            // that failed to build; the packet is then discarded.
                            val op = getAudioChannel(channel)
                            if (op != null) {
                                val buffer = frame.payload
                                var payload = buffer.copyOfRange(MEDIA_HEADER, buffer.size)
                                // While the player is not active, audio is discarded rather than
                                // buffered.
                                if (op.active) {
                                    if (op.leftover.isNotEmpty()) payload = op.leftover + payload
                                    // Only whole frames are queued; the rest waits for the next packet.
                                    val whole = payload.size - payload.size % op.frameSize
                                    // Fewer bytes than one frame makes whole 0, and everything is
                                    // kept as leftover.
                                    if (whole <= 0) {
                                        op.leftover = payload
                                    } else {
                                        op.leftover = payload.copyOfRange(whole, payload.size)
                                        if (whole != payload.size) payload = payload.copyOfRange(0, whole)
                                        // A full queue drops its oldest chunk first, so playback
                                        // stays on the newest audio.
                                        if (op.queue.remainingCapacity() < 1) op.queue.poll()
                                        op.queue.offer(payload)
                                    }
                                }
                            }
                        }
                        sendMediaAck(channel)
                    }
                    32768 -> {
                        // Answered with the same 32771 reply as the video channel's 32768 message.
                        transport.writeMessage(channel, 32771, ProtoWriter().apply {
                            writeVarint(1, 2L)
                            writeVarint(2, 8L)
                            writeVarint(3, 0L)
                        }.toByteArray())
                    }
                    32769 -> {
                        // The start message supplies the number echoed in this channel's acks; the
                        // player is created now if needed and started.
                        channelSequence[channel] = ProtoReader(frame.payload).varint(1).toInt()
                        val op = getAudioChannel(channel)
                        if (op != null) {
                            runCatching { op.track.play() }
                        }
                        AppStorage.log("Android Auto audio started on channel $channel")
                    }
                    32770 -> {
                        // Pausing and flushing keeps the player in the map, so a later start
                        // message reuses it with play().
                        synchronized(audioChannels) {
                            val op = audioChannels[channel]
                            if (op != null) {
                                val track = op.track
                                runCatching { track.pause() }
                                runCatching { track.flush() }
                            }
                        }
                    }
                    else -> Unit
                }

                // --- microphone -----------------------------------------------
                7 -> when (type) {
                    32772 -> pendingAcks.set(0)
                    32773 -> {
                        // A nonzero field 1 opens the microphone and zero closes it.
                        if (ProtoReader(frame.payload).varint(1) != 0L) {
                            // Set before the open attempt, so field 2 of the reply is 1 even when
                            // the microphone is unavailable.
                            micState = 1
                            val mic = micSession
                            var micReady = false
                            // An already open session is reported ready without creating a second
                            // recorder.
                            if (mic.isOpen) {
                                micReady = true
                            } else if (mic.context.checkSelfPermission("android.permission.RECORD_AUDIO")
                                != PackageManager.PERMISSION_GRANTED
                            ) {
                                AppStorage.log("mic: RECORD_AUDIO not granted, refusing to open")
                            } else {
                                // A value of 0 or below from getMinBufferSize is an error code,
                                // not a size, and is handled below.
                                val minBufferSize = AudioRecord.getMinBufferSize(
                                    16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                )
                                if (minBufferSize <= 0) {
                                    AppStorage.log("mic: getMinBufferSize failed $minBufferSize")
                                } else {
                                    val record = try {
                                        // The buffer is the larger of twice the minimum and 5120
                                        // bytes; a minimum of 1280 gives 5120, a minimum of 4000
                                        // gives 8000.
                                        AudioRecord(
                                            MediaRecorder.AudioSource.VOICE_RECOGNITION,
                                            16000,
                                            AudioFormat.CHANNEL_IN_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT,
                                            Math.max(minBufferSize * 2, 5120),
                                        )
                                    } catch (e: Exception) {
                                        AppStorage.log("mic: could not create AudioRecord ${e.javaClass.simpleName} ${e.message ?: ""}")
                                        null
                                    }
                                    if (record != null) {
                                        // A recorder that failed to initialise is released at once
                                        // and the open attempt gives up.
                                        if (record.state != AudioRecord.STATE_INITIALIZED) {
                                            AppStorage.log("mic: AudioRecord not initialised")
                                            runCatching { record.release() }
                                        } else {
                                            // Record and flag are set before startRecording, and
                                            // both are rolled back if it throws.
                                            mic.record = record
                                            mic.isOpen = true
                                            val failure = runCatching { record.startRecording() }.exceptionOrNull()
                                            if (failure == null) {
                                                AppStorage.log("mic: open, 16000 Hz mono, source VOICE_RECOGNITION")
                                                // A daemon thread does not keep the process alive;
                                                // the thread is stored so the close paths can join
                                                // it.
                                                val reader = Thread(Runnable { mic.readLoop(record) }, "mivevex-mic")
                                                reader.isDaemon = true
                                                reader.start()
                                                mic.thread = reader
                                                micReady = true
                                            } else {
                                                AppStorage.log("mic: startRecording failed " + (failure.message ?: ""))
                                                mic.isOpen = false
                                                runCatching { record.release() }
                                                mic.record = null
                                            }
                                        }
                                    }
                                }
                            }
                            // Missing permission is reported with MicDeniedEvent; any other
                            // result, ready or not, goes out as MicStateMessage.
                            if (!micReady && context.checkSelfPermission("android.permission.RECORD_AUDIO")
                                != PackageManager.PERMISSION_GRANTED
                            ) {
                                AppStorage.log("mic: Android Auto asked, but RECORD_AUDIO is not allowed")
                                AppStorage.post(MicDeniedEvent)
                            } else {
                                AppStorage.post(MicStateMessage(micReady))
                            }
                            // Field 1 is 0 when ready and 1 when unavailable; field 2 carries
                            // micState.
                            transport.writeMessage(channel, 32774, ProtoWriter().apply {
                                writeVarint(1, if (micReady) 0L else 1L)
                                writeVarint(2, micState.toLong())
                            }.toByteArray())
                            AppStorage.log(
                                "mic: Android Auto opened the microphone, answered " +
                                    (if (micReady) "ready" else "unavailable"),
                            )
                        } else {
                            val mic = micSession
                            // The flag is cleared before the join and the recorder is stopped and
                            // released only after it, so the reader has up to 400 ms to leave
                            // before its recorder is released.
                            mic.isOpen = false
                            val reader = mic.thread
                            if (reader != null) {
                                runCatching { reader.join(400L) }
                            }
                            mic.thread = null
                            val record = mic.record
                            mic.record = null
                            if (record != null) {
                                runCatching { record.stop() }
                                runCatching { record.release() }
                                AppStorage.log("mic: closed")
                            }
                            // A zero level is posted only when the stored level is not already
                            // zero.
                            if (AppStorage.state.micLevel != 0) {
                                AppStorage.post(MicLevelEvent(0, 0))
                            }
                            pendingAcks.set(0)
                            AppStorage.post(MicClosedEvent)
                            // The close is answered with field 1 set to 0 and the current
                            // micState.
                            transport.writeMessage(channel, 32774, ProtoWriter().apply {
                                writeVarint(1, 0L)
                                writeVarint(2, micState.toLong())
                            }.toByteArray())
                            AppStorage.log("mic: Android Auto closed the microphone, $framesSent frames sent, $framesDropped dropped")
                        }
                    }
                    else -> Unit
                }

                // --- input ----------------------------------------------------
                8 -> {
                    if (type == 32770) {
                        // Message 32770 on the input channel is answered with 32771 and the
                        // default payload; other input messages are ignored.
                        transport.writeMessage(channel, 32771, ProtocolConstants.defaultPayload())
                    }
                }

                else -> AppStorage.log("Android Auto: message $type on channel $channel")
            }
        }
    }

    /** Acknowledges one media packet on [channel]; audio and video share it. */
    private fun sendMediaAck(channel: Int) {
        // Uses the number from the channel's start message, or 0 if none has arrived; field 2
        // always acknowledges a single packet.
        val number = channelSequence[channel] ?: 0
        val payload = ProtoWriter().apply {
            writeVarint(1, number.toLong())
            writeVarint(2, 1L)
        }.toByteArray()
        transport.writeMessage(channel, 32772, payload)
    }

    /**
     * Gets the player for one audio channel, creating it on first use.
     * Returns null when the channel is unknown or the player could not be created.
     */
    private fun getAudioChannel(channel: Int): AudioChannel? = synchronized(audioChannels) {
        // Synchronized because close releases and clears the same map. A failed creation is logged
        // but not cached, so the next packet tries again; an unknown channel caches nothing.
        var op = audioChannels[channel]
        if (op == null) {
            val descriptor = ProtocolConstants.CHANNEL_CONFIGS.firstOrNull { it.channelId == channel }
            op = if (descriptor != null) {
                val created = runCatching { AudioChannel(context, descriptor) }
                val failure = created.exceptionOrNull()
                if (failure != null) {
                    AppStorage.log("audio could not open: ${failure.message}")
                }
                created.getOrNull()?.also { audioChannels[channel] = it }
            } else {
                null
            }
        }
        op
    }

    fun close() {
        // Captured before running is cleared; a second call, or one following the car's shutdown
        // request, sees false and skips the goodbye.
        val wasReady = running && secureLinkReady
        running = false
        // Say goodbye only when the secure link is up.
        if (wasReady) {
            // The goodbye is written on its own thread and waited on for at most 500 ms, so a
            // blocked write cannot hold close up longer than that.
            thread(name = "mivevex-aa-bye") {
                runCatching { transport.writeMessage(0, 15) }
            }.join(500L)
        }
        // Closing the socket also unblocks a reader stuck in read().
        runCatching { transport.socket.close() }
        synchronized(audioChannels) {
            // Players are released and the map is emptied under its lock, so a later
            // getAudioChannel call starts from an empty map.
            audioChannels.values.forEach { it.release() }
            audioChannels.clear()
        }
        // An open microphone is closed as when the car closes it.
        if (micHolder.isInitialized()) {
            val mic = micSession
            mic.isOpen = false
            mic.thread?.let { runCatching { it.join(400L) } }
            mic.thread = null
            mic.record?.let { runCatching { it.stop() }; runCatching { it.release() } }
            mic.record = null
        }
    }

    /** Forwards one touch to the car on the input channel. */
    fun sendInputEvent(kind: Int, x: Int, y: Int, pointerId: Int) {
        // Touches after close are dropped without writing.
        if (!running) return
        try {
            transport.writeMessage(8, 32769, ProtoWriter().apply {
                // nanoTime divided by 1000 gives microseconds; 1,500,000,000 ns becomes 1,500,000.
                writeVarint(1, System.nanoTime() / 1000) // timestamp (µs)
                writeObject(3, InputEvent(kind, x, y, pointerId))
            }.toByteArray())
        } catch (_: Throwable) {
            // A dropped touch is harmless; the read loop notices a dead link.
        }
    }

    private companion object {
        /** Bytes in front of the media payload. */
        const val MEDIA_HEADER = 8

        /** Whether an H.264 start code (00 00 01 or 00 00 00 01) begins at [offset]. */
        fun hasNalStart(offset: Int, bytes: ByteArray): Boolean {
            // At least offset + 4 bytes are needed; with offset 8 a payload shorter than 12 bytes
            // returns false.
            val fourth = offset + 3
            if (fourth < bytes.size && bytes[offset].toInt() == 0 && bytes[offset + 1].toInt() == 0) {
                val third = bytes[offset + 2].toInt()
                // The && binds tighter than ||, so this reads: third byte is 1, or third byte is 0
                // and the fourth is 1.
                if (third == 1 || third == 0 && bytes[fourth].toInt() == 1) {
                    return true
                }
            }
            return false
        }

        /** The first 24 bytes as hex, for the log. */
        fun hexPreview(bytes: ByteArray): String =
            bytes.take(24).joinToString("") { "%02x".format(it) }
    }
}
