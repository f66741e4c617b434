// Stand-in for the Flutter engine's MethodCall (the host's, served by no registry): a method name
// with its arguments, read by key when they are a map.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
