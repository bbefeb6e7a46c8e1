/*
 * Reads NMEA text from a USB serial GPS receiver and delivers parsed positions to one listener.
 * startReading chains openConnection, which opens and configures the port, into createReadStream,
 * which reads lines in a blocking loop; each line goes through the parser inherited from
 * NmeaParserFunction, and createPositionConsumer receives the result on the main thread.
 * selectDevice must pick a device and UsbGpsConnectionProvider must set a listener before
 * startReading. disconnect clears the listener, which ends the read loop, and closes the
 * connection and port; it also runs when the stream is disposed or terminates.
 */
package com.lanleria.trawler.services.location.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;

import com.lanleria.core.App;
import com.lanleria.trawler.listeners.PositionListener;
import com.lanleria.trawler.services.location.NmeaParser;
import com.lanleria.trawler.services.location.NmeaParserFunction;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;

public class UsbGpsConnection extends NmeaParserFunction {
	/**
	 * Connects to a USB GPS device through a serial port, reads its NMEA data line by line,
	 * parses it into positions and passes each position to the PositionListener.
	 */
	private UsbDevice usbDevice;
	/**
	 * Doubles as the run flag: the reader thread loops only while it is non-null, and disconnect
	 * clears it from another thread, so it is volatile.
	 */
	private volatile PositionListener positionListener;
	private UsbSerialDevice serialPort;
	private UsbDeviceConnection usbConnection;

