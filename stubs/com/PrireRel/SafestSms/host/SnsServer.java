/*
 * Stands in for Amazon SNS, the push service PushMessages talks to through the AWS SDK for Android's
 * AmazonSNSClient: an HTTP server on 127.0.0.1 at a free port answering, in the AWS Query protocol
 * (form-encoded POST in, XML out), the five actions the app calls: CreatePlatformApplication,
 * CreatePlatformEndpoint, ListEndpointsByPlatformApplication, SetEndpointAttributes and Publish.
 * Every answer comes from what it was sent (the region from the request's signature, the names,
 * tokens and messages from its parameters), kept in memory; like SNS it gives the same ARN for the
 * same application or endpoint, and refuses an unknown ARN or a token already registered with other
 * data. The app is pointed at it with the preference PushMessages.SNS_ENDPOINT (endpoint()).
 */
package com.PrireRel.SafestSms.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnsServer
{
	private static final String NAMESPACE = "http://sns.amazonaws.com/doc/2010-03-31/";
	/** The account the ARNs name: this stand-in has one, of the form SNS gives. */
	private static final String ACCOUNT = "000000000000";
	private static final Pattern SCOPE = Pattern.compile("Credential=[^/]*/[0-9]{8}/([^/]+)/sns/");

	/** A refusal, answered as SNS's ErrorResponse. */
	private static class SnsError extends Exception
	{
		final int mStatus;
		final String mCode;

		SnsError(int status, String code, String message)
		{
			super(message);
			mStatus = status;
			mCode = code;
		}
	}

	private final HttpServer mServer;
	/** Application ARN -> its endpoints' ARNs -> their attributes (Token, CustomUserData, Enabled). */
	private final Map<String, Map<String, Map<String, String>>> mApplications = new LinkedHashMap<String, Map<String, Map<String, String>>>();
	/** Target ARN -> the messages published to it. */
	private final Map<String, List<String>> mPublished = new LinkedHashMap<String, List<String>>();
	/** Action -> how many requests of it were answered, refusals included. */
	private final Map<String, Integer> mAnswered = new LinkedHashMap<String, Integer>();

	private SnsServer() throws IOException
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

	/** Starts a server with nothing registered. */
	public static SnsServer start() throws IOException
	{
		SnsServer server = new SnsServer();
		server.mServer.start();
		return server;
	}

	/** The URL to give the SNS client, e.g. http://127.0.0.1:41234 */
	public String endpoint()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/** The attributes of a registered endpoint (Token, CustomUserData, Enabled), or null. */
	public synchronized Map<String, String> endpointAttributes(String endpointArn)
	{
		for (Map<String, Map<String, String>> endpoints : mApplications.values())
		{
			if (endpoints.containsKey(endpointArn))
				return new LinkedHashMap<String, String>(endpoints.get(endpointArn));
		}
		return null;
	}

	/** How many requests of the action were answered, refusals included. */
	public synchronized int answered(String action)
	{
		Integer count = mAnswered.get(action);
		return (count == null) ? 0 : count;
	}

	/** The messages published to a target ARN, in order. */
	public synchronized List<String> published(String targetArn)
	{
		List<String> messages = mPublished.get(targetArn);
		return (messages == null) ? Collections.<String>emptyList() : new ArrayList<String>(messages);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String requestId = UUID.randomUUID().toString();
		int status = 200;
		String xml;
		try
		{
			Map<String, String> params = parseForm(readBody(exchange));
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			Matcher scope = SCOPE.matcher(authorization == null ? "" : authorization);
			// Only the region is read from the Authorization header, and the signature is never
			// checked. A request without that header is answered as us-east-1, where SNS refuses
			// any unsigned request.
			String region = scope.find() ? scope.group(1) : "us-east-1";
			String action = params.get("Action");
			String result;
			synchronized (this)
			{
				mAnswered.put(action, answered(action) + 1);
				result = perform(action, region, params);
			}
			xml = "<" + action + "Response xmlns=\"" + NAMESPACE + "\"><" + action + "Result>" + result
					+ "</" + action + "Result><ResponseMetadata><RequestId>" + requestId
					+ "</RequestId></ResponseMetadata></" + action + "Response>";
		}
		catch (SnsError e)
		{
			status = e.mStatus;
			xml = "<ErrorResponse xmlns=\"" + NAMESPACE + "\"><Error><Type>Sender</Type><Code>" + e.mCode
					+ "</Code><Message>" + escape(e.getMessage()) + "</Message></Error><RequestId>" + requestId
					+ "</RequestId></ErrorResponse>";
		}
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.getResponseHeaders().set("x-amzn-RequestId", requestId);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String perform(String action, String region, Map<String, String> params) throws SnsError
	{
		if ("CreatePlatformApplication".equals(action))
		{
			String name = required(params, "Name");
			// Attributes such as PlatformCredential are ignored here, though SNS requires
			// Attributes for this action.
			String arn = "arn:aws:sns:" + region + ":" + ACCOUNT + ":app/" + required(params, "Platform") + "/" + name;
			if (!mApplications.containsKey(arn))
				mApplications.put(arn, new LinkedHashMap<String, Map<String, String>>());
			return "<PlatformApplicationArn>" + escape(arn) + "</PlatformApplicationArn>";
		}
		if ("CreatePlatformEndpoint".equals(action))
		{
			String applicationArn = required(params, "PlatformApplicationArn");
			String token = required(params, "Token");
			// Any Attributes sent with the request are dropped here, where SNS would set them on
			// the new endpoint.
			String data = params.containsKey("CustomUserData") ? params.get("CustomUserData") : "";
			Map<String, Map<String, String>> endpoints = application(applicationArn);
			for (Map.Entry<String, Map<String, String>> endpoint : endpoints.entrySet())
			{
				if (token.equals(endpoint.getValue().get("Token")))
				{
					if (!data.equals(endpoint.getValue().get("CustomUserData")))
						throw new SnsError(400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint "
								+ endpoint.getKey() + " already exists with the same Token, but different attributes.");
					return "<EndpointArn>" + escape(endpoint.getKey()) + "</EndpointArn>";
				}
			}
			String arn = applicationArn.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			attributes.put("Enabled", "true");
			attributes.put("Token", token);
			attributes.put("CustomUserData", data);
			endpoints.put(arn, attributes);
			return "<EndpointArn>" + escape(arn) + "</EndpointArn>";
		}
		if ("ListEndpointsByPlatformApplication".equals(action))
		{
			// Every endpoint comes back in one answer and no NextToken is ever given, where SNS
			// pages a long list.
			StringBuilder members = new StringBuilder("<Endpoints>");
			for (Map.Entry<String, Map<String, String>> endpoint : application(required(params, "PlatformApplicationArn")).entrySet())
			{
				members.append("<member><EndpointArn>").append(escape(endpoint.getKey())).append("</EndpointArn><Attributes>");
				for (Map.Entry<String, String> attribute : endpoint.getValue().entrySet())
				{
					members.append("<entry><key>").append(attribute.getKey()).append("</key><value>")
							.append(escape(attribute.getValue())).append("</value></entry>");
				}
				members.append("</Attributes></member>");
			}
			return members.append("</Endpoints>").toString();
		}
		if ("SetEndpointAttributes".equals(action))
		{
			String arn = required(params, "EndpointArn");
			Map<String, String> attributes = null;
			for (Map<String, Map<String, String>> endpoints : mApplications.values())
			{
				if (endpoints.containsKey(arn))
					attributes = endpoints.get(arn);
			}
			if (attributes == null)
				throw new SnsError(404, "NotFound", "Endpoint does not exist");
			for (int i = 1; params.containsKey("Attributes.entry." + i + ".key"); i++)
				attributes.put(params.get("Attributes.entry." + i + ".key"), params.get("Attributes.entry." + i + ".value"));
			return "";
		}
		if ("Publish".equals(action))
		{
			String target = params.containsKey("TargetArn") ? params.get("TargetArn") : params.get("TopicArn");
			if (target == null)
				throw new SnsError(400, "InvalidParameter", "Invalid parameter: TopicArn or TargetArn Reason: no value for required parameter");
			// Only endpoint ARNs are known here, so a topic ARN is refused as NotFound. An
			// endpoint whose Enabled is false still takes the message, where SNS refuses it as
			// EndpointDisabled.
			if (endpointAttributes(target) == null)
				throw new SnsError(404, "NotFound", "Endpoint does not exist");
			String message = required(params, "Message");
			// The message is only searched for the text "default", not parsed as JSON the way SNS
			// parses it.
			if ("json".equals(params.get("MessageStructure")) && !message.contains("\"default\""))
				throw new SnsError(400, "InvalidParameter", "Invalid parameter: Message Structure - No default entry in JSON message body");
			if (!mPublished.containsKey(target))
				mPublished.put(target, new ArrayList<String>());
			mPublished.get(target).add(message);
			return "<MessageId>" + UUID.randomUUID() + "</MessageId>";
		}
		throw new SnsError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
	}

	private Map<String, Map<String, String>> application(String arn) throws SnsError
	{
		Map<String, Map<String, String>> endpoints = mApplications.get(arn);
		if (endpoints == null)
			throw new SnsError(404, "NotFound", "PlatformApplication does not exist");
		return endpoints;
	}

	private static String required(Map<String, String> params, String name) throws SnsError
	{
		String value = params.get(name);
		if (value == null)
			throw new SnsError(400, "ValidationError", "1 validation error detected: Value null at '" + name
					+ "' failed to satisfy constraint: Member must not be null");
		return value;
	}

	private static String readBody(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		return (query == null) ? body : (body.length() == 0 ? query : query + "&" + body);
	}

	private static Map<String, String> parseForm(String form)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : form.split("&"))
		{
			if (pair.length() == 0)
				continue;
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			params.put(name, value);
		}
		return params;
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
