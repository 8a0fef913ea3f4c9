/*
 * Exposes a native library's functions to Java as static methods. Loading the class first
 * initializes Seq and then runs native _init, so no call runs before that setup. Callers register
 * a SocketProtector and a physical interface, start a session with a config string and a
 * PacketWriter, then pass session strings to inputPacket, stop, snapshot and
 * runtimeMemorySnapshot.
 */
package melretor;

import go.Seq;

/** Gomobile Java bindings for the Melretor native library. */
public abstract class Melretor {
  static { Seq.touch(); _init(); }

  /**
   * The empty body still forces class loading, which runs the static initializer.
   */
  public static void touch() {}

  private static native void _init();

  public static native void setSocketProtector(SocketProtector protector, long generation) throws Exception;

  public static native void setPhysicalInterface(String name, long index) throws Exception;

  public static native String start(String config, PacketWriter writer) throws Exception;

  public static native void inputPacket(String session, byte[] packet) throws Exception;

  public static native void stop(String session) throws Exception;

  public static native String snapshot(String session) throws Exception;

  public static native String runtimeMemorySnapshot(String session) throws Exception;

  public static native String version();

  public static native String probe(String config, String target, String options) throws Exception;

  /**
   * Wraps a native-side PacketWriter named by refnum; the constructor registers it with
   * Seq.trackGoRef, and incRefnum bumps its count before returning the number.
   */
  private static final class proxyPacketWriter implements Seq.Proxy, PacketWriter {
    private final int refnum;
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
          }
    proxyPacketWriter(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public native void writePacket(byte[] packet) throws Exception;
  }

  /**
   * Same refnum scheme as proxyPacketWriter, for a native-side SocketProtector.
   */
  private static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
    private final int refnum;
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
          }
    proxySocketProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public native void protectSocket(long fd, long network) throws Exception;
  }

  private Melretor() {}
}
