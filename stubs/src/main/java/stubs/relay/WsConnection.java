package stubs.relay;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the relay service's WebSocket transport: the server side of one RFC 6455
 * connection (after the upgrade), reading client frames and writing unmasked server frames.
 */
class WsConnection {
    final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private volatile boolean closed;

    /** Role data set by the relay once the first control message is understood. */
    volatile RelayServer.Session hostOf;
    volatile RelayServer.Session joinerOf;
    volatile int streamId;

    WsConnection(Socket socket, DataInputStream in) throws IOException {
        this.socket = socket;
        this.in = in;
        this.out = socket.getOutputStream();
    }

    /** One whole message: text as String, binary as byte[]; null when the connection ended. */
    Object read() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = -1;
        while (true) {
            int b0 = in.read();
            if (b0 < 0) return null;
            int b1 = in.readUnsignedByte();
            int opcode = b0 & 0x0F;
            long len = b1 & 0x7F;
            if (len == 126) len = in.readUnsignedShort();
            else if (len == 127) len = in.readLong();
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) len];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            if (opcode == 8) {
                close();
                return null;
            } else if (opcode == 9) {
                send(10, payload);
                continue;
            } else if (opcode == 10) {
                continue;
            }
            if (opcode != 0) messageOpcode = opcode;
            message.write(payload);
            if ((b0 & 0x80) != 0) {
                byte[] data = message.toByteArray();
                return messageOpcode == 1 ? new String(data, StandardCharsets.UTF_8) : data;
            }
        }
    }

    void sendText(String text) {
        send(1, text.getBytes(StandardCharsets.UTF_8));
    }

    void sendBinary(byte[] data) {
        send(2, data);
    }

    private synchronized void send(int opcode, byte[] data) {
        if (closed) return;
        try {
            out.write(0x80 | opcode);
            if (data.length < 126) {
                out.write(data.length);
            } else if (data.length < 65536) {
                out.write(126);
                out.write(data.length >>> 8);
                out.write(data.length & 0xFF);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) out.write((int) ((long) data.length >>> shift) & 0xFF);
            }
            out.write(data);
            out.flush();
        } catch (IOException e) {
            closed = true;
        }
    }

    /** Sends a close frame and closes the socket; the reader then sees the end. */
    synchronized void close() {
        if (closed) return;
        send(8, new byte[] {0x03, (byte) 0xE8});
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
