// Stand-in for Flutter's BinaryMessenger: channel name → handler, with typed messages.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface MessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }

    void setMessageHandler(String channel, MessageHandler handler);

    void send(String channel, Object message, MethodChannel.Result reply);
}
