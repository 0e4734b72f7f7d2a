package com.mivorio.dev341420.app596037;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stub feed server: stands in for the podcasts' feed servers, which cannot be had here. It serves
 * the folder stubs/feeds (the stub RSS feeds podcastNNNNN.xml and their short audio files) on
 * http://localhost:8765/, with 404 for a missing file. Test code; tests and the start class call
 * start().
 */
public final class FeedServer {
	public static final int PORT = 8765;
	public static final String ADDRESS = "http://localhost:" + PORT + "/";

	private static HttpServer server;
	private static boolean served;

	private FeedServer() {
	}

	/**
	 * Serves the folder once per JVM. While another process holds the port (another test run on
	 * this machine), it waits for the port, so that each run is served by its own tree.
	 */
	public static synchronized void start() throws IOException {
		if (served) {
			return;
		}
		final File folder = new File(System.getProperty("user.dir"), "stubs/feeds").getCanonicalFile();
		for (long end = System.currentTimeMillis() + 600000; server == null; ) {
			try {
				server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(folder, exchange);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "FeedServer");
			thread.setDaemon(true);
			return thread;
		}));
		// The dispatcher thread takes its daemon flag from the thread that starts the server, so
		// a daemon starter keeps the server from holding the JVM open.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		served = true;
	}

	private static void serve(File folder, HttpExchange exchange) throws IOException {
		try {
			File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String name = file.getName();
			String type = name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, file.length());
			OutputStream out = exchange.getResponseBody();
			Files.copy(file.toPath(), out);
			out.close();
		} finally {
			exchange.close();
		}
	}
}
