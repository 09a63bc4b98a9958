/*
 * Builds one complete IPv4 plus TCP packet in a new array: a 20-byte IPv4 header without options,
 * a TCP header followed by any option bytes, then the payload, with both checksums computed in
 * place. Both addresses must be 4 bytes each, and options should be a multiple of 4 bytes because
 * the data offset is written as tcpHdrLen / 4. Ports, window and flags are written from their low
 * bits only.
 */
package software.welnerio.hurizero;

class TunTcpPacketUtil {

    static byte[] buildTcpPacket(byte[] srcIp, byte[] dstIp,
                                 int srcPort, int dstPort,
                                 int seq, int ack, int flags,
                                 int window, byte[] options,
                                 byte[] payload, int payloadLen) {
        int optLen = options != null ? options.length : 0;
        int tcpHdrLen = 20 + optLen;
        int ipHdrLen = 20;
        // For example, no options and a 100-byte payload give 20 + 20 + 100 = 140 as the total
        // length.
        int totalLen = ipHdrLen + tcpHdrLen + payloadLen;

        byte[] p = new byte[totalLen];
        
        // IPv4 Header
        p[0] = 0x45;
        p[1] = 0;
        p[2] = (byte) ((totalLen >> 8) & 0xFF);
        p[3] = (byte) (totalLen & 0xFF);
        p[4] = 0; p[5] = 0; // ID
        // 0x40 in byte 6 sets Don't Fragment, with a fragment offset of zero.
        p[6] = 0x40; p[7] = 0; // Flags
        // 0x40 is a time-to-live of 64 hops.
        p[8] = 0x40; // TTL
        p[9] = 0x06; // Protocol TCP
        System.arraycopy(srcIp, 0, p, 12, 4);
        System.arraycopy(dstIp, 0, p, 16, 4);

        // IP Checksum
        int ipSum = 0;
        // The checksum bytes 10-11 are still zero while summing, as the IPv4 header checksum
        // requires.
        for (int i = 0; i < ipHdrLen; i += 2) {
            ipSum += ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
        }
        while ((ipSum >> 16) != 0) ipSum = (ipSum & 0xFFFF) + (ipSum >> 16);
        // Folding adds the carries back into 16 bits; for example, 0x2A3F1 folds to 0xA3F1 + 0x2 =
        // 0xA3F3, and its complement is 0x5C0C.
        int ipCs = (~ipSum) & 0xFFFF;
        p[10] = (byte) ((ipCs >> 8) & 0xFF);
        p[11] = (byte) (ipCs & 0xFF);

        // TCP Header
        int off = ipHdrLen;
        p[off++] = (byte) ((srcPort >> 8) & 0xFF);
        p[off++] = (byte) (srcPort & 0xFF);
        p[off++] = (byte) ((dstPort >> 8) & 0xFF);
        p[off++] = (byte) (dstPort & 0xFF);
        
        p[off++] = (byte) ((seq >> 24) & 0xFF);
        p[off++] = (byte) ((seq >> 16) & 0xFF);
        p[off++] = (byte) ((seq >> 8) & 0xFF);
        p[off++] = (byte) (seq & 0xFF);
        
        p[off++] = (byte) ((ack >> 24) & 0xFF);
        p[off++] = (byte) ((ack >> 16) & 0xFF);
        p[off++] = (byte) ((ack >> 8) & 0xFF);
        p[off++] = (byte) (ack & 0xFF);
        
        // The data offset goes in the high nibble as a count of 32-bit words: a 20-byte header
        // gives 5 (0x50), and 4 option bytes give 6 (0x60).
        p[off++] = (byte) (((tcpHdrLen / 4) << 4) & 0xF0);
        // Only 8 flag bits fit here; the NS and reserved bits in the previous byte stay zero.
        p[off++] = (byte) (flags & 0xFF);
        p[off++] = (byte) ((window >> 8) & 0xFF);
        p[off++] = (byte) (window & 0xFF);
        
        p[off++] = 0; p[off++] = 0; // TCP Checksum placeholder
        p[off++] = 0; p[off++] = 0; // Urgent pointer
        
        if (optLen > 0) {
            System.arraycopy(options, 0, p, off, optLen);
            off += optLen;
        }
        
        if (payloadLen > 0) {
            System.arraycopy(payload, 0, p, off, payloadLen);
        }

        // TCP Checksum (Pseudo Header)
        int tcpLen = tcpHdrLen + payloadLen;
        int sum = 0;
        
        // Pseudo header
        for (int i = 12; i < 20; i += 2) {
            // Bytes 12-19 hold the source and destination addresses, the first part of the
            // pseudo-header.
            sum += ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
        }
        // The rest of the pseudo-header is a zero byte plus protocol 6, and the TCP length (header
        // plus payload, without the IP header).
        sum += 0x0006 + tcpLen;

        // TCP Header + Payload
        int end = ipHdrLen + tcpLen;
        // Sums whole 16-bit words; the checksum field at TCP offsets 16-17 is still zero at this
        // point.
        for (int i = ipHdrLen; i < end - 1; i += 2) {
            sum += ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
        }
        // An odd length pads the last byte with a zero low byte; for example, tcpLen 21 sums ten
        // words and then adds byte 40 shifted left by 8.
        if ((tcpLen & 1) != 0) {
            sum += ((p[end - 1] & 0xFF) << 8);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        int tcpCs = (~sum) & 0xFFFF;
        // TCP offset 16 is packet bytes 36-37, because the IP header takes the first 20 bytes.
        p[ipHdrLen + 16] = (byte) ((tcpCs >> 8) & 0xFF);
        p[ipHdrLen + 17] = (byte) (tcpCs & 0xFF);

        return p;
    }
}
