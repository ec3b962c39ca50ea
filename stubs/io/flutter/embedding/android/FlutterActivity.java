// Stand-in for Flutter's FlutterActivity: an Activity that makes its FlutterEngine in onCreate,
// registers the app's plugins as the generated registrant does, then hands the engine to
// configureFlutterEngine. No Dart VM runs; Dart's calls arrive through the engine's messenger.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        // The app's one plugin, registered as GeneratedPluginRegistrant would.
        flutterEngine.getPlugins().add(new FlutterWebRTCPlugin());
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
