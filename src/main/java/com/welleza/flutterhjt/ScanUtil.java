/*
 * Drives one BLE session and one measurement controller for a device whose name starts with "HJ".
 * There are two ways to connect. connect() scans and connects to the first matching device.
 * Alternatively, startScanning collects distinct matching devices, stopScanning returns them, and
 * connectionScanning connects to the chosen one in that same session. Callbacks write the
 * connection state, chosen device, progress and result into fields, and callers read them back
 * through polling getters. createMeasure needs an existing session, and startMeasure needs
 * createMeasure. connect, startScanning and connectionScanning all drop the controller, so
 * createMeasure must run again after any of them.
 */
package com.welleza.flutterhjt;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jalberel.bluetooth.BleSession;
import com.jalberel.bluetooth.BleSessionCallback;
import com.jalberel.bluetooth.Device;
import com.jalberel.bluetooth.MeasurementController;
import com.jalberel.bluetooth.MeasurementControllerCallback;
import com.jalberel.bluetooth.MeasurementResult;
import com.jalberel.bluetooth.ScanState;
import com.jalberel.bluetooth.exception.BleSessionConnectionFailedException;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public class ScanUtil {

     private static final String DEFAULT_SCAN_FILTER_PREFIX = "HJ";

     /**
      * Passed to every controller as its maximum posture-exception count.
      */
     private static final int DEFAULT_MAX_MEASUREMENT_POSTURE_EXCEPTION_COUNT = 150;

     private static final int ScanningDuration = 5000;

     private BleSession bleSession;

     private Activity mActivity;

     private static final String TAG = "ScanActivity";

     private MeasurementController measurementController;

     /**
      * Written only from connection callbacks: true in the ready state, false in any other.
      */
     private boolean isConnect = false;

     /**
      * Raw progress from the controller callback; getProgress truncates it to an int.
      */
     private float mProgress = 0.0f;

     private MeasurementResult mResult;

     private BluetoothDevice device;

    /**
     * Devices found since the last startScanning. stopScanning returns this same list object, not
     * a copy.
     */
    private List<BluetoothDevice> bluetoothDevices = new ArrayList<>();

     public ScanUtil(Activity activity) {
          this.mActivity = activity;
     }

     /**
      * Builds a fresh controller on the current session with the shared callback. With no session
      * the result is false, whether the constructor throws or not.
      */
     public boolean createMeasure() {
          try {
               measurementController = new MeasurementController(bleSession);
               measurementController.setMaxMeasurementPostureExceptionCount(DEFAULT_MAX_MEASUREMENT_POSTURE_EXCEPTION_COUNT);
               measurementController.setMeasurementControllerCallback(measurementControllerCallback);
               // The controller is never null after construction, so the result hinges on
               // bleSession.
               return measurementController != null && bleSession != null;
          } catch (Exception e) {
               e.printStackTrace();
               return false;
          }
     }

     public void connect() {
          // Closes any earlier session and drops its controller, because a controller is bound to
          // the session it was built with.
          if (bleSession != null) {
               bleSession.closeBluetooth();
               bleSession = null;
          }
          if (measurementController != null) {
               measurementController = null;
          }
          try {
               bleSession = BleSession.createBleSession(mActivity);
               bleSession.initBluetooth();
               bleSession.startScanBluetoothDevice(buildDefaultScanFilter());
               bleSession.setBleSessionCallback(new BleSessionCallback() {
                    @Override
                    public void onBleLeScan(Device device) {
                         // The first device passing the filter is recorded, connected to and then
                         // the scan is stopped.
                         BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
                         Log.e(TAG, bluetoothDevice.getName()+"----------"+bluetoothDevice.getAddress());
                         setDevice(bluetoothDevice);
                         try {
                              // A failed connection is only printed; the scan is still stopped
                              // below and isConnect is left unchanged.
                              bleSession.connectBluetoothDevice(bluetoothDevice);
                         } catch (BleSessionConnectionFailedException e) {
                              e.printStackTrace();
                         }
                         bleSession.stopScanBluetoothDevice();
                    }

                    @Override
                    public void onBluetoothConnectionStateChanged(int state, Exception e) {
                         // Only the ready state sets isConnect to true. Every other state clears it,
                         // whatever the exception argument holds.
                         if (state == BleSession.BLUETOOTH_CONNECTION_STATE_READY) {
                              setConnect(true);
                         } else {
                              setConnect(false);
                         }
                         Log.e(TAG, isConnect() + "连接状态：" + state);
                    }

                    @Override
                    public void onBleScanStateChanged(ScanState scanState) {

                    }
               });
          } catch (Exception e) {
               e.printStackTrace();
          }
     }

     public boolean connectionScanning(String mac,String name){
          // Drops any controller so createMeasure must be called again for the new connection.
          if (measurementController!=null){
               measurementController=null;
          }
          BluetoothDevice bluetoothDevice = null;
          // Linear search: the first collected device matching both name and address wins.
          for (int i = 0;i<bluetoothDevices.size();i++){
               BluetoothDevice device = bluetoothDevices.get(i);
               if (device.getName().equals(name) && device.getAddress().equals(mac)){
                    bluetoothDevice = device;
                    break;
               }
          }
          // With no match, no connection is attempted and false is returned.
          if (bluetoothDevice == null){
               Log.e(TAG, "异常：设备是null" );
               return false;
          }
          setDevice(bluetoothDevice);
          try {
               // Reuses the session opened by startScanning. Replacing the callback afterwards
               // means later scan results are no longer collected. True only means the connect
               // call did not throw; readiness arrives later through isConnect.
               bleSession.connectBluetoothDevice(bluetoothDevice);
               bleSession.setBleSessionCallback(new BleSessionCallback() {
                    @Override
                    public void onBluetoothConnectionStateChanged(int state, Exception e) {
                         if (state == BleSession.BLUETOOTH_CONNECTION_STATE_READY) {
                              setConnect(true);
                         } else {
                              setConnect(false);
                         }
                         Log.e(TAG, isConnect() + "连接状态：" + state);
                    }
                    @Override
                    public void onBleLeScan(Device device) {

                    }
                    @Override
                    public void onBleScanStateChanged(ScanState scanState) {

                    }
               });
               return true;
          } catch (Exception e) {
               e.printStackTrace();
               Log.e(TAG, "异常：" +e.getMessage());
               return false;
          }
     }


     public void startScanning(){
          // Each scan starts from an empty list, so devices from an earlier scan cannot be chosen.
          bluetoothDevices.clear();
          if (bleSession!=null){
               bleSession.closeBluetooth();
               bleSession=null;
          }
          if (measurementController!=null){
               measurementController=null;
          }
          try {
               bleSession = BleSession.createBleSession(mActivity);
               bleSession.initBluetooth();
               bleSession.startScanBluetoothDevice(buildDefaultScanFilter());
               bleSession.setBleSessionCallback(new BleSessionCallback() {
                    @Override
                    public void onBleLeScan(Device device) {
                         BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
                         Log.e(TAG, bluetoothDevice.getName()+"----------"+bluetoothDevice.getAddress());
                         // The contains check keeps each device once, as judged by equals, however
                         // often it is reported.
                         if (bluetoothDevice != null && !bluetoothDevices.contains(bluetoothDevice)) {
                              Log.e(TAG, "开始扫描" + bluetoothDevice.getName() + "=======" + bluetoothDevice.getAddress());
                              bluetoothDevices.add(bluetoothDevice);
                         }
                    }

                    @Override
                    public void onBluetoothConnectionStateChanged(int state, Exception e) {
                         if (state == BleSession.BLUETOOTH_CONNECTION_STATE_READY) {
                              setConnect(true);
                         } else {
                              setConnect(false);
                         }
                         Log.e(TAG, isConnect() + "连接状态：" + state);
                    }
                    @Override
                    public void onBleScanStateChanged(ScanState scanState) {

                    }
               });
          } catch (Exception e) {
               e.printStackTrace();
          }
     }

     /**
      * Stops the scan but keeps the session open, since connectionScanning connects through it.
      */
     public List<BluetoothDevice> stopScanning(){
          if (bleSession != null) {
               bleSession.stopScanBluetoothDevice();
          }
          Log.e(TAG, "蓝牙"+ bluetoothDevices.size());
          return bluetoothDevices;
     }

     public Function1<BluetoothDevice, Boolean> buildDefaultScanFilter() {
          // Devices without a name cannot match the prefix
          return device -> device.getName() != null && device.getName().startsWith(DEFAULT_SCAN_FILTER_PREFIX);
     }

     /**
      * Closes Bluetooth but keeps the session reference; true only says that a session existed.
      */
     public boolean stop() {
          if (bleSession!=null){
               Log.e(TAG, "stop: ==================");
               bleSession.closeBluetooth();
               return true;
          }else {
               return false;
          }
     }

     /**
      * One callback instance shared by every controller that createMeasure builds.
      */
     private final MeasurementControllerCallback measurementControllerCallback = new MeasurementControllerCallback() {
          @Override
          public void onMeasurementProgressUpdate(float progress) {
               // Stores progress as given; getProgress truncates it, so for example 42.7 reads
               // back as 42.
               setProgress(progress);
               Log.d(TAG, "进度：" + getProgress());
          }

          @Override
          public void onMeasurementDone(MeasurementResult result) {

               if (result != null) {
                    // A non-null result is stored for getResult and the device is disconnected. A
                    // null result is only logged, which leaves mResult null.
                    setResult(result);
                    bleSession.disconnectBluetoothDevice();
                    Log.e(TAG, "测量完成" + result.getMinimumHeartRate() + "---" + result.getMaximumHeartRate() + "---" + result.getAverageHeartRate());
               } else {
                    Log.e(TAG, "测量结果为null");
               }

          }

          @Override
          public void onMeasurementException(Exception exception) {
               // Errors are only logged; progress and result keep their last values.
               Log.e(TAG, "测量出错：" + exception.getMessage());
          }
     };

     public boolean startMeasure() {
          if (measurementController == null) {
               return false;
          } else {
               // Clears the previous result so getResult answers null until this measurement
               // finishes.
               setResult(null);
               // Measurement starts on a new thread so the channel handler returns at once.
               new Thread(() -> measurementController.startMeasurement()).start();
               Log.e(TAG, "开始扫描");
               return true;
          }
     }

     public void stopMeasure() {
          // Without a controller nothing happens, not even the disconnect or the progress reset.
          if (measurementController == null) {
               return;
          } else {
               // The stop runs on its own thread. The disconnect and progress reset below happen
               // right away without waiting for it.
               new Thread(() -> measurementController.stopMeasurement()).start();
          }
          if (bleSession != null) {
               bleSession.disconnectBluetoothDevice();
          }
          setProgress(0.0f);
     }

     public int getProgress() {
          // The cast truncates toward zero.
          return (int) mProgress;
     }

     public void setProgress(float mProgress) {
          this.mProgress = mProgress;
     }

     public MeasurementResult getResult() {
          return mResult;
     }

     public void setResult(MeasurementResult mResult) {
          this.mResult = mResult;
     }

     public boolean isConnect() {
          return isConnect;
     }

     public void setConnect(boolean connect) {
          isConnect = connect;
     }

     public BluetoothDevice getDevice() {
          return device;
     }

     public void setDevice(BluetoothDevice device) {
          this.device = device;
     }
}
