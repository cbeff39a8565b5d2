// Stand-in for Flutter's channels: the messenger keeps each channel's handler by name, for the Dart side.
package io.flutter.plugin.common

typealias BinaryMessenger = HashMap<String, Any>

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger[name] = handler
    }
}

class BasicMessageChannel<T>(private val messenger: BinaryMessenger, private val name: String) {
    interface Reply<T> {
        fun reply(message: T)
    }

    // With no handler on the Dart side, the reply is null, as the engine's.
    @Suppress("UNCHECKED_CAST")
    fun send(message: T, callback: Reply<T?>) = callback.reply((messenger[name] as ((T) -> T)?)?.invoke(message))
}
