/*
 * Sends a caller-supplied SOAP body to a partner web service by HTTP POST and returns the response
 * text. First it builds a SOAP envelope opening and header carrying three credentials, which are
 * stored as hex-encoded AES ciphertext and decrypted by crypt on every call. The prefix ends at
 * </soap:Header>, so the caller's body must supply the soap:Body and the closing </soap:Envelope>.
 * The static proxy fields are shared by all calls, and setProxy must run before request for
 * traffic to go through the proxy. main wires stdin and the command-line arguments into this path.
 */
package com.dalvetix.service;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class communication_layer {

	// Encrypted credentials, hex encoded; decrypted before being sent.
	private static String DALVETIX_USERNAME = "YOUR_ENCRYPTED_USERNAME";
	private static String DALVETIX_PASSWORD = "YOUR_ENCRYPTED_PASSWORD";
	private static String DALVETIX_RESELLERID = "YOUR_ENCRYPTED_RESELLERID";

	/**
	 * The position of each character is its nibble value, so byteToHex can index it directly with
	 * 0 to 15.
	 */
	private static final String HEXES = "0123456789ABCDEF";

	private static final String DALVETIX_LIVE_URI = "https://www.dalvetix.com/ws/api/CNWC_PartnerAPI.asmx?wsdl";
	private static final String DALVETIX_STAGE_URI = "http://www.dalvetix-staging.com/api/CNWC_PartnerAPI.asmx?wsdl";

	/**
	 * Static proxy state read by request; UseProxy becomes true only through setProxy and is never
	 * reset afterwards.
	 */
	private static String PROXYADDRESS = "";
	private static int PROXYPORT = 0;
	private static boolean UseProxy = false;
	
	/**
	 * Stores the values without checking them; they then apply to every later request call in the
	 * JVM.
	 */
	public static void setProxy(String PROXYADDRESS, int PROXYPORT) {
		communication_layer.PROXYADDRESS = PROXYADDRESS;
		communication_layer.PROXYPORT = PROXYPORT;
		communication_layer.UseProxy = true;
	}

	private static String getSecuredHeader() {
		// username, password and reseller id are sent decrypted

		// Prepare variables for building xml header
		String header = "";
		String credentials = "";
		// The decryption key is these pieces joined in the order tmp3, tmp2, tmp4, tmp5, tmp1, and
		// the same order is used for all three credentials.
		String tmp1 = "10cb";
		String tmp2 = "710cdee";
		String tmp3 = "f23a9c56c";
		String tmp4 = "98fe43d";
		String tmp5 = "2568f";

		// Credentials related xml segment.
		String[] xmlOrderedSegment = { "<UserCredentials xmlns=\"",
				"http://instantpresenter.com/ws/api/\">", "<UserName>",
				tmp3 + tmp2 + tmp4 + tmp5 + tmp1, "</UserName>",
				"<PassWord>", tmp3 + tmp2 + tmp4 + tmp5 + tmp1,
				"</PassWord>", "<ResellerID>", tmp3 + tmp2 + tmp4 + tmp5 + tmp1,
				"</ResellerID>", "</UserCredentials>" };

		// This segment builds the xml for credential segment
		xmlOrderedSegment[3] = crypt(tmp3 + tmp2 + tmp4 + tmp5 + tmp1,
				DALVETIX_USERNAME, true);
		// Slots 3, 6 and 9 hold the element texts, and the placeholder values from the array
		// literal are always overwritten before joining.
		xmlOrderedSegment[6] = crypt(tmp3 + tmp2 + tmp4 + tmp5 + tmp1,
				DALVETIX_PASSWORD, true);
		xmlOrderedSegment[9] = crypt(tmp3 + tmp2 + tmp4 + tmp5 + tmp1,
				DALVETIX_RESELLERID, true);

		credentials = join(xmlOrderedSegment);

		// Building xml header
		String[] xmlOrderedHeader = {
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>",
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">",
				"<soap:Header>", credentials, "</soap:Header>" };

		// put this together as the header;
		header = join(xmlOrderedHeader);

		return header;
	}

	/**
	 * In decrypt mode, parses hex text into ciphertext and returns the UTF-8 plaintext. Otherwise
	 * it encrypts text and returns uppercase hex. On any exception it prints the trace and returns
	 * text unchanged.
	 */
	private static String crypt(String key, String text, boolean decrypt) {
		try {
			byte[] bytekey = key.getBytes("UTF-8");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			bytekey = sha.digest(bytekey);
			// SHA-1 yields 20 bytes; keeping the first 16 gives a 128-bit AES key.
			bytekey = Arrays.copyOf(bytekey, 16);
			SecretKeySpec skey = new SecretKeySpec(bytekey, "AES");

			// Index 0 keeps its default zero; the other fifteen bytes are set below. Encryption
			// and decryption must use the same IV.
			byte[] iv = new byte[16];
			iv[1] = 0x01;
			iv[2] = 0x02;
			iv[3] = 0x03;
			iv[4] = 0x04;
			iv[5] = 0x05;
			iv[6] = 0x06;
			iv[7] = 0x07;
			iv[8] = 0x08;
			iv[9] = 0x09;
			iv[10] = 0x0a;
			iv[11] = 0x0b;
			iv[12] = 0x0c;
			iv[13] = 0x0d;
			iv[14] = 0x0e;
			iv[15] = 0x0f;
			AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

			Cipher textCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			if (!decrypt) {
				textCipher.init(Cipher.ENCRYPT_MODE, skey, paramSpec);
				return byteToHex(textCipher.doFinal(text.getBytes("UTF-8")));
			} else {
				textCipher.init(Cipher.DECRYPT_MODE, skey, paramSpec);
				return new String(textCipher.doFinal(hexToByte(text)), "UTF-8");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached only after an exception was caught above.
		return text;
	}

	
	// this function will post to Dalvetix
	public static String request(String request,boolean live) {

		// first create credential header
		// then set endpoint

		String endpoint = "";

		// live goes to production, otherwise to stage
		if (live) {
			endpoint = DALVETIX_LIVE_URI;
		} else {
			endpoint = DALVETIX_STAGE_URI;
		}

		// build header
		String header = getSecuredHeader();

		// build full request
		request = String.format("%s%s", header, request);

		try 
		{
			Proxy proxy = null;

			if (UseProxy)
			{
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(PROXYADDRESS, PROXYPORT));
			}
			//Construct data
			 URL url = new URL(endpoint + "&" + System.nanoTime());

			//Send the request
			 HttpURLConnection connection = null;

			if (UseProxy && proxy != null)
			{
				connection = (HttpURLConnection) url.openConnection(proxy);
			}
			else
			{
				connection = (HttpURLConnection) url.openConnection();
			}
		
			// Set the appropriate HTTP parameters.
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type","text/xml; charset=utf-8");
			byte[] bytes = request.getBytes("UTF-8");
			// The length is the UTF-8 byte count, not the character count: "é" is one char but two
			// bytes.
			connection.setRequestProperty("Content-Length",Integer.toString(bytes.length));
			
			//Send request
			DataOutputStream output = new DataOutputStream(connection.getOutputStream());
			output.write(bytes);
		    output.flush();
		    
		    //Get Response	
			int responseCode = connection.getResponseCode();
			
			DataInputStream dataIn;

			// A 500 response is read from the error stream, so a fault body comes back as the
			// normal return value. Other error statuses make getInputStream throw, which the catch
			// handles.
			if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
			{
				dataIn = new DataInputStream(connection.getErrorStream());
			}
			else
			{
				dataIn = new DataInputStream(connection.getInputStream());
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(dataIn, "UTF-8"));
			StringBuilder response = new StringBuilder();
			String line;

			// readLine drops line terminators, so the response's lines are concatenated with no
			// separators.
			while((line = in.readLine()) != null)
			{
				response.append(line);
			}
			in.close();
			dataIn.close();
			output.close();
		 
			return response.toString();
			} 
		catch (Exception ex)
		{
			// the caller's request, without the credentials header
			return ex.getMessage() + "\n\nFOR\n\n" + request.substring(header.length());
		}
	}
	
	private static String join(String[] strings){
		  
		StringBuilder sb = new StringBuilder();
		for (String string : strings) {
		    sb.append(string);
		}
		
		return sb.toString();
	}
	
	/**
	 * Writes each byte as two characters, high nibble first. Masking before the shift keeps
	 * negative bytes in range, e.g. -1 → (0xF0 >> 4) = 15 and 0x0F → "FF".
	 */
	private static String byteToHex(byte[] raw)  {
	    if (raw == null) {
	      return null;
	    }
	    final StringBuilder hex = new StringBuilder(2 * raw.length);
	    for (final byte b : raw) {
	      hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
	    }
	    return hex.toString();
	 }
	
	/**
	 * Reads pairs of hex digits, high digit first, e.g. "3F" → 3 × 16 + 15 = 63. An odd-length
	 * string throws on the last charAt(i+1), and crypt's catch then returns its input.
	 */
	private static byte[] hexToByte(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}	


	// reads the request body from standard input: [live|stage] [proxy address] [proxy port]
	public static void main(String[] args) throws Exception
	{
		// All of stdin is read as the request body before the arguments are looked at.
		String body = new String(System.in.readAllBytes(), "UTF-8");

		// The proxy is set only when both address and port are given. Any first argument other
		// than "live", or none, selects staging.
		if (args.length > 2)
		{
			setProxy(args[1], Integer.parseInt(args[2]));
		}
		System.out.println(request(body, args.length > 0 && args[0].equals("live")));
	}

}
