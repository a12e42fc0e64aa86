/*
 * Stands in for the carrier's MMS server (the MMSC) on the host: an HTTP server on 127.0.0.1 at a
 * free port. It keeps each m-send-req posted to it and answers an m-send-conf; it serves a kept
 * message back as an m-retrieve-conf at the content location it gives the message, and makes the
 * m-notification-ind that announces a kept message to a phone. The app reaches it through its APN
 * setting: point apn_mmsc at url(). Stop it when done.
 */
package com.PrireRel.SafestSms.host;

import com.PrireRel.SafestSms.sbTelephony.EncodedStringValue;
import com.PrireRel.SafestSms.sbTelephony.GenericPdu;
import com.PrireRel.SafestSms.sbTelephony.PduParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Mmsc
{
	private final HttpServer mServer;
	private final String mUrl;
	/** The kept messages as m-retrieve-conf; message i is served at url()/i. */
	private final List<GenericPdu> mMessages = new ArrayList<GenericPdu>();

	private Mmsc() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/mms";
		mServer.createContext("/mms", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					answer(exchange);
				}
				finally
				{
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	public static Mmsc start() throws IOException
	{
		return new Mmsc();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/** The MMSC's address, for the APN's apn_mmsc. */
	public String url()
	{
		return mUrl;
	}

	/** Keeps a message (from, subject, a text part and one media part) as if posted; gives its content location. */
	public String deposit(String from, String subject, String text, String contentType, byte[] data)
	{
		GenericPdu message = new GenericPdu();
		message.setFrom(new EncodedStringValue(from));
		message.setSubject(new EncodedStringValue(subject));
		message.addPart(new GenericPdu.Part("text/plain", "text_0.txt", text.getBytes(StandardCharsets.UTF_8)));
		message.addPart(new GenericPdu.Part(contentType, "image_0", data));
		return keep(message);
	}

	/** The messages kept so far, in the order they came. */
	public synchronized List<GenericPdu> messages()
	{
		return new ArrayList<GenericPdu>(mMessages);
	}

	/** The m-retrieve-conf served at a content location, null for none. */
	public synchronized byte[] retrieveConf(String location)
	{
		GenericPdu kept = kept(location);
		if (kept == null)
			return null;
		GenericPdu conf = new GenericPdu();
		conf.setMessageType(GenericPdu.MESSAGE_TYPE_RETRIEVE_CONF);
		conf.setMessageId("M" + location.substring(mUrl.length() + 1));
		conf.setDate(kept.getDate() >= 0 ? kept.getDate() : System.currentTimeMillis() / 1000);
		// This stub leaves out a From of the insert-address token, where a real MMSC puts the
		// sender's own address in its place.
		if (kept.getFrom() != null && !GenericPdu.INSERT_ADDRESS_TOKEN.equals(kept.getFrom().getString()))
			conf.setFrom(kept.getFrom());
		for (EncodedStringValue to : kept.getTo())
			conf.addTo(to);
		conf.setSubject(kept.getSubject());
		conf.setContentType(GenericPdu.CONTENT_TYPE_MULTIPART_MIXED);
		for (GenericPdu.Part part : kept.getParts())
			conf.addPart(part);
		return conf.compose();
	}

	/** The m-notification-ind that tells a phone the message at location waits for it, from the sender, until expirySeconds. */
	public synchronized byte[] notificationInd(String location, String from, long expirySeconds)
	{
		GenericPdu ind = new GenericPdu();
		ind.setMessageType(GenericPdu.MESSAGE_TYPE_NOTIFICATION_IND);
		ind.setTransactionId("N" + location.substring(mUrl.length() + 1));
		ind.setFrom(new EncodedStringValue(from));
		ind.setSubject(kept(location).getSubject());
		ind.setMessageSize(retrieveConf(location).length);
		ind.setExpiry(expirySeconds);
		ind.setContentLocation(location);
		return ind.compose();
	}

	/** The message kept at url()/<index>. */
	private GenericPdu kept(String location)
	{
		if (!location.startsWith(mUrl + "/"))
			return null;
		try
		{
			int index = Integer.parseInt(location.substring(mUrl.length() + 1));
			return (index >= 0 && index < mMessages.size()) ? mMessages.get(index) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private synchronized String keep(GenericPdu message)
	{
		mMessages.add(message);
		return mUrl + "/" + (mMessages.size() - 1);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		byte[] response;
		if ("POST".equals(exchange.getRequestMethod()))
		{
			GenericPdu req = new PduParser(read(exchange.getRequestBody())).parse();
			if (req == null || req.getMessageType() != GenericPdu.MESSAGE_TYPE_SEND_REQ)
			{
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			String location = keep(req);
			GenericPdu conf = new GenericPdu();
			conf.setMessageType(GenericPdu.MESSAGE_TYPE_SEND_CONF);
			conf.setTransactionId(req.getTransactionId());
			conf.setResponseStatus(GenericPdu.RESPONSE_STATUS_OK);
			conf.setMessageId("M" + location.substring(location.lastIndexOf('/') + 1));
			response = conf.compose();
		}
		else
		{
			response = retrieveConf(mUrl + exchange.getRequestURI().getPath().substring("/mms".length()));
			if (response == null)
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
		}
		exchange.getResponseHeaders().set("Content-Type", GenericPdu.CONTENT_TYPE_MMS);
		exchange.sendResponseHeaders(200, response.length);
		OutputStream out = exchange.getResponseBody();
		out.write(response);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int length; (length = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, length);
		in.close();
		return bytes.toByteArray();
	}
}
