/*
 * Stand-in for the TV set-top box (a device; not rebuilt). It plays the box's network part on one
 * loopback address so that the phone app and its tests run on this machine: discovery replies,
 * the service list, keep-alive echo, the vinput port, the push port and an FTP server. It records
 * what it receives, and can push the box's own messages (text input, playback progress) to the
 * phone. Wire formats come from the project's own message classes. Boxes running at once share
 * one network: each answers a discovery request that reaches any of them, as on a real network
 * where the request goes to all boxes.
 */
package com.hikvision.videoboxtools.standin;

import com.hikvision.multiscreen.protocol.message.DefaultResponseMessage;
import com.hikvision.multiscreen.protocol.message.DeviceServiceMessage;
import com.hikvision.multiscreen.protocol.message.HikInfoRequestMessage;
import com.hikvision.multiscreen.protocol.message.HikInfoResponseMessage;
import com.hikvision.multiscreen.protocol.message.HikPipRequest;
import com.hikvision.multiscreen.protocol.message.MouseRequest;
import com.hikvision.multiscreen.protocol.message.MulticastMessage;
import com.hikvision.multiscreen.protocol.message.NotifyInputRequestMessage;
import com.hikvision.multiscreen.protocol.message.PlayMediaMessage;
import com.hikvision.multiscreen.protocol.message.PlayMediaResponseMessage;
import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.multiscreen.protocol.message.PushMessageHead;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class StandInBox implements Closeable {

	public static final int DISCOVERY_PORT = 2012;
	public static final int SERVICE_LIST_PORT = 8820;
	public static final int CHECK_NETWORK_PORT = 8821;
	public static final int VINPUT_PORT = 8822;
	public static final int PHONE_PUSH_PORT = 8867;

	public final String address;
	public final String name;
	public final String model;
	public final String serial;
	public final String productType;
	/** Root of the FTP server's files. */
	public final File ftpRoot;

	/** Decoded vinput requests: "key 19 1", "mouse 0 1.0 2.0", "touch 1 x0 y0 x1 y1", "pip 3". */
	public final LinkedBlockingQueue<String> vinput = new LinkedBlockingQueue<String>();
	/** Push requests read from the phone. */
	public final LinkedBlockingQueue<PushMessage> pushes = new LinkedBlockingQueue<PushMessage>();
	/** Bytes fetched from each media URL the phone pushed. */
	public final LinkedBlockingQueue<byte[]> fetched = new LinkedBlockingQueue<byte[]>();

	/** Names of the files stored over FTP, in order. */
	public final LinkedBlockingQueue<String> stored = new LinkedBlockingQueue<String>();
	/** FTP sessions open now. */
	public final AtomicInteger ftpSessions = new AtomicInteger();

	/** Volume and security mode, as a 1000 request leaves them. */
	public volatile int maxVolume = 15, curVolume = 5, security = HikInfoResponseMessage.SECURITY_MODE_NOGUARD;
	/** While false, keep-alive probes are not answered (the box seems gone). */
	public volatile boolean echoing = true;
	/** While false, 1000 requests are recorded but neither applied nor answered. */
	public volatile boolean answering = true;
	/** While true, files sent over FTP are refused (the box's storage is full). */
	public volatile boolean refusingFiles;

	/** The boxes running, as on one network: a discovery request that reaches one reaches all. */
	private static final List<StandInBox> NETWORK = new CopyOnWriteArrayList<StandInBox>();

	private final List<Closeable> sockets = new ArrayList<Closeable>();
	private DatagramSocket discovery;
	private final List<Thread> threads = new ArrayList<Thread>();
	private ServerSocket pushSocket;
	private FtpServer ftp;

	/** An R1 box when r1, else an R2 box, on the loopback address given. */
	public static StandInBox start(String address, boolean r1, String name, String serial) throws Exception {
		StandInBox box = new StandInBox(address, name, r1 ? "R1-100" : "R2-200", serial, r1 ? "R1" : "R2");
		box.startAll();
		return box;
	}

	private StandInBox(String address, String name, String model, String serial, String productType)
			throws IOException {
		this.address = address;
		this.name = name;
		this.model = model;
		this.serial = serial;
		this.productType = productType;
		this.ftpRoot = Files.createTempDirectory("standin-box-ftp").toFile();
		// the box's storage, under which the phone makes /sdcard/DCIM
		new File(ftpRoot, "sdcard").mkdir();
	}

	private void startAll() throws Exception {
		InetAddress ip = InetAddress.getByName(address);
		discovery = udp(ip, DISCOVERY_PORT);
		final DatagramSocket keepAlive = udp(ip, CHECK_NETWORK_PORT);
		final DatagramSocket input = udp(ip, VINPUT_PORT);
		final ServerSocket services = new ServerSocket();
		services.setReuseAddress(true);
		services.bind(new InetSocketAddress(ip, SERVICE_LIST_PORT));
		sockets.add(services);
		pushSocket = new ServerSocket(0, 10, ip);
		sockets.add(pushSocket);

		loop("discovery", new Body() {
			public void run() throws IOException {
				DatagramPacket p = receive(discovery);
				MulticastMessage request = MulticastMessage.fromByteArray(Arrays.copyOf(p.getData(), p.getLength()));
				if (request.mType != MulticastMessage.TYPE_REQUEST || request.mBody == null
						|| !"getDeviceIp".equals(new String(request.mBody, "UTF-8"))) {
					return;
				}
				for (StandInBox box : NETWORK) {
					box.answer(request.mRequestId, p.getSocketAddress());
				}
			}
		});
		loop("keep-alive", new Body() {
			public void run() throws IOException {
				DatagramPacket p = receive(keepAlive);
				if (echoing) {
					keepAlive.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
				}
			}
		});
		loop("vinput", new Body() {
			public void run() throws IOException {
				DatagramPacket p = receive(input);
				vinput.add(decodeVinput(Arrays.copyOf(p.getData(), p.getLength())));
			}
		});
		loop("services", new Body() {
			public void run() throws IOException {
				Socket s = services.accept();
				try {
					DeviceServiceMessage.fromInputStream(new DataInputStream(s.getInputStream()));
					DeviceServiceMessage reply = new DeviceServiceMessage(null);
					reply.mType = DeviceServiceMessage.TYPE_RESPONSE;
					reply.mBody = servicesXml().getBytes("UTF-8");
					s.getOutputStream().write(reply.getBytes());
				} finally {
					s.close();
				}
			}
		});
		loop("push", new Body() {
			public void run() throws IOException {
				Socket s = pushSocket.accept();
				try {
					s.setSoTimeout(3000);
					handlePush(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
				} finally {
					s.close();
				}
			}
		});

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(address);
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("EzvizR1");
		user.setPassword(serial);
		user.setHomeDirectory(ftpRoot.getAbsolutePath());
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("record", new DefaultFtplet() {
			@Override
			public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
				if (!refusingFiles) {
					return FtpletResult.DEFAULT;
				}
				session.write(new DefaultFtpReply(FtpReply.REPLY_552_REQUESTED_FILE_ACTION_ABORTED_EXCEEDED_STORAGE,
						"storage full"));
				return FtpletResult.SKIP;
			}

			@Override
			public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
				stored.add(request.getArgument());
				return FtpletResult.DEFAULT;
			}

			@Override
			public FtpletResult onConnect(FtpSession session) {
				ftpSessions.incrementAndGet();
				return FtpletResult.DEFAULT;
			}

			@Override
			public FtpletResult onDisconnect(FtpSession session) {
				ftpSessions.decrementAndGet();
				return FtpletResult.DEFAULT;
			}
		});
		factory.setFtplets(ftplets);
		ftp = factory.createServer();
		ftp.start();
		NETWORK.add(this);
	}

	private void answer(long requestId, SocketAddress phone) throws IOException {
		MulticastMessage reply = new MulticastMessage();
		reply.mRequestId = requestId;
		reply.mType = MulticastMessage.TYPE_RESPONSE;
		reply.mBody = productType.getBytes("UTF-8");
		reply.mDeviceName = name + "/" + model + "/" + serial;
		byte[] data = reply.getBytes();
		discovery.send(new DatagramPacket(data, data.length, phone));
	}

	public String servicesXml() {
		return "<Services><Service name=\"checknetwork\" port=\"" + CHECK_NETWORK_PORT
				+ "\"/><Service name=\"vinput\" port=\"" + VINPUT_PORT
				+ "\"/><Service name=\"pushserver\" port=\"" + pushSocket.getLocalPort()
				+ "\"/><Service name=\"" + name + "\" port=\"-1\"/><Service name=\"" + productType
				+ "\" port=\"-2\"/><Service name=\"" + serial + "\" port=\"-3\"/><Service name=\"" + serial
				+ "\" port=\"-4\"/><Service name=\"2\" port=\"0\"/><Service name=\"" + model
				+ "\" port=\"-5\"/></Services>";
	}

	private void handlePush(DataInputStream in, DataOutputStream out) throws IOException {
		PushMessageHead head = new PushMessageHead();
		head.readInputMsg(in);
		PushMessage reply;
		if (head.getType() == 1000) {
			HikInfoRequestMessage request = new HikInfoRequestMessage();
			request.readBody(in);
			pushes.add(request);
			if (!answering) {
				return;
			}
			if (request.requestType == HikInfoRequestMessage.INFO_RQUEST_SET_VOLUME) {
				curVolume = request.curVolume;
			} else if (request.requestType == HikInfoRequestMessage.INFO_RQUEST_SET_MODE) {
				security = request.mode;
			}
			HikInfoResponseMessage info = new HikInfoResponseMessage();
			info.setInfo(maxVolume, curVolume, security);
			reply = info;
			reply.setHead(type(1001));
		} else if (head.getType() == 773) {
			PlayMediaMessage request = new PlayMediaMessage();
			request.readBody(in);
			pushes.add(request);
			PlayMediaResponseMessage played = new PlayMediaResponseMessage();
			played.setAllTime(request.getAllTime());
			played.setTime(request.getTime());
			reply = played;
			reply.setHead(type(1010));
			if (request.getControl() == PlayMediaMessage.CONTROL_PLAY && request.getUrl() != null) {
				fetchLater(request.getUrl());
			}
		} else {
			PushMessage request = readOther(head, in);
			pushes.add(request);
			reply = new DefaultResponseMessage();
			reply.setHead(type(769));
		}
		reply.sendOutputMsg(out);
		out.flush();
	}

	private PushMessage readOther(PushMessageHead head, DataInputStream in) throws IOException {
		PushMessage request;
		if (head.getType() == 1003) {
			request = new NotifyInputRequestMessage();
			request.readBody(in);
		} else {
			// Body unknown to the box: kept as the head alone.
			request = new DefaultResponseMessage();
		}
		request.setHead(head);
		return request;
	}

	private void fetchLater(final String url) {
		Thread t = new Thread("standin-fetch") {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						bytes.write(buf, 0, n);
					}
					in.close();
					fetched.add(bytes.toByteArray());
				} catch (IOException e) {
					fetched.add(new byte[0]);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static String decodeVinput(byte[] data) {
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		short type = b.getShort(4);
		b.position(12);
		switch (type) {
		case 2:
			HikPipRequest key = HikPipRequest.fromBytes(data);
			return "key " + key.getKeyValue() + " " + key.getUpdownState();
		case 3:
			MouseRequest mouse = MouseRequest.fromBytes(data);
			return "mouse " + mouse.mClickType + " " + mouse.mDx + " " + mouse.mDy;
		case 500:
			return "touch " + b.getInt() + " " + b.getInt() + " " + b.getInt() + " " + b.getInt() + " " + b.getInt();
		case 600:
			return "pip " + HikPipRequest.fromBytes(data).getKeyValue();
		default:
			return "type " + type;
		}
	}

	/** Pushes the box's 1003 input start, with the text already in the box's field. */
	public PushMessage inputStart(String text) throws IOException {
		NotifyInputRequestMessage m = new NotifyInputRequestMessage();
		m.notifyType = NotifyInputRequestMessage.INPUT_START;
		m.stbInputInitialContext = text;
		return pushToPhone(m);
	}

	/** Pushes the box's 1003 input end (the box closed its text field). */
	public PushMessage inputEnd() throws IOException {
		NotifyInputRequestMessage m = new NotifyInputRequestMessage();
		m.notifyType = NotifyInputRequestMessage.INPUT_STB_END;
		return pushToPhone(m);
	}

	/** Pushes 773 playback progress of the video the box plays. */
	public PushMessage progress(int control, int time, int allTime) throws IOException {
		PlayMediaMessage m = new PlayMediaMessage();
		m.setMediaType(PlayMediaMessage.MEDIA_TYPE_VEDIO);
		m.setControl(control);
		m.setTime(time);
		m.setAllTime(allTime);
		return pushToPhone(m);
	}

	private PushMessage pushToPhone(PushMessage m) throws IOException {
		Socket s = new Socket();
		try {
			s.bind(new InetSocketAddress(address, 0));
			s.connect(new InetSocketAddress("127.0.0.1", PHONE_PUSH_PORT), 2000);
			s.setSoTimeout(3000);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			m.sendOutputMsg(out);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			PushMessageHead head = new PushMessageHead();
			try {
				head.readInputMsg(in);
			} catch (EOFException noAnswer) {
				return null;
			}
			DefaultResponseMessage reply = new DefaultResponseMessage();
			reply.setHead(head);
			reply.readBody(in);
			return reply;
		} finally {
			s.close();
		}
	}

	/** The next decoded vinput request, or null after the timeout. */
	public String nextVinput(long millis) throws InterruptedException {
		return vinput.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** The next push request of the given type, or null after the timeout. */
	@SuppressWarnings("unchecked")
	public <T extends PushMessage> T nextPush(int type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (PushMessage m; (m = pushes.poll(Math.max(1, end - System.currentTimeMillis()),
				TimeUnit.MILLISECONDS)) != null;) {
			if (m.getHead().getType() == type) {
				return (T) m;
			}
		}
		return null;
	}

	@Override
	public void close() {
		NETWORK.remove(this);
		if (ftp != null) {
			ftp.stop();
		}
		for (Closeable c : sockets) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
		// a socket closed while a thread waits on it is let go only when that thread leaves
		for (Thread t : threads) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	private static PushMessageHead type(int type) {
		PushMessageHead head = new PushMessageHead();
		head.setType(type);
		return head;
	}

	private DatagramSocket udp(InetAddress ip, int port) throws IOException {
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(ip, port));
		sockets.add(s);
		return s;
	}

	private static DatagramPacket receive(DatagramSocket s) throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		s.receive(p);
		return p;
	}

	private interface Body {
		void run() throws IOException;
	}

	private void loop(String what, final Body body) {
		Thread t = new Thread("standin-" + what) {
			@Override
			public void run() {
				while (true) {
					try {
						body.run();
					} catch (IOException e) {
						if (isClosed()) {
							return;
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		threads.add(t);
	}

	private boolean isClosed() {
		return pushSocket.isClosed();
	}
}
