package com.welnenia.freerdpcore.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local port forwarding: once the proxy for a host is started, each port of that host asked for
 * through GetPortMap gets a 127.0.0.1 port whose connections are relayed to host:port.
 */
public class GNTKProProxy extends Service {
	private static final String TAG = "GNTKProProxy";

	/** host -> (remote port -> local listening socket) */
	private static final Map<String, Map<Integer, ServerSocket>> proxies = new ConcurrentHashMap<String, Map<Integer, ServerSocket>>();

	public class GNTKProProxyBinder extends Binder {
		/** Starts the proxy for this host; a host already started keeps what runs. */
		public void StartProxy(String address) {
			proxies.putIfAbsent(address, new ConcurrentHashMap<Integer, ServerSocket>());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new GNTKProProxyBinder();
	}

	/** The 127.0.0.1 port that forwards to host:port, or 0 while no proxy runs for the host. */
	public static int GetPortMap(String host, int port) {
		Map<Integer, ServerSocket> ports = proxies.get(host);
		if (ports == null) {
			return 0;
		}
		synchronized (ports) {
			ServerSocket listener = ports.get(port);
			if (listener == null || listener.isClosed()) {
				try {
					listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
				} catch (IOException e) {
					Log.w(TAG, "listen: " + e);
					return 0;
				}
				ports.put(port, listener);
				startAccepting(listener, host, port);
			}
			return listener.getLocalPort();
		}
	}

	private static void startAccepting(final ServerSocket listener, final String host, final int port) {
		Thread acceptThread = new Thread("proxy " + host + ":" + port) {
			@Override
			public void run() {
				while (!listener.isClosed()) {
					try {
						Socket client = listener.accept();
						Socket remote;
						try {
							remote = new Socket(host, port);
						} catch (IOException e) {
							Log.w(TAG, "connect " + host + ":" + port + ": " + e);
							client.close();
							continue;
						}
						relay(client, remote);
						relay(remote, client);
					} catch (IOException e) {
						Log.w(TAG, "accept: " + e);
						return;
					}
				}
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Copies bytes from one socket to the other until either side closes. */
	private static void relay(final Socket from, final Socket to) {
		Thread pump = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						out.flush();
					}
					to.shutdownOutput();
					// the second direction to end closes both sockets
					if (from.isOutputShutdown()) {
						closeQuietly(from);
						closeQuietly(to);
					}
				} catch (IOException e) {
					closeQuietly(from);
					closeQuietly(to);
				}
			}
		};
		pump.setDaemon(true);
		pump.start();
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			Log.w(TAG, "close: " + e);
		}
	}
}
