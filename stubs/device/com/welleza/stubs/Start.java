// The start: does the Flutter engine's part of a run and no more. Under Robolectric it turns the
// Bluetooth adapter on, launches MainActivity, powers the HJ device stand-ins that the calls file
// lists, sends each call of the file to channel flutter_hjt as the Dart side would, lets the
// devices advertise and the main looper run, and prints each call with its answer and the app's
// error log lines. Run it as the README says: mvn -q test -Dtest=Start -Dcalls=FILE
package com.welleza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Log;

import com.welleza.beautycenter.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final List<HjDevice> devices = new ArrayList<>();
    private int logLinesSeen;

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("device")) {
                // device NAME MAC HEART-RATE [wrong-posture]
                devices.add(new HjDevice(words[1], words[2], Integer.parseInt(words[3]), words.length < 5));
                System.out.println(line);
            } else if (words[0].equals("wait")) {
                long end = System.currentTimeMillis() + 1000L * Integer.parseInt(words[1]);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println(line);
            } else {
                Map<String, String> arguments = new HashMap<>();
                for (int i = 1; i < words.length; i++) {
                    String[] argument = words[i].split("=", 2);
                    arguments.put(argument[0], argument[1]);
                }
                String[] answer = {"(no answer)"};
                activity.send("flutter_hjt", new MethodCall(words[0], arguments.isEmpty() ? null : arguments),
                        new MethodChannel.Result() {
                            @Override
                            public void success(Object result) {
                                answer[0] = show(result);
                            }

                            @Override
                            public void notImplemented() {
                                answer[0] = "(not implemented)";
                            }
                        });
                for (HjDevice device : devices) {
                    device.advertise();
                }
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println(line + " -> " + answer[0]);
            }
            printErrorLog();
        }
    }

    private void printErrorLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(logLinesSeen, logs.size())) {
            if (item.type >= Log.ERROR) {
                System.out.println("    log E/" + item.tag + ": " + item.msg);
            }
        }
        logLinesSeen = logs.size();
    }

    /** Maps in key order; long texts, such as the Base64 halves of a result, cut short. */
    private static String show(Object answer) {
        if (answer instanceof Map) {
            Map<String, String> shown = new TreeMap<>();
            ((Map<?, ?>) answer).forEach((key, value) -> shown.put(String.valueOf(key), show(value)));
            return shown.toString();
        }
        String text = String.valueOf(answer);
        return text.length() <= 40 ? text : text.substring(0, 24) + "... (" + text.length() + " chars)";
    }
}
