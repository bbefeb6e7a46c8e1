/*
 * Streams position fixes from a paired Bluetooth GPS device over a serial socket. InstanceFactory
 * hands out one shared instance after storing the system Bluetooth adapter in it, and can ask the
 * user to turn Bluetooth on. The adapter is then used to list bonded devices and find one by
 * address. startStreaming connects a socket on a new thread and reads the socket stream every 100
 * ms as raw text chunks. It parses those chunks into NMEA positions and delivers each one to a
 * listener on the main thread. The adapter, socket and stream are fields of the shared instance,
 * so a new connection or a disconnect affects every caller holding it.
 */
package com.lanleria.trawler.services.location.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.lanleria.core.App;
import com.lanleria.core.helpers.SnackbarHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.listeners.PositionListener;
import com.lanleria.trawler.listeners.StatusListener;
import com.lanleria.trawler.services.location.NmeaParser;
import com.lanleria.trawler.services.location.NmeaParserFunction;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BluetoothGpsSource extends NmeaParserFunction {
    /**
     * Set by resolve. While it is null, getPairedDevices returns an empty set, so no device can be
     * found.
     */
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    /**
     * Stream of the connected socket. It is set at the end of a successful connect and cleared by
     * closeStream.
     */
    private InputStream inputStream;

    /**
     * The field is cleared in finally, so even a close that throws leaves no stale stream for the
     * next connect or disconnect to close again.
     */
    private void closeStream() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                inputStream = null;
            }
        } else {
            inputStream = null;
        }
    }

    /**
     * Wraps disconnect so the streaming chain can run it both when the subscriber disposes and
     * after the chain ends by completion or error.
     */
    private io.reactivex.functions.Action createDisconnectTask() {
        return new io.reactivex.functions.Action() {
            @Override
            public void run() {
                BluetoothGpsSource.this.disconnect();
            }
        };
    }

    /**
     * Creates an RFCOMM client socket for the service record with this fixed UUID; nothing is
     * connected until connect is called on the returned socket.
     */
    @SuppressLint("MissingPermission")
    private BluetoothSocket createSocket(BluetoothDevice device) throws IOException, IllegalArgumentException {
        UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        return device.createRfcommSocketToServiceRecord(SERIAL_UUID);
    }

    /**
     * Maps the single stream emitted by a connection to a timer-driven sequence, turning each tick
     * into one blocking readChunk call, so at most one chunk is read per tick.
     */
    private Function<InputStream, io.reactivex.ObservableSource<String>> createLineReader(final Observable<Long> timer) {
        return new Function<InputStream, io.reactivex.ObservableSource<String>>() {
            @Override
            public io.reactivex.ObservableSource<String> apply(final InputStream stream) {
                return timer.map(new Function<Long, String>() {
                    @Override
                    public String apply(Long tick) {
                        return BluetoothGpsSource.this.readChunk(stream);
                    }
                });
            }
        };
    }

    /**
     * Returns up to 1024 bytes decoded with the platform charset. Chunks follow read boundaries,
     * not NMEA lines, so one sentence may span two chunks. An IOException is rethrown unchecked so
     * the stream ends with an error.
     */
    private String readChunk(InputStream stream) {
        byte[] buffer = new byte[1024];
        String buffered = "";

        try {
            int bytes = stream.read(buffer);
            buffered = new String(buffer, 0, bytes);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        return buffered;
    }

    /**
     * The flag's onStart records that the enable-Bluetooth request was already made, and isReady
     * reports that, so resolve prompts at most once for each flag object.
     */
    public static StatusListener createCancelFlag() {
        return new StatusListener() {
            private boolean cancelled = false;

            @Override
            public void onStart() {
                this.cancelled = true;
            }

            @Override
            public boolean isReady() {
                return this.cancelled;
            }
        };
    }

    /**
     * Emits the connected socket's input stream once and then completes, or ends with an error
     * when no socket can be created or the stream cannot be obtained.
     */
    private Observable<InputStream> connectObservable(final BluetoothDevice device) {
        return Observable.create(new ObservableOnSubscribe<InputStream>() {
            @SuppressLint("MissingPermission")
            public void subscribe(ObservableEmitter<InputStream> emitter) {
                // A stream or socket left from an earlier connection is closed first, so only one
                // connection is held at a time.
                if ((BluetoothGpsSource.this.socket != null) || (BluetoothGpsSource.this.inputStream != null)) {
                    BluetoothGpsSource.this.disconnect();
                }

                InputStream result = null;
                BluetoothSocket socket = null;

                // Keeps retrying until a socket connects, no socket can be created or the
                // subscriber disposes
                while (true) {
                    if (emitter.isDisposed()) {
                        break;
                    }

                    // A fresh socket is created on every attempt, because a socket whose connect
                    // failed is closed below and cannot be connected again.
                    try {
                        socket = BluetoothGpsSource.this.createSocket(device);
                    } catch (IllegalArgumentException | IOException ex) {
                        ex.printStackTrace();
                        socket = null;
                        // The error goes to the subscriber and socket stays null, which makes the
                        // loop stop at the check below.
                        emitter.onError(ex);
                    }

                    BluetoothAdapter adapter = ((BluetoothManager)App.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    // Discovery is cancelled before each connect attempt, since a running device
                    // scan slows down or disturbs a new connection.
                    adapter.cancelDiscovery();
                    if (socket == null) {
                        break;
                    }

                    try {
                        socket.connect();
                        break;
                    } catch (IOException ex) {
                        // After a failed connect the socket is closed and the loop tries again.
                        // This repeats for as long as the device refuses and the subscriber stays
                        // subscribed.
                        try {
                            socket.close();
                        } catch (IOException ex2) {
                            emitter.onError(ex2);
                        }
                    }
                }

                try {
                    // If the loop ended by disposal or by a failed socket creation, socket is null
                    // or unconnected, and nothing is emitted.
                    if ((socket != null) && socket.isConnected()) {
                        result = socket.getInputStream();
                    }

                    // Stored so disconnect can close it later. It stays null when no stream was
                    // obtained.
                    BluetoothGpsSource.this.inputStream = result;
                    if (result != null) {
                        emitter.onNext(result);
                        // Completing right after the single item lets flatMap treat the source as
                        // finished while the inner reader for that stream keeps running.
                        emitter.onComplete();
                    } else if ((socket != null) && socket.isConnected()) {
                        socket.close();
                    }
                } catch (Exception ex) {
                    // Any failure while getting the stream or closing the socket clears the stored
                    // stream and passes the error to the subscriber.
                    BluetoothGpsSource.this.closeStream();
                    emitter.onError(ex);
                }
            }
        });
    }

    /**
     * Forwards each parsed position to the listener; because of observeOn in startStreaming this
     * runs on the main thread.
     */
    private io.reactivex.functions.Consumer<NmeaParser.NmeaPosition> createPositionConsumer(final PositionListener positionListener) {
        return new io.reactivex.functions.Consumer<NmeaParser.NmeaPosition>() {
            public void accept(NmeaParser.NmeaPosition position) {
                positionListener.onPosition(position);
            }
        };
    }

    private void setAdapter(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Emits the first tick at once, then every 100 ms. Observable.interval emits on the
     * computation scheduler by default, so the reads and the parsing run there, not on the connect
     * thread.
     */
    private Observable<Long> createPollTimer() {
        return Observable.interval(0L, 100L, TimeUnit.MILLISECONDS);
    }

    /**
     * Private, so instances come only from InstanceFactory.
     */
    private BluetoothGpsSource() { }

    public static class InstanceFactory {
        /**
         * The single instance is created when the factory class loads and is shared by all
         * callers.
         */
        private static final BluetoothGpsSource instance = new BluetoothGpsSource();

        public static BluetoothGpsSource getInstance() {
            return instance;
        }

        public static BluetoothGpsSource obtain(StatusListener cancelFlag) {
            return obtainWithActivity(cancelFlag, null);
        }

        /**
         * Returns null when the device has no Bluetooth adapter. The snackbar telling the user
         * this is shown only when an activity is given.
         */
        public static BluetoothGpsSource obtainWithActivity(StatusListener cancelFlag, Activity activity) {
            BluetoothGpsSource result = InstanceFactory.resolve(cancelFlag, activity);
            if ((result == null) && (activity != null)) {
                SnackbarHelper.updateSnackbar("Device does not support Bluetooth!",
                        Snackbar.make(activity.findViewById(R.id.widget_snackbar_message_control), "", BaseTransientBottomBar.LENGTH_INDEFINITE));
            }

            return result;
        }

        @SuppressLint("MissingPermission")
        private static BluetoothGpsSource resolve(StatusListener cancelFlag, Activity activity) {
            BluetoothGpsSource instance = BluetoothGpsSource.InstanceFactory.getInstance();

            BluetoothAdapter adapter = ((BluetoothManager)App.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (adapter == null) {
                return null;
            }

            // The enable prompt is shown only if there is a focused activity, the adapter is off
            // and the flag is unset. Its result comes back to the activity with request code 1000,
            // and the flag is then set so a later call with the same flag does not prompt again.
            if ((activity != null) && !adapter.isEnabled() && activity.hasWindowFocus() && !cancelFlag.isReady()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(intent, 1000);
                cancelFlag.onStart();
            }

            // The instance is returned even while Bluetooth is still off, and the adapter is
            // stored again on every call.
            instance.setAdapter(adapter);
            return instance;
        }
    }

    @SuppressLint("MissingPermission")
    public Set<BluetoothDevice> getPairedDevices() {
        if (adapter != null) {
            return adapter.getBondedDevices();
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Compares addresses by exact string against the bonded devices. If several match, the last
     * one wins. It returns null when none match, when the adapter is unset or when the address is
     * null.
     */
    @SuppressLint("MissingPermission")
    public BluetoothDevice findDeviceByAddress(String deviceAddress) {
        Set<BluetoothDevice> devices = getPairedDevices();

        BluetoothDevice selectedDevice = null;
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(deviceAddress)) {
                selectedDevice = device;
            }
        }

        return selectedDevice;
    }

    /**
     * Package-private so the service can end a stream. It can be called repeatedly, since each
     * field is set to null after its close attempt.
     */
    void disconnect() {
        closeStream();
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                socket = null;
            }
        } else {
            socket = null;
        }
    }

    /**
     * The subscription work, including the blocking connect loop, runs on a new thread because of
     * subscribeOn. The connection's stream becomes a 100 ms polling reader, with flatMap limited
     * to one inner source and a buffer of 100. Chunks are parsed to positions and switched to the
     * main thread with a buffer of 100. disconnect runs both on dispose and after termination.
     * Errors are swallowed and turned into plain completion, so the listener never hears of
     * failures. Disposing the returned object stops polling and closes the connection.
     */
    public io.reactivex.disposables.Disposable startStreaming(BluetoothDevice device, PositionListener positionListener) {
        return this.connectObservable(device)
                .flatMap(this.createLineReader(this.createPollTimer()), false, 1, 100).map(NmeaParserFunction.createParser())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), false, 100).subscribeOn(io.reactivex.schedulers.Schedulers.newThread()).doOnDispose(this.createDisconnectTask())
                .doAfterTerminate(this.createDisconnectTask()).onErrorResumeNext(Observable.empty()).subscribe(this.createPositionConsumer(positionListener));
    }
}
