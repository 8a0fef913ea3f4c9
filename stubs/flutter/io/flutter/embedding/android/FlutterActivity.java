// Stand-in for Flutter's FlutterActivity: it creates its FlutterEngine when created, hands it to
// configureFlutterEngine, and to cleanUpFlutterEngine when destroyed. Nothing is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  @Override
  protected void onDestroy() {
    if (flutterEngine != null) cleanUpFlutterEngine(flutterEngine);
    flutterEngine = null;
    super.onDestroy();
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}
}
