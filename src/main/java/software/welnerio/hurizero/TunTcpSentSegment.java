/*
 * Record of one sent segment: its sequence number, a private copy of src's first len bytes, and a
 * mutable last-send time in milliseconds.
 */
package software.welnerio.hurizero;

class TunTcpSentSegment {
    final int seq;
    final byte[] data;
    final int len;
    long lastSentMs;

    TunTcpSentSegment(int seq, byte[] src, int len, long sentMs) {
        this.seq = seq;
        this.data = new byte[len];
        System.arraycopy(src, 0, this.data, 0, len);
        this.len = len;
        this.lastSentMs = sentMs;
    }
}
