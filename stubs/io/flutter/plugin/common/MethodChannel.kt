// Stand-in for the Flutter engine (a host program that no registry serves): the method channel
// classes that the app calls, and a messenger through which the Dart side sends a call.
package io.flutter.plugin.common

/**
 * Lacks Flutter's argument(key) and hasArgument helpers.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

/** Keeps each channel's handler; the Dart side (the example, the tests) sends calls with [send]. */
class BinaryMessenger {
    private val handlers = java.util.concurrent.ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A call from the Dart side; a channel without a handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // The handler runs on whatever thread calls send, whereas Flutter delivers method calls on
        // the platform main thread.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)
}

interface PluginRegistry {
    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
