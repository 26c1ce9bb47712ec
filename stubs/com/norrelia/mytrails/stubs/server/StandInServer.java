// Local stand-in for every outside web server the app calls (see README.md here). One HTTP server
// on 127.0.0.1 serves all hosts: with the system property mytrails.stub.url set to its base URL,
// the app sends each request here with the host it meant in the header X-Original-Host (and the
// scheme in X-Original-Scheme), and the request is answered by the family that stands in for it.
package com.norrelia.mytrails.stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StandInServer {
	private final ServerSocket serverSocket;
	private final ExecutorService pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "stand-in");
			thread.setDaemon(true);
			return thread;
		}
	});

	private StandInServer(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	/**
	 * Starts the stand-ins on 127.0.0.1 with no accounts, tracks or subscriptions. Port 0 takes a
	 * free port; baseUrl() is then the value for the system property mytrails.stub.url.
	 */
	public static StandInServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		GeoStandIn.reset();
		VendorStandIn.reset();
		TrackStandIn.reset();
		DropboxStandIn.reset();
		final StandInServer server = new StandInServer(port);
		Thread acceptor = new Thread("stand-in accept") {
			@Override
			public void run() {
				while (!server.serverSocket.isClosed()) {
					try {
						final Socket socket = server.serverSocket.accept();
						server.pool.execute(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						});
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
		pool.shutdownNow();
	}

	/** One request per connection, answered by the first family that knows its host and path. */
	private static void serve(Socket socket) {
		try {
			StandInRequest r = new StandInRequest(new BufferedInputStream(socket.getInputStream()), new BufferedOutputStream(socket.getOutputStream()),
					socket.getInetAddress());
			System.out.println("STAND-IN " + r.method + " " + r.scheme + "://" + r.host + r.path);
			try {
				if (!(WebStandIn.handle(r) || GeoStandIn.handle(r) || VendorStandIn.handle(r) || TrackStandIn.handle(r) || DropboxStandIn.handle(r) || TileStandIn.handle(r)))
					r.text(404, "No stand-in for " + r.host + r.path);
			} catch (Exception e) {
				r.text(500, "Stand-in failed: " + e);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Stand-ins on " + server.baseUrl() + " (run the app with -Dmytrails.stub.url=" + server.baseUrl() + ")");
		Thread.currentThread().join();
	}
}