	/**
	 * Compares id with the decimal text of each attached device's getDeviceId(), so "1003" matches
	 * the device whose id is 1003; returns null when the USB service is unavailable or nothing
	 * matches.
	 */
	private static UsbDevice findDevice(Context context, String id) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		if (usbManager == null) {
			return null;
		}

		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		for (UsbDevice dev : deviceList.values()) {
			if (id.equals(String.valueOf(dev.getDeviceId()))) {
				return dev;
			}
		}
		return null;
	}

	public static boolean isDevicePresent(Context context, String id) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null)
			return false;

		return (findDevice(context, id) != null);
	}

	/**
	 * Builds the flatMap step that turns the opened port into a stream of text lines, recording
	 * the port in the field so disconnect can close it.
	 */
	private io.reactivex.functions.Function<UsbSerialDevice, io.reactivex.ObservableSource<String>> createReadStream() {
		return new io.reactivex.functions.Function<UsbSerialDevice, io.reactivex.ObservableSource<String>>() {
			@Override
			public io.reactivex.ObservableSource<String> apply(final UsbSerialDevice serialPort) {
				// Only one port is held at a time. An earlier port gets the same syncClose() call
				// disconnect() uses before it is replaced.
				if (UsbGpsConnection.this.serialPort != null) {
					UsbGpsConnection.this.serialPort.syncClose();
				}
				UsbGpsConnection.this.serialPort = serialPort;
				return Observable.create(new ObservableOnSubscribe<String>() {
					@Override
					public void subscribe(ObservableEmitter<String> emitter) throws Exception {

						serialPort.syncOpen();
						// Bytes read after the end of the current line are kept for the next one.
						final StringBuilder pending = new StringBuilder();

						while (positionListener != null) {
							final StringBuilder info = new StringBuilder();
							while (true) {
								// A line ends at each "\n", wherever it falls in a read. An empty
								// read emits an empty string and keeps any partial line pending.
								final int newline = pending.indexOf("\n");
								// Example: pending "$GPGGA,1\r\n$GPR" has its newline at index 9,
								// so info gets "$GPGGA,1\r" (the carriage return stays) and
								// pending keeps "$GPR".
								if (newline >= 0) {
									info.append(pending, 0, newline);
									pending.delete(0, newline + 1);
									break;
								}
								final byte[] buffer = new byte[1024];
								// syncRead returns the byte count; its second argument is a
								// timeout in milliseconds, so each call waits up to 1024 ms for
								// data.
								final int read = serialPort.syncRead(buffer, buffer.length);
								if (read <= 0) {
									break;
								}
								final String result = new String(buffer, 0, read, "utf-8");
								pending.append(result);
							}

							if (positionListener != null) {
								String value = info.toString();
								emitter.onNext(value);
							} else {
								emitter.onComplete();
							}
						}

						if (positionListener == null) {
							emitter.onComplete();
						}

					}
				});
			}
		};
	}

	/**
	 * Emits at most one configured port and then completes; it errors only when the USB service or
	 * the device is missing, with "Manager is null" or "Usb Driver is null".
	 */
	private Observable<UsbSerialDevice> openConnection(final Context context, final UsbDevice usbDevice) {
		return Observable.create(new ObservableOnSubscribe<UsbSerialDevice>() {
			@Override
			public void subscribe(ObservableEmitter<UsbSerialDevice> emitter) {
				final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				if (usbManager == null || usbDevice == null) {
					String message = "Usb Driver";
					if (usbManager == null)
						message = "Manager";
					emitter.onError(new Throwable(message + " is null"));
					return;
				}

				usbConnection = usbManager.openDevice(usbDevice);

				// createUsbSerialDevice gives null for a device without a supported serial driver;
				// the stream then completes with no port and nothing is read.
				final UsbSerialDevice serialPort = UsbSerialDevice.createUsbSerialDevice(UsbGpsConnection.this.usbDevice, usbConnection);


				if (serialPort == null)
					emitter.onComplete();
				else {
					try {
						serialPort.open();
						// 4800 baud, 8 data bits and 1 stop bit; parity 0 and flow control 0 are
						// the library's none and off values.
						serialPort.setBaudRate(4800);
						serialPort.setDataBits(8);
						serialPort.setStopBits(1);
						serialPort.setParity(0);
						serialPort.setFlowControl(0);

						// A NullPointerException during setup skips onNext, so the stream
						// completes without a port.
						emitter.onNext(serialPort);
					} catch (NullPointerException e) {
					} finally {
						emitter.onComplete();
					}

				}

			}
		});
	}

	private void setPositionListener(PositionListener positionListener) {
		this.positionListener = positionListener;
	}

	private io.reactivex.functions.Action createCloseAction() {
		return new io.reactivex.functions.Action() {
			@Override
			public void run() {
				UsbGpsConnection.this.disconnect();
			}
		};
	}

	/**
	 * Reads the volatile listener once, so a disconnect between the check and the call cannot
	 * leave it null.
	 */
	private io.reactivex.functions.Consumer<NmeaParser.NmeaPosition> createPositionConsumer() {
		return new io.reactivex.functions.Consumer<NmeaParser.NmeaPosition>() {
			@Override
			public void accept(NmeaParser.NmeaPosition nmeaPosition) {
				final PositionListener listener = UsbGpsConnection.this.positionListener;
				if (listener != null) {
					listener.onPosition(nmeaPosition);
				}
			}
		};
	}

	/**
	 * Requests access only when it is not already held; the reply is a "USB_PERMISSION" broadcast
	 * limited to this package and handled by UsbPermissionBroadcastReceiver. FLAG_MUTABLE lets the
	 * system add the device and grant extras.
	 */
	public static void requestPermission(Context context, UsbDevice usbDevice) {
		if (context == null || usbDevice == null)
			return;

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null)
			return;

		if (!usbManager.hasPermission(usbDevice)) {
			PendingIntent st = PendingIntent.getBroadcast(context, 0, new Intent(
							"USB_PERMISSION").setPackage(context.getPackageName()),
					PendingIntent.FLAG_MUTABLE);
			usbManager.requestPermission(usbDevice, st);
		}
	}

	/**
	 * Returns null without opening anything when context is null or selectDevice found no device;
	 * disposing the returned Disposable disconnects through doOnDispose.
	 */
	public io.reactivex.disposables.Disposable startReading(Context context) {
		if (context == null || usbDevice == null)
			return null;

		// subscribeOn puts opening and the blocking read on a new thread, where parsing also runs;
		// flatMap with maxConcurrency 1 reads one port at a time, and observeOn hands positions to
		// the main thread with a 100-item buffer.
		Observable<NmeaParser.NmeaPosition> readStream = openConnection(context, usbDevice)
						/* start readStream task */
						.flatMap(createReadStream(), false, 1, 100)
						/* parse new readStream data */
						.map(createParser())
						/* close connection when readStream is empty */
						.doOnDispose(createCloseAction())
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), false, 100)
						/* ignore any readStream subscription errors.. */
						.doOnError(new io.reactivex.functions.Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) {
							}
						})
						/* close connection in the event of an unexpected error */
						.doAfterTerminate(createCloseAction())
						.subscribeOn(io.reactivex.schedulers.Schedulers.newThread());
		return readStream.subscribe(createPositionConsumer());

	}

	/**
	 * Select a device by its USB device id
	 *
	 * @param nameKey the device id, as returned by UsbDevice.getDeviceId()
	 */
	public void selectDevice(String nameKey) {
		// An id with no attached device leaves usbDevice null, so a later startReading returns
		// null.
		Context context = App.appContext;
		if(context == null) return;

		usbDevice = findDevice(context, nameKey);
	}

	/**
	 * Each step is skipped when already null, so repeated calls do nothing more.
	 */
	void disconnect() {
		positionListener = null;
		if (usbConnection != null) {
			usbConnection.close();
			usbConnection = null;
		}
		if (serialPort != null) {
			serialPort.syncClose();
			serialPort = null;
		}
	}

	public static class UsbGpsConnectionProvider {
		/**
		 * One instance per process; each getInstance call replaces its listener, which also
		 * re-arms reading after disconnect cleared it.
		 */
		private static UsbGpsConnection instance = new UsbGpsConnection();
		public static UsbGpsConnection getInstance(PositionListener listener, Context context) {
			instance.setPositionListener(listener);
			return instance;
		}
	}
}
