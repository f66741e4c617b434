// Stand-in for the Flutter engine's BinaryMessenger (the host's, served by no registry). In place
// of encoded messages it carries MethodCalls: send() plays the Dart side calling a channel, and
// callsToDart keeps what the Android side invoked on Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val callsToDart = mutableListOf<MethodCall>()

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
