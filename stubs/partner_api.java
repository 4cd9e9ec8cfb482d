// Stand-in for the partner API's live and staging servers, which can't be reached here; not the real service.
// Reached as an HTTP proxy: a proxied POST is served as it stands, a CONNECT host:443 as the TLS server.
// Run: java stubs/partner_api.java PORT KEYSTORE (the PKCS12 KEYSTORE is made first when it is missing).
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class partner_api {

	private static final String STORE_PASSWORD = "changeit";

	public static void main(String[] args) throws Exception
	{
		File store = new File(args[1]);
		if (!store.exists())
		{
			store.getAbsoluteFile().getParentFile().mkdirs();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-alias", "partner_api", "-dname", "CN=www.dalvetix.com", "-ext", "SAN=dns:www.dalvetix.com",
					"-validity", "2", "-storetype", "PKCS12", "-keystore", args[1], "-storepass", STORE_PASSWORD)
					.inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream file = new FileInputStream(store))
		{
			keys.load(file, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);

		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true)
		{
			Socket socket = server.accept();
			new Thread(() -> serve(socket, context)).start();
		}
	}

	private static void serve(Socket socket, SSLContext context)
	{
		try
		{
			InputStream in = socket.getInputStream();
			if (read_line(in).startsWith("CONNECT "))
			{
				while (!read_line(in).isEmpty());
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				socket = context.getSocketFactory().createSocket(socket, null, true);
				in = socket.getInputStream();
				read_line(in);
			}
			answer(in, socket.getOutputStream());
		}
		catch (Exception ex)
		{
			// the client went away: nothing to answer
		}
		finally
		{
			try { socket.close(); } catch (Exception ex) { }
		}
	}

	private static void answer(InputStream in, OutputStream out) throws Exception
	{
		String host = "";
		int length = 0;
		for (String line = read_line(in); !line.isEmpty(); line = read_line(in))
		{
			String[] header = line.split(":\\s*", 2);
			if (header[0].equalsIgnoreCase("Host")) host = header[1];
			if (header[0].equalsIgnoreCase("Content-Length")) length = Integer.parseInt(header[1]);
		}
		String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
		Matcher user = Pattern.compile("<UserCredentials[^>]*>.*?<UserName>(.*?)</UserName>", Pattern.DOTALL).matcher(body);
		Matcher operation = Pattern.compile("(?U)<soap:Body>\\s*<(?:\\w+:)?(\\w+)").matcher(body);

		String status = "500 Internal Server Error";
		String content;
		if (!user.find())
		{
			content = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>UserCredentials header with a UserName is missing</faultstring></soap:Fault>";
		}
		else if (!operation.find())
		{
			content = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>soap:Body naming an operation is missing</faultstring></soap:Fault>";
		}
		else
		{
			String op = operation.group(1);
			status = "200 OK";
			content = "<" + op + "Response xmlns=\"http://instantpresenter.com/ws/api/\"><" + op + "Result>" + host + " "
					+ user.group(1) + "</" + op + "Result></" + op + "Response>";
		}
		byte[] envelope = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ content + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + envelope.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(envelope);
		out.flush();
	}

	private static String read_line(InputStream in) throws Exception
	{
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
		{
			if (c != '\r') line.append((char) c);
		}
		return line.toString();
	}
}
