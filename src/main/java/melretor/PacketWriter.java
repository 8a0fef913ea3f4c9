package melretor;

/**
 * melretor.PacketWriter is an interface that writes IP packets to a virtual network
 * interface.
 */
public interface PacketWriter {
  /**
   * An exception thrown here is passed back across the binding to the native caller.
   */
  void writePacket(byte[] packet) throws Exception;
}
