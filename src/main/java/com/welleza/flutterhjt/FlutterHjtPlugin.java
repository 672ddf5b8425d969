/*
 * Exposes a Bluetooth heart-rate measuring device to Dart through the "flutter_hjt" method
 * channel. Each call name is forwarded to one ScanUtil method, and the answer is converted into
 * booleans, integers, strings or maps. The plugin holds one ScanUtil built on the registrar's
 * activity and caches the last measurement result across getResult calls. Dart is expected to
 * connect first, either with connect or with startScanning, stopScanning and then
 * connectionScanning. It then polls isConnect, calls createMeasure and startMeasure, and polls
 * getProgress and getResult.
 */
package com.welleza.flutterhjt;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jalberel.bluetooth.MeasurementResult;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterHjtPlugin implements MethodChannel.MethodCallHandler {


    ScanUtil mUtils;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "flutter_hjt");
        channel.setMethodCallHandler(new FlutterHjtPlugin(registrar));
    }

    private FlutterHjtPlugin(PluginRegistry.Registrar registrar){
        mUtils = new ScanUtil(registrar.activity());
    }

    /**
     * Cached result: it stays null until getResult finds one, and is then returned unchanged by
     * later getResult calls until startMeasure clears it.
     */
    MeasurementResult data = null;


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("connect")) {
            mUtils.connect();
            // Connecting runs asynchronously, so true only means the attempt has started; Dart
            // learns the outcome by polling isConnect.
            result.success(true);
        } else if (call.method.equals("isConnect")) {
            result.success(mUtils.isConnect());
        } else if (call.method.equals("getDevice")) {
            BluetoothDevice device = mUtils.getDevice();
            if (device == null) {
                result.success(null);
            } else {
                // The name may be null if the device reported none; mac is its Bluetooth address.
                Map<String, String> map = new HashMap<>();
                map.put("name", device.getName());
                map.put("mac", device.getAddress());
                result.success(map);
            }
        } else if (call.method.equals("createMeasure")) {
            result.success(mUtils.createMeasure());
        } else if (call.method.equals("getProgress")) {
            result.success(mUtils.getProgress());
        } else if (call.method.equals("startMeasure")) {
            data = null;
            result.success(mUtils.startMeasure());
        } else if (call.method.equals("stopMeasure")) {
            mUtils.stopMeasure();
            result.success(null);
        } else if (call.method.equals("getResult")) {
            // ScanUtil is asked only while nothing is cached, so a finished result is read once
            // and then served from this field.
            if (data == null) {
                Log.e("FlutterHjtPlugin", "获取结果。。。");
                data = mUtils.getResult();
            }
            if (data != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("data0", data.getData0());
                map.put("data1", data.getData1());
                // Heart rates are turned into strings by concatenation, while data0 and data1 pass
                // through as returned.
                map.put("averageHeartRate", "" + data.getAverageHeartRate());
                map.put("maximumHeartRate", "" + data.getMaximumHeartRate());
                map.put("minimumHeartRate", "" + data.getMinimumHeartRate());
                result.success(map);
            } else {
                result.success(null);
            }
        } else if (call.method.equals("stop")) {
            result.success(mUtils.stop());
        } else if (call.method.equals("startScanning")) {
            mUtils.startScanning();
            result.success(null);
        } else if (call.method.equals("stopScanning")) {
            List<BluetoothDevice> bluetoothDevices = mUtils.stopScanning();
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < bluetoothDevices.size(); i++) {
                BluetoothDevice device = bluetoothDevices.get(i);
                // Keys are list indices as strings. For example, the first device becomes key "0"
                // with its name, a dash and its address as the value.
                map.put(i + "", device.getName() + "-" + device.getAddress());
            }
            result.success(map);
        } else if (call.method.equals("connectionScanning")) {
            // Both arguments must exactly equal the name and address of a device from the last
            // scan, or ScanUtil answers false.
            String mac = call.argument("mac");
            String name = call.argument("name");
            result.success(mUtils.connectionScanning(mac, name));
        } else {
            result.notImplemented();
        }
    }

}
