// Stand-in for Flutter's messenger (see MethodChannel): channels of the same name on one messenger meet.
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
