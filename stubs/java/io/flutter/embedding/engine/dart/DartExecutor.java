// Stand-in for Flutter's Dart executor (see FlutterActivity): no Dart runs; it is the messenger the channels share.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }
}
