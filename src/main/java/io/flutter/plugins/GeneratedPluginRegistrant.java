package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;
import com.welleza.flutterhjt.FlutterHjtPlugin;

/**
 * Generated file. Do not edit.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(PluginRegistry registry) {
    FlutterHjtPlugin.registerWith(registry.registrarFor("com.welleza.flutterhjt.FlutterHjtPlugin"));
  }
}
