/*
 * Stand-in for the phone's TUN device. A SOCK_SEQPACKET socket pair (made through JNA): one end is
 * handed to the app by ShadowTunBuilder.establish() as its TUN, the other is the device's side, which
 * writes the IPv4 packets other apps would send and reads the app's replies, one packet a read.
 * Closing the device's side ends the app's packet loop.
 */
package software.welnerio.hurizero;

import android.os.ParcelFileDescriptor;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TunDevice {
    interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);
        int socketpair(int domain, int type, int protocol, int[] sv);
        long read(int fd, byte[] buf, long count);
        long write(int fd, byte[] buf, long count);
        int shutdown(int fd, int how);
        int close(int fd);
    }

    /** The device established last; the runs reach it here. */
    public static volatile TunDevice current;

    public final ParcelFileDescriptor appEnd;
    public final int mtu;
    private final int deviceFd;
    private final BlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();

    private TunDevice(int appFd, int deviceFd, int mtu) {
        this.appEnd = ParcelFileDescriptor.adoptFd(appFd);
        this.deviceFd = deviceFd;
        this.mtu = mtu;
        Thread reader = new Thread(this::readLoop, "tun-device");
        reader.setDaemon(true);
        reader.start();
    }

    static TunDevice open(int mtu) {
        int[] sv = new int[2];
        if (LibC.C.socketpair(1 /* AF_UNIX */, 5 /* SOCK_SEQPACKET */, 0, sv) != 0) throw new IllegalStateException("socketpair failed");
        current = new TunDevice(sv[0], sv[1], mtu);
        return current;
    }

    private void readLoop() {
        byte[] buf = new byte[65536];
        while (true) {
            long n = LibC.C.read(deviceFd, buf, buf.length);
            if (n <= 0) return;
            byte[] pkt = new byte[(int) n];
            System.arraycopy(buf, 0, pkt, 0, (int) n);
            fromApp.add(pkt);
        }
    }

    /** Sends one packet into the tunnel, as another app would. */
    public void send(byte[] packet) {
        if (LibC.C.write(deviceFd, packet, packet.length) != packet.length) throw new IllegalStateException("TUN write failed");
    }

    /** The next packet the app wrote, or null after the timeout. */
    public byte[] receive(long timeoutMs) throws InterruptedException {
        return fromApp.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void close() {
        LibC.C.shutdown(deviceFd, 2);
        LibC.C.close(deviceFd);
    }
}
