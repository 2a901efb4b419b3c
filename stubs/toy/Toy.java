package toy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.elretro.ap7.util.UtilEncode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the app's Bluetooth toy, which can't be had here. It plugs into Robolectric's
 * Bluetooth shadows and speaks the toy protocol with the app's own cipher (UtilEncode):
 * - a BLE toy ("ELRETRO-Q1"): advertises the service ServiceBLE scans for, bonds, serves the
 *   notify and write characteristics, answers the handshake ("$aGk=!": "HS=" with its key, whose
 *   last digit is the parity, then its version frame "%...!" to "SN", then its battery level "BA"),
 *   reports its signal strength (read RSSI). A write longer than one BLE packet (20 bytes) does not
 *   arrive, as on a toy with the default ATT MTU.
 * - a classic toy ("ELRETRO"): found by discovery, an SPP socket for ServiceDevice, the same
 *   handshake with "#KEY=VALUE!" lines.
 * It records every vibration frame it receives, decrypted. For what Robolectric lacks on these
 * paths it also sends the system's broadcasts: adapter state changes, bond state changes, a found
 * device, and the link drop when the toy goes out of range.
 */
public final class Toy {

	public static final UUID SERVICE = UUID.fromString("DE3A0001-7100-57EF-9190-F1BE84232730");
	public static final UUID NOTIFY = UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE = UUID.fromString("803C3B1F-D300-1120-0530-33A62B7838C9");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int BLE_PACKET = 20;
	private static final int CHUNK = 16;
	private static final String HELLO = "aGk=";

	private static Toy current;

