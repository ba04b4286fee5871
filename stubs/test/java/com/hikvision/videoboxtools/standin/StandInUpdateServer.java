/*
 * Stand-in for the app's update server (no address of it is known). It answers the app's
 * UpdateUtils.checkUpdate on a loopback address: up to date when asked about the latest version
 * it holds, else that newer version with its change log. Point Constants.UPDATE_SERVER at url().
 */
package com.hikvision.videoboxtools.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInUpdateServer implements Closeable {

	private final HttpServer server;
	private final String latestVersion;
	private final String changeLog;

	public StandInUpdateServer(String address, String latestVersion, String changeLog) throws IOException {
		this.latestVersion = latestVersion;
		this.changeLog = changeLog;
		server = HttpServer.create(new InetSocketAddress(address, 0), 0);
		server.createContext("/update", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = answer(exchange.getRequestURI()).getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/update";
	}

	private String answer(URI uri) throws IOException {
		String asked = "";
		for (String pair : uri.getRawQuery().split("&")) {
			if (pair.startsWith("version=")) {
				asked = URLDecoder.decode(pair.substring(8), "UTF-8");
			}
		}
		try {
			JSONObject json = new JSONObject();
			json.put("latestVersionName", latestVersion);
			if (asked.equals(latestVersion)) {
				json.put("updateType", 0);
			} else {
				json.put("updateType", 1);
				json.put("changLog", changeLog);
				json.put("apkUrl", url() + "/app.apk");
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
