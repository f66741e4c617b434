// Stand-in for the Flutter engine (the host's, served by no registry): it holds the DartExecutor
// whose messenger carries the method channels, and runs no Dart code.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
