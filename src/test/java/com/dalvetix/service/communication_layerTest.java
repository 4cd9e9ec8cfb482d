/*
 * Starts the partner_api program as a child JVM on a free loopback port and waits until it accepts
 * connections. It then trusts that program's key store and points communication_layer at it as its
 * proxy, so each test checks what communication_layer.request or main hands back. The answers echo
 * the request's Host header, which lets the tests tell staging from live. The proxy setting and
 * the trust-store properties are static, shared by every test, so the test that changes the proxy
 * must restore it.
 */
package com.dalvetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the jobs through the stand-in for the partner API in stubs/, reached as the HTTP proxy.
public class communication_layerTest {

	/**
	 * Holds no UserCredentials header, yet the stub answers 200 only when it finds one with a
	 * UserName, so the passing tests rely on request adding it.
	 */
	private static final String BODY = "<soap:Body><GetUser xmlns=\"http://instantpresenter.com/ws/api/\"><id>7</id></GetUser></soap:Body></soap:Envelope>";

	private static Process stub;
	private static int port;

	@BeforeClass
	public static void start_stub() throws Exception
	{
		port = free_port();
		// Runs the stub's source file with this JDK, passing the port and a key-store path; the
		// stub creates that store with keytool when it is missing.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/partner_api.java",
				Integer.toString(port), "target/partner_api.p12").inheritIO().start();
		// Tries every 100 ms and rethrows the last connect error after 602 failed tries, about a
		// minute, which leaves time for compiling and key generation.
		for (int tries = 0; ; tries++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch (Exception ex)
			{
				if (tries > 600) throw ex;
				Thread.sleep(100);
			}
		}
		// This file exists only once the stub has started, which the loop above waits for;
		// trusting it lets the live TLS handshake accept the stub's own certificate.
		System.setProperty("javax.net.ssl.trustStore", "target/partner_api.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		communication_layer.setProxy("127.0.0.1", port);
	}

	@AfterClass
	public static void stop_stub()
	{
		stub.destroy();
	}

	private static int free_port() throws Exception
	{
		// Port 0 lets the OS pick a free port, and closing the socket leaves that port with no
		// listener.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	public void posts_to_staging()
	{
		String answer = communication_layer.request(BODY, false);
		assertTrue(answer, answer.contains("<GetUserResponse"));
		assertTrue(answer, answer.contains("<GetUserResult>www.dalvetix-staging.com YOUR_ENCRYPTED_USERNAME</GetUserResult>"));

		// sent and read as UTF-8
		answer = communication_layer.request(BODY.replace("GetUser", "Get\u00dcser"), false);
		// The stub reads the operation name with a Unicode-aware pattern, so this matches only if
		// both directions use UTF-8.
		assertTrue(answer, answer.contains("<Get\u00dcserResult>www.dalvetix-staging.com "));
	}

	@Test
	public void posts_to_live_over_tls()
	{
		String answer = communication_layer.request(BODY, true);
		assertTrue(answer, answer.contains("<GetUserResult>www.dalvetix.com YOUR_ENCRYPTED_USERNAME</GetUserResult>"));
	}

	@Test
	public void hands_back_the_fault_on_500()
	{
		// An empty body has no operation, so the stub answers 500 with a SOAP fault, which request
		// must return instead of throwing.
		String answer = communication_layer.request("", false);
		assertTrue(answer, answer.contains("<faultstring>soap:Body naming an operation is missing</faultstring>"));
	}

	@Test
	public void hands_back_the_error_and_the_request_when_the_call_fails() throws Exception
	{
		// Nothing listens on a fresh free port, so the connect is refused and request returns the
		// error message, "FOR" and the body, each part separated by a blank line.
		communication_layer.setProxy("127.0.0.1", free_port());
		try
		{
			String answer = communication_layer.request(BODY, false);
			assertEquals("Connection refused\n\nFOR\n\n" + BODY, answer);
		}
		finally
		{
			// Restored because the proxy is static and later tests need the stub.
			communication_layer.setProxy("127.0.0.1", port);
		}
	}

	@Test
	public void main_posts_standard_input_and_prints_the_answer() throws Exception
	{
		// main reads System.in and prints to System.out, so both are swapped here and put back in
		// finally.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try
		{
			System.setIn(new ByteArrayInputStream(BODY.getBytes("UTF-8")));
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			// The arguments choose live mode and the proxy's host and port.
			communication_layer.main(new String[] { "live", "127.0.0.1", Integer.toString(port) });
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("<GetUserResult>www.dalvetix.com "));
	}
}
