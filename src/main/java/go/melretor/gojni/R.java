package go.melretor.gojni;

public final class R {
  private R() {}
}
