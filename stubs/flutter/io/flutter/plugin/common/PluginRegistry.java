// Stand-in for the Flutter engine: the v1 plugin registry, with the members that the app calls.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {

    Registrar registrarFor(String pluginKey);

    interface Registrar {

        Activity activity();

        BinaryMessenger messenger();
    }
}
