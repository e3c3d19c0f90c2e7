/*
 * Reads HTTP-framed packets from one stream and writes them to another. read checks the request
 * line, collects the two length headers up to the blank line, deserializes the packet from the
 * first length-minus-attachment bytes under a class filter, then copies the remaining bytes to a
 * temp file. write hands each HttpPacket to its own writeTo under this handler's lock.
 */
package oracle.ias.cache.group;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

import oracle.ias.cache.commx.GroupException;

/**
 * Reads and writes packets framed as HTTP requests (mode 1). An attachment that comes with a
 * packet is stored in a file at the working directory, which the packet then names.
 */
class HttpHandler {
  private GrpCommunication gcomm_;
  private InputStream in_;
  private OutputStream out_;

  HttpHandler(GrpCommunication gcomm, InputStream in, OutputStream out) {
    gcomm_ = gcomm;
    in_ = in;
    out_ = out;
  }

  /**
   * Synchronized so the frames of two packets written by different threads never interleave on the
   * output stream.
   */
  synchronized void write(HttpPacket hp) throws IOException {
    hp.writeTo(out_);
  }

  Packet read() throws IOException, GroupException {
    String line = readLine();
    if (line == null) throw new EOFException();
    if (!line.equals(HttpPacket.REQUEST_LINE)) {
      throw new GroupException(GrpCommunication.EXP_GRP_INVALID_HTTP + line);
    }
    long length = -1;
    long attached = 0;
    try {
      while ((line = readLine()) != null && line.length() > 0) {
        int i = line.indexOf(':');
        String name = i < 0 ? line : line.substring(0, i).trim();
        if (name.equalsIgnoreCase(HttpPacket.CONTENT_LENGTH)) {
          length = Long.parseLong(line.substring(i + 1).trim());
        } else if (name.equalsIgnoreCase(HttpPacket.ATTACHMENT_LENGTH)) {
          attached = Long.parseLong(line.substring(i + 1).trim());
        }
      }
    } catch (NumberFormatException e) {
      throw new GroupException(GrpCommunication.EXP_GRP_INVALID_HTTP + line, e);
    }
    if (line == null) throw new EOFException();
    // Content-Length counts the packet and its attachment together: with 1200 and an attachment of
    // 200, 1000 bytes are the packet and 200 go to the file. A missing Content-Length stays -1 and
    // is rejected.
    if (length < 0 || attached < 0 || attached > length) {
      throw new GroupException(GrpCommunication.EXP_GRP_INVALID_HTTP + HttpPacket.CONTENT_LENGTH);
    }
    byte[] body = new byte[(int) (length - attached)];
    readFully(body, body.length);
    Packet p;
    try {
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(body));
      ois.setObjectInputFilter(StreamHandler.PACKET_FILTER);
      p = (Packet) ois.readObject();
    } catch (Exception e) {
      throw new GroupException(GrpCommunication.EXP_GRP_INVALID_STREAM + e, e);
    }
    if (attached > 0) {
      String file = gcomm_.getTempFilePath();
      try (OutputStream fos = new FileOutputStream(file)) {
        byte[] buf = new byte[8192];
        // Copies in chunks of at most 8192 bytes: an attachment of 20000 bytes is read as 8192,
        // 8192 and 3616.
        for (long left = attached; left > 0; left -= buf.length) {
          int n = (int) Math.min(buf.length, left);
          readFully(buf, n);
          fos.write(buf, 0, n);
        }
      }
      p.setAttachedFileName(file);
    }
    return p;
  }

  /**
   * Loops because read may return fewer bytes than asked; an early end of stream is an
   * EOFException.
   */
  private void readFully(byte[] buf, int n) throws IOException {
    for (int off = 0; off < n; ) {
      int r = in_.read(buf, off, n - off);
      if (r < 0) throw new EOFException();
      off += r;
    }
  }

  /**
   * A line ended by CRLF, without it; null at the end of the stream before any byte.
   */
  private String readLine() throws IOException {
    StringBuffer sb = new StringBuffer();
    int c;
    // Each byte becomes one char, and a bare LF also ends a line; a CR is dropped only right
    // before the LF.
    while ((c = in_.read()) != -1) {
      if (c == '\n') {
        int n = sb.length();
        if (n > 0 && sb.charAt(n - 1) == '\r') sb.setLength(n - 1);
        return sb.toString();
      }
      sb.append((char) c);
    }
    return sb.length() == 0 ? null : sb.toString();
  }
}
