/*
 * Stands in for the server that gives the app its ad-pacing profile (TFWebHelper.getGlobalAdProfile):
 * an HTTP server on 127.0.0.1 at a free port that answers a GET of url() with the profile last put
 * into it (a JSON object, the format getGlobalAdProfile parses), and 404 while it has none. It counts
 * the GETs of url(). The app is pointed at it with the preference TFWebHelper.AD_PROFILE_URL.
 */
package com.PrireRel.SafestSms.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AdProfileServer
{
	private static final String PATH = "/ad_profile";

	private final HttpServer mServer;
	private volatile String mProfile;
	private volatile int mRequests;

	private AdProfileServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				answer(exchange);
			}
		});
	}

	/** Starts a server serving no profile yet. */
	public static AdProfileServer start() throws IOException
	{
		AdProfileServer server = new AdProfileServer();
		server.mServer.start();
		return server;
	}

	/** The profile's address, e.g. http://127.0.0.1:41234/ad_profile */
	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
	}

	/** From now on the server answers with this profile. */
	public void setProfile(String json)
	{
		mProfile = json;
	}

	/** How many times the profile was asked for. */
	public int requests()
	{
		return mRequests;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException
	{
		String profile = mProfile;
		boolean asked = "GET".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath());
		if (asked)
			mRequests++;
		boolean found = asked && profile != null;
		byte[] body = (found ? profile : "Not Found").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