	private final boolean mbBLE;
	private final Context mContext;
	private final BluetoothAdapter mAdapter;
	private final BluetoothDevice mDevice;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final ExecutorService mRadio = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "toy-radio");
		thread.setDaemon(true);
		return thread;
	});
	private final List<String> mVibrations = Collections.synchronizedList(new ArrayList<>());
	private final Set<ScanCallback> mAnswered = new HashSet<>();

	private volatile boolean mbInRange = true;
	private volatile String msKey = withParity("ELR-4F2A");
	private volatile int mnSignal = -60;
	private int mnAdapterState;
	private int mnBondState;
	private boolean mbFound;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mNotify;
	private String msFrame = "";
	private BluetoothSocket mSocket;
	private volatile boolean mbLinked;

	/** Puts a BLE toy in range (the one the app sets up first). */
	public static Toy inRange() {
		return start(new Toy(true, "ELRETRO-Q1", "E1:E7:70:00:00:01"));
	}

	/** Puts an older, classic (SPP) toy in range. */
	public static Toy classicInRange() {
		return start(new Toy(false, "ELRETRO", "E1:E7:70:00:00:02"));
	}

	private static Toy start(Toy toy) {
		if (current != null) {
			current.mbInRange = false;
			current.mMain.removeCallbacksAndMessages(null);
		}
		current = toy;
		toy.mMain.post(toy::watch);
		return toy;
	}

	private Toy(boolean ble, String name, String address) {
		mbBLE = ble;
		mContext = RuntimeEnvironment.getApplication();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mnAdapterState = mAdapter.getState();
		mDevice = mAdapter.getRemoteDevice(address);
		ShadowBluetoothDevice device = shadowOf(mDevice);
		device.setName(name);
		device.setCreatedBond(true);
		mnBondState = mDevice.getBondState();
		if (ble) {
			device.setGattConnectionInterceptor(this::onGattConnection);
		} else {
			newSocket();
		}
	}

	/** A key ending in its parity digit: the sum of the other bytes modulo 9. */
	public static String withParity(String key) {
		int sum = 0;
		for (byte b : key.getBytes(StandardCharsets.US_ASCII)) {
			sum += b;
		}
		return key + (sum % 9);
	}

	/** The key the toy sends in its handshake reply. */
	public void setKey(String key) {
		msKey = key;
	}

	/** The signal strength the toy reports, in dBm. */
	public synchronized void setSignal(int dBm) {
		mnSignal = dBm;
		if (mGatt != null) {
			shadowOf(mGatt).setRssi(dBm);
		}
	}

	/** The vibration frames received so far, decrypted ("3300,0900", ...), in order. */
	public List<String> vibrations() {
		synchronized (mVibrations) {
			return new ArrayList<>(mVibrations);
		}
	}

	public String name() {
		return mDevice.getName();
	}

	public String address() {
		return mDevice.getAddress();
	}

	/** Whether the app holds a link to the toy. */
	public synchronized boolean isLinked() {
		if (mbBLE && mGatt != null && shadowOf(mGatt).isClosed()) {
			mbLinked = false;
		}
		return mbLinked;
	}

	/** The toy leaves the phone's range: the link drops and scans no longer find it. */
	public synchronized void outOfRange() {
		mbInRange = false;
		if (mbLinked && mbBLE) {
			BluetoothGatt gatt = mGatt;
			mRadio.execute(() -> shadowOf(gatt).notifyDisconnection(address()));
		} else if (mbLinked) {
			mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
		}
		mbLinked = false;
	}

	/** Runs on the main looper: stands in for the system's broadcasts, and answers scans. */
	private void watch() {
		int adapterState = mAdapter.getState();
		if (adapterState != mnAdapterState) {
			mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, mnAdapterState).putExtra(BluetoothAdapter.EXTRA_STATE, adapterState));
			mnAdapterState = adapterState;
		}
		if (mbInRange && mbBLE) {
			answerScans();
			int bondState = mDevice.getBondState();
			if (bondState != mnBondState) {
				if (bondState == BluetoothDevice.BOND_NONE) {
					shadowOf(mDevice).setCreatedBond(true);
				}
				mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
						.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, mnBondState).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
				mnBondState = bondState;
			}
		}
		if (mbInRange && !mbBLE) {
			if (mAdapter.isDiscovering() && !mbFound) {
				mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
						.putExtra(BluetoothDevice.EXTRA_NAME, name()).putExtra(BluetoothDevice.EXTRA_RSSI, (short) mnSignal));
			}
			mbFound = mAdapter.isDiscovering();
		}
		mMain.postDelayed(this::watch, 100);
	}

	private void answerScans() {
		BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
		Set<ScanCallback> active = scanner == null ? new HashSet<>() : new HashSet<>(shadowOf(scanner).getScanCallbacks());
		mAnswered.retainAll(active);
		for (ScanCallback callback : active) {
			if (mAnswered.add(callback)) {
				callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement());
			}
		}
	}

	/** The advertisement: the toy's service UUID and its name. */
	private ScanResult advertisement() {
		byte[] name = name().getBytes(StandardCharsets.US_ASCII);
		ByteBuffer adv = ByteBuffer.allocate(2 + 16 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
		adv.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
		adv.put((byte) (1 + name.length)).put((byte) 0x09).put(name);
		return new ScanResult(mDevice, ScanRecord.parseFromBytes(adv.array()), mnSignal, SystemClock.elapsedRealtimeNanos());
	}

	// ---- BLE ----

	private synchronized void onGattConnection(BluetoothGatt gatt) {
		if (!mbInRange) {
			return;
		}
		mGatt = gatt;
		msFrame = "";
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mNotify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		mNotify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(mNotify);
		service.addCharacteristic(new Inbox());
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(mNotify);
		shadowOf(gatt).setRssi(mnSignal);
		mbLinked = true;
		mRadio.execute(() -> shadowOf(gatt).notifyConnection(address()));
	}

	/** The write characteristic: the shadow reads its value once per write, which is when it arrives. */
	private final class Inbox extends BluetoothGattCharacteristic {
		Inbox() {
			super(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		}

		@Override
		public byte[] getValue() {
			byte[] value = super.getValue();
			if (value != null && value.length <= BLE_PACKET && mbInRange) {
				onBleWrite(new String(value, StandardCharsets.US_ASCII).trim());
			}
			return value;
		}
	}

	private synchronized void onBleWrite(String frame) {
		if (frame.equals("$" + HELLO + "!")) {
			String key = msKey;
			mRadio.execute(() -> notifyFrames("#", new UtilEncode(true).Encrypt("HS=" + key)));
		} else if (frame.startsWith("$") && frame.endsWith("!")) {
			if (decryptMaster(frame.substring(1, frame.length() - 1)).equals("SN")) {
				mRadio.execute(() -> {
					notify("%2.1-Q1!");
					notifyFrames("#", new UtilEncode(true).Encrypt("BA=80"));
				});
			}
		} else if (frame.length() >= 2) {
			String body = frame.substring(1, frame.length() - 1);
			if (frame.startsWith("*")) {
				msFrame = body;
			} else if (frame.startsWith("<")) {
				msFrame += body;
			}
			if (frame.endsWith("!")) {
				mVibrations.add(decryptMaster(msFrame));
				msFrame = "";
			}
		}
	}

	/** Sends a message as notifications of at most one BLE packet each: "#...>", "<...>", "<...!". */
	private void notifyFrames(String first, String text) {
		text = text.replace("\n", "");
		if (text.length() + 2 <= BLE_PACKET) {
			notify(first + text + "!");
			return;
		}
		for (int i = 0; i < text.length(); i += CHUNK) {
			boolean last = i + CHUNK >= text.length();
			notify((i == 0 ? first : "<") + text.substring(i, Math.min(text.length(), i + CHUNK)) + (last ? "!" : ">"));
		}
	}

	private void notify(String frame) {
		BluetoothGatt gatt;
		synchronized (this) {
			gatt = mGatt;
			if (!isLinked() || gatt == null) {
				return;
			}
			mNotify.setValue(frame.getBytes(StandardCharsets.US_ASCII));
		}
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, mNotify);
	}

	private static String decryptMaster(String base64) {
		try {
			return new UtilEncode(true).DecryptMaster(Base64.decode(base64, Base64.DEFAULT));
		} catch (Exception e) {
			return "";
		}
	}

	// ---- classic (SPP) ----

	/** A fresh socket for the next connection (the shadow hands every device the same one). */
	private void newSocket() {
		mSocket = Shadow.newInstanceOf(BluetoothSocket.class);
		shadowOf(mSocket).setOutputStream(new Receiver());
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", mSocket);
	}

	/** The socket's output: each write of the app is one message to the toy. */
	private final class Receiver extends PipedOutputStream {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			if (!mbInRange) {
				throw new IOException("toy out of range");
			}
			mbLinked = true;
			onClassicWrite(new String(bytes, offset, length, StandardCharsets.US_ASCII).trim());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
			synchronized (Toy.this) {
				mbLinked = false;
				if (mbInRange) {
					newSocket();
				}
			}
		}
	}

	private void onClassicWrite(String message) {
		if (message.equals(HELLO)) {
			String key = msKey;
			mRadio.execute(() -> reply(new UtilEncode(true).Encrypt("#HS=" + key + "!")));
			return;
		}
		String text = message.startsWith("*,") ? message : decryptSession(message);
		if (text.equals("$SN!")) {
			mRadio.execute(() -> reply(new UtilEncode(false).Encrypt("#SN=ELR0000172!")));
		} else if (text.startsWith("*,") && text.endsWith(",!")) {
			mVibrations.add(text.substring(2, text.length() - 2));
		}
	}

	/** The session key is the one the toy sent in "HS", which the app keeps (CONST.GetDeviceKey). */
	private static String decryptSession(String base64) {
		try {
			return new UtilEncode(false).Decrypt(Base64.decode(base64, Base64.DEFAULT));
		} catch (Exception e) {
			return "";
		}
	}

	private void reply(String base64) {
		BluetoothSocket socket = mSocket;
		try {
			PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
			feeder.write(base64.getBytes(StandardCharsets.US_ASCII));
			feeder.flush();
		} catch (IOException e) {
			// the app has closed the link
		}
	}
}
