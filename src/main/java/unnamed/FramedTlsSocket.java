/*
 * Reads and writes a framed protocol over a socket, where each frame has a channel byte, a flags
 * byte and a big-endian 16-bit length. readFrame loops over incoming frames. It decrypts flag-8
 * payloads through sslEngine and joins split messages per channel in partialMessages. It returns
 * an AaMessage whose id is the first two payload bytes. Every write ends in writeRawFrame, and the
 * public writers hold writeLock so frames from different threads do not interleave. sslEngine must
 * be set before an encrypted frame arrives or writeMessage is called, or an IOException is thrown.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import kotlin.collections.ArraysKt;

/**
 * A socket carrying the framed protocol: [channel u8][flags u8][len u16][payload].
 * Flag 1 marks the first frame of a message, flag 2 the last one and flag 8 a TLS-encrypted payload.
 */
public final class FramedTlsSocket {
    public final Socket socket;
    public final DataInputStream input;
    public final OutputStream output;
    public final Object writeLock = new Object();

    public SSLEngine sslEngine;
    /**
     * Holds ciphertext across frames in write mode, so a TLS record split over two frames is
     * finished when the next frame arrives.
     */
    public ByteBuffer encryptedIn = ByteBuffer.allocate(131072);
    public ByteBuffer decryptedBuffer = ByteBuffer.allocate(131072);

    /**
     * Maps a channel number to the bytes gathered so far for a message that has started but not
     * yet ended.
     */
    public final HashMap partialMessages = new HashMap();

    public FramedTlsSocket(Socket socket) throws IOException {
        this.socket = socket;
        InputStream inputStream = socket.getInputStream();
        // An existing BufferedInputStream is reused; any other stream is wrapped with a 64 KiB
        // buffer.
        this.input = new DataInputStream(inputStream instanceof BufferedInputStream ? (BufferedInputStream) inputStream : new BufferedInputStream(inputStream, 65536));
        this.output = socket.getOutputStream();
    }

    public void ensureInCapacity(int needed) {
        if (this.encryptedIn.remaining() >= needed) return;
        // Example: position 130000 with 1072 bytes free and needed 5000 gives a new buffer of
        // 139096 bytes. After the copy its position is back at 130000, ready for the next put.
        ByteBuffer bigger = ByteBuffer.allocate(this.encryptedIn.position() + needed + 4096);
        ((Buffer) this.encryptedIn).flip();
        bigger.put(this.encryptedIn);
        this.encryptedIn = bigger;
    }

