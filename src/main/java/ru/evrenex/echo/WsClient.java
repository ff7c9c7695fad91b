/*
 * Minimal WebSocket client (RFC 6455) on a plain socket: ws:// and wss://, masked client frames,
 * ping answered with pong, a reader thread that hands text frames and the close to the listener.
 */
package ru.evrenex.echo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.SSLSocketFactory;

final class WsClient {
  interface Listener {
    void onText(String text);
    void onClosed(int code, String reason);
  }

  private final Listener listener;
  private final SecureRandom rnd = new SecureRandom();
  private Socket socket;
  private DataInputStream in;
  private OutputStream out;
  private volatile boolean closed;

  WsClient(Listener l) { listener = l; }

  /** Рукопожатие; после него читающий поток передаёт кадры слушателю. */
  void connect(String url, int timeoutMs, String protocol) throws IOException {
    URI u = URI.create(url);
    boolean tls = "wss".equals(u.getScheme());
    int port = u.getPort() > 0 ? u.getPort() : tls ? 443 : 80;
    Socket s = new Socket();
    s.connect(new InetSocketAddress(u.getHost(), port), timeoutMs);
    // TLS is layered on after the plain connect, so the connect timeout also bounds TCP setup. The
    // final true makes closing the TLS socket close the underlying one.
    if (tls) s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, u.getHost(), port, true);
    // This timeout bounds only the handshake reads below; it is lifted before the reader starts.
    s.setSoTimeout(timeoutMs);
    socket = s;
    out = s.getOutputStream();
    in = new DataInputStream(s.getInputStream());
    // The key is a fresh random 16-byte nonce in Base64, and the server must answer with a hash
    // derived from it.
    byte[] k = new byte[16];
    rnd.nextBytes(k);
    String key = Base64.getEncoder().encodeToString(k);
    String path = (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath())
        + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
    // The Host header carries a port only when the URL named one.
    StringBuilder req = new StringBuilder("GET ").append(path).append(" HTTP/1.1\r\n")
        .append("Host: ").append(u.getHost()).append(u.getPort() > 0 ? ":" + port : "").append("\r\n")
        .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
        .append("Sec-WebSocket-Key: ").append(key).append("\r\nSec-WebSocket-Version: 13\r\n");
    if (protocol != null) req.append("Sec-WebSocket-Protocol: ").append(protocol).append("\r\n");
    out.write(req.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
    String status = line();
    // Only a 101 status goes on; any other status closes the socket and the status line becomes
    // the exception message.
    if (!status.startsWith("HTTP/1.1 101")) { s.close(); throw new IOException(status); }
    String accept = null;
    // Headers are read up to the blank line and matched case-insensitively; 21 is the length of
    // "sec-websocket-accept:".
    for (String h = line(); !h.isEmpty(); h = line()) {
      if (h.toLowerCase().startsWith("sec-websocket-accept:")) accept = h.substring(21).trim();
    }
    try {
      // The accept value must equal Base64(SHA-1(key + the GUID fixed by the WebSocket protocol)).
      // A missing header leaves accept null, which never matches, so the handshake fails.
      byte[] d = MessageDigest.getInstance("SHA-1").digest(
          (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
      if (!Base64.getEncoder().encodeToString(d).equals(accept)) {
        s.close();
        throw new IOException("bad accept");
      }
    } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    // Zero means no read timeout, so a quiet connection does not end the reader with a timeout
    // error.
    s.setSoTimeout(0);
    Thread t = new Thread(this::readLoop, "ws");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Reads bytes up to LF and drops CR. End of stream throws only when nothing was read, so an
   * unterminated last line is still returned.
   */
  private String line() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
    if (c < 0 && b.size() == 0) throw new IOException("eof");
    return b.toString("ISO-8859-1");
  }

  /**
   * Loops until a close frame or an I/O error, then closes the socket and calls onClosed once. An
   * error keeps code 1006; a close frame with no status gives 1005.
   */
  private void readLoop() {
    int code = 1006;
    String reason = "";
    ByteArrayOutputStream msg = new ByteArrayOutputStream();
    try {
      while (true) {
        int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
        // A 7-bit length of 126 means a 16-bit length follows and 127 a 64-bit one; for example
        // 126 then 0x01 0x2C gives 300.
        long len = b1 & 0x7F;
        if (len == 126) len = in.readUnsignedShort();
        else if (len == 127) len = in.readLong();
        byte[] mask = null;
        if ((b1 & 0x80) != 0) { mask = new byte[4]; in.readFully(mask); }
        byte[] p = new byte[(int) len];
        in.readFully(p);
        if (mask != null) for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
        int op = b0 & 0x0F;
        if (op == 8) {
          // The status is the first two payload bytes big-endian, so 0x03 0xE8 gives 1000; any
          // UTF-8 rest is the reason.
          code = p.length >= 2 ? ((p[0] & 0xFF) << 8) | (p[1] & 0xFF) : 1005;
          reason = p.length > 2 ? new String(p, 2, p.length - 2, StandardCharsets.UTF_8) : "";
          // The close is echoed with the same payload, and a failed echo does not stop shutdown.
          try { frame(8, p, p.length); } catch (IOException ignored) { }
          break;
        } else if (op == 9) {
          frame(10, p, p.length);
        } else if (op == 1 || op == 0 || op == 2) {
          // Text, binary and continuation payloads accumulate until a frame with the FIN bit. A
          // final frame with opcode 2 is dropped; any other final frame hands the whole buffer to
          // onText as UTF-8.
          msg.write(p);
          if ((b0 & 0x80) != 0) {
            if (op != 2) listener.onText(msg.toString("UTF-8"));
            msg.reset();
          }
        }
      }
    } catch (IOException e) {
      if (reason.isEmpty()) reason = String.valueOf(e.getMessage());
    }
    // Set before onClosed, so a close() from the listener sends nothing.
    closed = true;
    try { socket.close(); } catch (IOException ignored) { }
    listener.onClosed(code, reason);
  }

  /** Кадр клиента всегда с маской. */
  private synchronized void frame(int op, byte[] data, int len) throws IOException {
    if (out == null) throw new IOException("not connected");
    ByteArrayOutputStream f = new ByteArrayOutputStream(len + 14);
    f.write(0x80 | op);
    // Every length byte carries the mask bit: length 5 gives 0x85, 300 gives 0xFE 0x01 0x2C, and
    // 65536 or more uses eight bytes.
    if (len < 126) f.write(0x80 | len);
    else if (len < 65536) { f.write(0x80 | 126); f.write(len >> 8); f.write(len); }
    else { f.write(0x80 | 127); for (int i = 7; i >= 0; i--) f.write((int) ((long) len >> (8 * i))); }
    byte[] m = new byte[4];
    // A new random mask is made per frame, and payload byte i is XORed with m[i & 3].
    rnd.nextBytes(m);
    f.write(m);
    for (int i = 0; i < len; i++) f.write(data[i] ^ m[i & 3]);
    out.write(f.toByteArray());
    out.flush();
  }

  void sendText(String s) throws IOException {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    frame(1, b, b.length);
  }

  /**
   * Only the first len bytes of data are sent.
   */
  void sendBinary(byte[] data, int len) throws IOException { frame(2, data, len); }

  /** Кадр закрытия 1000, затем сокет закрывается; читающий поток сообщит onClosed. */
  void close() {
    // The closed flag makes repeated calls, and calls after the reader has ended, do nothing.
    if (closed) return;
    closed = true;
    try { frame(8, new byte[]{0x03, (byte) 0xE8}, 2); } catch (IOException ignored) { }
    // Closing the socket breaks the reader's blocking read, and the reader then reports onClosed.
    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
  }
}
