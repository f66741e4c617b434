// Stand-in for the Flutter engine's DartExecutor (the host's, served by no registry): it only
// hands out the engine's BinaryMessenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
