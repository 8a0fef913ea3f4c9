// Stand-in for gomobile's go.Seq runtime. The native library (libgojni) is not built here, so
// touch() loads nothing; it keeps the Java proxies that the bindings hand to Go by refnum.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
  private static final Map<Integer, Object> refs = new HashMap<>();

  private Seq() {}

  public static void touch() {}

  public static synchronized void trackGoRef(int refnum, Object proxy) {
    refs.put(refnum, proxy);
  }

  public static synchronized void incGoRef(int refnum, Object proxy) {
    refs.put(refnum, proxy);
  }

  /** A Java object that stands for a Go object. */
  public interface Proxy {
    int incRefnum();
  }
}
