package melretor;

/**
 * melretor.SocketProtector is an interface that can protect a socket from VPN routing.
 */
public interface SocketProtector {
  /**
   * Both arguments arrive from native code as Java longs; a thrown exception returns to that
   * caller.
   */
  void protectSocket(long fd, long network) throws Exception;
}
