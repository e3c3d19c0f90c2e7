/*
 * Serializes a packet once, when it is constructed, and writes it as one HTTP POST. The output is
 * a header whose Content-Length counts body plus attachment, then the serialized body, then the
 * attachment bytes. The attachment is opened and read only in writeTo, so its content is whatever
 * exists at write time.
 */
package oracle.ias.cache.group;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * One packet as an HTTP request: the serialized packet is the body, followed by the bytes of
 * the file or stream attached to it, whose length X-Attachment-Length gives.
 */
class HttpPacket {
  static final String REQUEST_LINE = "POST /group HTTP/1.1";
  static final String CONTENT_LENGTH = "Content-Length";
  static final String ATTACHMENT_LENGTH = "X-Attachment-Length";

  private byte[] body_;
  private Packet packet_;

  HttpPacket(GrpCommunication gcomm, Packet p) throws IOException {
    packet_ = p;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bos);
    oos.writeObject(p);
    oos.close();
    body_ = bos.toByteArray();
  }

  void writeTo(OutputStream out) throws IOException {
    InputStream attached = null;
    long length = 0;
    // A named file wins over a stream when both are set.
    if (packet_.getAttachedFileName() != null) {
      attached = new FileInputStream(packet_.getAttachedFileName());
      length = new File(packet_.getAttachedFileName()).length();
    } else if (packet_.getInputStream() != null) {
      attached = packet_.getInputStream();
      length = packet_.getStreamSize();
    }
    // With a 300-byte body and a 1000-byte file, Content-Length is 1300 and X-Attachment-Length is
    // 1000, so the reader can split the two.
    String header = REQUEST_LINE + "\r\nContent-Type: application/x-java-serialized-object\r\n"
        + CONTENT_LENGTH + ": " + (body_.length + length) + "\r\n"
        + ATTACHMENT_LENGTH + ": " + length + "\r\n\r\n";
    out.write(header.getBytes("US-ASCII"));
    out.write(body_);
    if (attached != null) {
      try {
        byte[] buf = new byte[8192];
        // Never writes past the declared length, even if the source holds more; an early end
        // throws after part has already been written.
        for (long left = length; left > 0; ) {
          int n = attached.read(buf, 0, (int) Math.min(buf.length, left));
          if (n < 0) throw new IOException("attachment shorter than " + length + " bytes");
          out.write(buf, 0, n);
          left -= n;
        }
      } finally {
        attached.close();
      }
    }
    out.flush();
  }
}