    public AaMessage readFrame() throws IOException {
        byte[] payload; int flags; int channel;
        while (true) {
            DataInputStream inputStream = this.input;
            channel = inputStream.readUnsignedByte();
            flags = inputStream.readUnsignedByte();
            int length = inputStream.readUnsignedShort();
            // the first frame of a split message carries an extra 32-bit field
            if ((flags & 1) != 0 && (flags & 2) == 0) {
                // This field's value is read only to skip it and is never used.
                inputStream.readInt();
            }
            payload = new byte[length];
            inputStream.readFully(payload);
            if ((flags & 8) != 0) {
                SSLEngine engine = this.sslEngine;
                if (engine == null) {
                    throw new IOException("encrypted frame before TLS");
                }
                ensureInCapacity(payload.length);
                this.encryptedIn.put(payload);
                ((Buffer) this.encryptedIn).flip();
                ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
                while (this.encryptedIn.hasRemaining()) {
                    ((Buffer) this.decryptedBuffer).clear();
                    SSLEngineResult result = engine.unwrap(this.encryptedIn, this.decryptedBuffer);
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        // An incomplete record stays in encryptedIn and is finished by a later
                        // frame.
                        break;
                    } else if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        this.decryptedBuffer = ByteBuffer.allocate(this.decryptedBuffer.capacity() * 2);
                    } else {
                        if (result.getStatus() != SSLEngineResult.Status.OK) {
                            throw new IOException("decrypt failed: " + result.getStatus());
                        }
                        ((Buffer) this.decryptedBuffer).flip();
                        decrypted.write(this.decryptedBuffer.array(), 0, this.decryptedBuffer.limit());
                        // Without this stop, a result that neither consumes nor produces bytes
                        // would loop forever while input remains.
                        if (result.bytesConsumed() == 0 && result.bytesProduced() == 0) {
                            break;
                        }
                    }
                }
                // Moves any unconsumed bytes to the front and returns the buffer to write mode for
                // the next put.
                this.encryptedIn.compact();
                payload = decrypted.toByteArray();
            }
            boolean first = (flags & 1) != 0;
            boolean last = (flags & 2) != 0;
            // A frame with both flags 1 and 2 set is a whole message and skips reassembly.
            if (!first || !last) {
                if (first) {
                    ByteArrayOutputStream pending = new ByteArrayOutputStream();
                    pending.write(payload);
                    // A new first frame replaces any unfinished message already stored for the
                    // channel.
                    this.partialMessages.put(channel, pending);
                    continue;
                } else {
                    ByteArrayOutputStream pending = (ByteArrayOutputStream) this.partialMessages.get(channel);
                    if (pending == null) {
                        // A continuation frame with no stored start is dropped, and reading moves
                        // on to the next frame.
                        continue;
                    }
                    pending.write(payload);
                    if (!last) {
                        continue;
                    }
                    this.partialMessages.remove(Integer.valueOf(channel));
                    payload = pending.toByteArray();
                }
            }
            // Payloads shorter than two bytes are discarded and the loop reads on. The returned
            // flags are those of the last frame only. Example: payload 01 02 AA gives id 258 and
            // body AA.
            if (payload.length >= 2) {
                return new AaMessage(channel, flags, ((payload[0] & 255) << 8) | (payload[1] & 255), Arrays.copyOfRange(payload, 2, payload.length));
            }
        }
    }

    /** Encrypts the message id and body and writes the result as frames on the given channel. */
    public void writeMessage(int channel, int messageId, byte[] body, boolean urgent) throws IOException {
        synchronized (this.writeLock) {
            SSLEngine engine = this.sslEngine;
            if (engine == null) {
                throw new IOException("not encrypted yet");
            }
            // The id is sent big-endian ahead of the body, matching how readFrame splits them.
            ByteBuffer plain = ByteBuffer.wrap(ArraysKt.plus(new byte[]{(byte) (messageId >> 8), (byte) messageId}, body));
            // first, last and encrypted; 4 added when urgent
            int frameFlags = 0xb | (urgent ? 4 : 0);
            while (plain.hasRemaining()) {
                // Sized to the session's largest packet plus slack so one record fits. Each wrap
                // consumes what fits in one record, and the loop repeats until all of plain is
                // used.
                ByteBuffer packet = ByteBuffer.allocate(engine.getSession().getPacketBufferSize() + 64);
                SSLEngineResult result = engine.wrap(plain, packet);
                // Any status other than OK ends the write with an IOException, including
                // BUFFER_OVERFLOW and CLOSED.
                if (result.getStatus() != SSLEngineResult.Status.OK) {
                    throw new IOException("encrypt failed: " + result.getStatus());
                }
                ((Buffer) packet).flip();
                byte[] encrypted = new byte[packet.remaining()];
                packet.get(encrypted);
                // Each record goes out as its own frame flagged both first and last.
                writeRawFrame(encrypted, channel, frameFlags);
            }
        }
    }

    /** Writes an unencrypted frame on channel 0 whose body is prefixed with the two-byte message id. */
    public void writeTaggedFrame(int messageId, byte[] body) throws IOException {
        synchronized (this.writeLock) {
            // Only the low 8 bits of messageId are sent, behind a fixed zero byte. Flags 3 marks a
            // single unencrypted frame, so this works before sslEngine is set.
            writeRawFrame(ArraysKt.plus(new byte[]{0, (byte) messageId}, body), 0, 3);
        }
    }

    public void writeMessage(int channel, int messageId, byte[] body) throws IOException {
        writeMessage(channel, messageId, body, false);
    }

    public void writeMessage(int channel, int messageId) throws IOException {
        writeMessage(channel, messageId, new byte[0], false);
    }

    /** Calls writeMessage, not urgent, with an empty body when bit 4 of mask is set. */
    public static void sendFrame(FramedTlsSocket framedTlsSocket, int channel, int messageId, byte[] body, int mask) throws IOException {
        if ((mask & 4) != 0) {
            framedTlsSocket.writeMessage(channel, messageId, new byte[0], false);
        } else
            framedTlsSocket.writeMessage(channel, messageId, body, false);
    }

    public void writeRawFrame(byte[] frame, int channel, int flags) throws IOException {
        // The header stores the length in 16 bits, so larger frames cannot be described.
        if (frame.length > 65535) {
            throw new IllegalArgumentException("frame too large: " + frame.length);
        }
        int length = frame.length;
        byte[] header = {(byte) channel, (byte) flags, (byte) (length >> 8), (byte) length};
        // Not synchronized here, so callers that must not interleave frames hold writeLock around
        // this call.
        OutputStream outputStream = this.output;
        outputStream.write(header);
        outputStream.write(frame);
        // Flushing after each frame makes it go out at once rather than waiting in any stream
        // buffer.
        outputStream.flush();
    }
}
