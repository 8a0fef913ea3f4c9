// Stand-in for Flutter's DartExecutor: no Dart code runs here; it only owns the messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
  private final BinaryMessenger messenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return messenger;
  }
}
