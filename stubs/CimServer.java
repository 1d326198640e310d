// Stand-in for the WBEM server (CIM-XML over HTTPS) that TestIndication talks to; the real server
// manages storage systems and is not rebuilt here. It holds only accounts and indication listener
// destinations, given as arguments, and answers OpenEnumerateInstancePaths and PullInstancePaths of
// CIM_ListenerDestinationCIMXML and the extrinsic method TestListener. It also stands in for an
// indication listener that answers each export request with 200.
//
//   java stubs/CimServer.java PORT PAGESIZE USER:PASSWORD:write|read... NAME=URL...
//   java stubs/CimServer.java listener PORT
//
// It serves https://127.0.0.1:PORT/ with the key in the key store that TestIndication trusts,
// ..\ws\jserver\bin\.keystore in the working directory, and creates it with keytool when missing.
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class CimServer {
	static final String KEYSTORE = "..\\ws\\jserver\\bin\\.keystore";
	static final String STOREPASS = "changeit";

	static int pageSize;
	static final Map<String, String[]> accounts = new HashMap<String, String[]>();  // user -> password, rights
	static final Map<String, String> destinations = new LinkedHashMap<String, String>();  // Name -> Destination URL
	static final Map<String, Integer> contexts = new HashMap<String, Integer>();  // enumeration context -> next index
	static int contextCount = 0;

	public static void main(String[] args) throws Exception {
		if (args[0].equals("listener")) {
			HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
			listener.createContext("/", exchange -> {
				exchange.getRequestBody().readAllBytes();
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			listener.start();
			System.out.println("Indication listener on port " + args[1]);
			return;
		}
		pageSize = Integer.parseInt(args[1]);
		for (int i = 2; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			if (equals > 0) {
				destinations.put(args[i].substring(0, equals), args[i].substring(equals + 1));
			} else {
				String[] account = args[i].split(":");
				accounts.put(account[0], new String[] { account[1], account[2] });
			}
		}

		if (!new File(KEYSTORE).exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
					"-genkeypair", "-keystore", KEYSTORE, "-storetype", "JKS", "-storepass", STOREPASS, "-keypass", STOREPASS,
					"-alias", "cimserver", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "3650")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not create " + KEYSTORE);
			}
		}
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, STOREPASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STOREPASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", CimServer::answer);
		server.start();
		System.out.println("CIM server on port " + args[0]);
	}

	static void answer(HttpExchange exchange) throws IOException {
		byte[] body;
		try {
			Element message = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagName("MESSAGE").item(0);
			body = reply(exchange.getRequestHeaders().getFirst("Authorization"), message).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any body that fails to parse here, or any request whose expected elements are
			// missing, gets a bare 400 from this stub; a CIM-XML server reports a malformed
			// request with a CIMError header.
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.getResponseHeaders().set("CIMOperation", "MethodResponse");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static String reply(String authorization, Element message) {
		String responseName = "IMETHODRESPONSE";
		Element call = (Element) message.getElementsByTagName("IMETHODCALL").item(0);
		if (call == null) {
			responseName = "METHODRESPONSE";
			call = (Element) message.getElementsByTagName("METHODCALL").item(0);
		}
		String method = call.getAttribute("NAME");
		String user = user(authorization);
		StringBuffer sb = new StringBuffer();
		if (user == null) {
			// A missing or wrong password comes back as CIM error 2 inside a 200 reply in this
			// stub, while a CIM-XML server answers failed HTTP authentication with status 401.
			error(sb, 2, "Access denied.");
		} else if (method.equals("OpenEnumerateInstancePaths")) {
			// The LOCALNAMESPACEPATH of the call is never read, so every namespace gets the same
			// destinations; a real server rejects a namespace it does not hold with
			// CIM_ERR_INVALID_NAMESPACE.
			String className = ((Element) named(call, "IPARAMVALUE", "ClassName").getElementsByTagName("CLASSNAME").item(0)).getAttribute("NAME");
			if (className.equalsIgnoreCase("CIM_ListenerDestinationCIMXML")) {
				page(sb, call, String.valueOf(++contextCount), 0);
			} else {
				error(sb, 5, "Class '" + className + "' is not held.");
			}
		} else if (method.equals("PullInstancePaths")) {
			String context = named(call, "IPARAMVALUE", "EnumerationContext").getTextContent();
			if (contexts.containsKey(context)) {
				page(sb, call, context, contexts.remove(context));
			} else {
				error(sb, 21, "Invalid enumeration context.");
			}
		} else if (method.equals("TestListener")) {
			if (accounts.get(user)[1].equals("write")) {
				String name = named(named(call, "PARAMVALUE", "Destination"), "KEYBINDING", "Name").getTextContent();
				sb.append("<RETURNVALUE PARAMTYPE=\"uint32\"><VALUE>").append(testListener(destinations.get(name))).append("</VALUE></RETURNVALUE>");
			} else {
				error(sb, 2, "User '" + user + "' is not authorized for 'write' operations.");
			}
		} else {
			error(sb, 7, "Method '" + method + "' is not supported.");
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"" + escapeXml(message.getAttribute("ID"))
				+ "\" PROTOCOLVERSION=\"1.0\"><SIMPLERSP><" + responseName + " NAME=\"" + escapeXml(method) + "\">" + sb + "</" + responseName + "></SIMPLERSP></MESSAGE></CIM>";
	}

	// The user whose Basic credentials match an account, or null
	static String user(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		String[] account = accounts.get(credentials[0]);
		return account != null && credentials.length == 2 && account[0].equals(credentials[1]) ? credentials[0] : null;
	}

	// The page of destination paths from index next, at most pageSize and MaxObjectCount of them, and whether more remain
	static void page(StringBuffer sb, Element call, String context, int next) {
		List<String> names = new ArrayList<String>(destinations.keySet());
		int max = Math.min(pageSize, Integer.parseInt(named(call, "IPARAMVALUE", "MaxObjectCount").getTextContent().trim()));
		int end = Math.min(names.size(), next + max);
		sb.append("<IRETURNVALUE>");
		for (String name : names.subList(next, end)) {
			sb.append("<INSTANCEPATH><NAMESPACEPATH><HOST>127.0.0.1</HOST><LOCALNAMESPACEPATH><NAMESPACE NAME=\"interop\"/></LOCALNAMESPACEPATH></NAMESPACEPATH>");
			sb.append("<INSTANCENAME CLASSNAME=\"CIM_ListenerDestinationCIMXML\">");
			sb.append("<KEYBINDING NAME=\"CreationClassName\"><KEYVALUE VALUETYPE=\"string\">CIM_ListenerDestinationCIMXML</KEYVALUE></KEYBINDING>");
			sb.append("<KEYBINDING NAME=\"Name\"><KEYVALUE VALUETYPE=\"string\">").append(escapeXml(name)).append("</KEYVALUE></KEYBINDING>");
			sb.append("<KEYBINDING NAME=\"SystemName\"><KEYVALUE VALUETYPE=\"string\">127.0.0.1</KEYVALUE></KEYBINDING>");
			sb.append("</INSTANCENAME></INSTANCEPATH>");
		}
		sb.append("</IRETURNVALUE><PARAMVALUE NAME=\"EndOfSequence\" PARAMTYPE=\"boolean\"><VALUE>").append(end == names.size()).append("</VALUE></PARAMVALUE>");
		sb.append("<PARAMVALUE NAME=\"EnumerationContext\" PARAMTYPE=\"string\">");
		if (end < names.size()) {
			// A context stays in the map until it is pulled, and any OperationTimeout is ignored;
			// a real server closes an open enumeration context once its timeout passes.
			contexts.put(context, end);
			sb.append("<VALUE>").append(escapeXml(context)).append("</VALUE>");
		}
		sb.append("</PARAMVALUE>");
	}

	// Delivers a test indication to the listener at url: 0 when it answered 200, else 1
	static int testListener(String url) {
		if (url == null) {
			return 1;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("CIMProtocolVersion", "1.0");
			conn.setRequestProperty("CIMExport", "MethodRequest");
			conn.setRequestProperty("CIMExportMethod", "ExportIndication");
			conn.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">"
					+ "<MESSAGE ID=\"0\" PROTOCOLVERSION=\"1.0\"><SIMPLEEXPREQ><EXPMETHODCALL NAME=\"ExportIndication\"><EXPPARAMVALUE NAME=\"NewIndication\"><INSTANCE CLASSNAME=\"CIM_AlertIndication\">"
					+ "<PROPERTY NAME=\"Description\" TYPE=\"string\"><VALUE>Test indication</VALUE></PROPERTY></INSTANCE></EXPPARAMVALUE></EXPMETHODCALL></SIMPLEEXPREQ></MESSAGE></CIM>").getBytes(StandardCharsets.UTF_8));
			return conn.getResponseCode() == 200 ? 0 : 1;
		} catch (IOException e) {
			return 1;
		}
	}

	static void error(StringBuffer sb, int code, String description) {
		sb.append("<ERROR CODE=\"").append(code).append("\" DESCRIPTION=\"").append(escapeXml(description)).append("\"/>");
	}

	// The first element under parent with this tag and NAME
	static Element named(Element parent, String tag, String name) {
		NodeList elements = parent.getElementsByTagName(tag);
		for (int i = 0; i < elements.getLength(); i++) {
			if (((Element) elements.item(i)).getAttribute("NAME").equals(name)) {
				return (Element) elements.item(i);
			}
		}
		return null;
	}

	// Escapes a value for an attribute in double quotes or for text; apostrophes stay as they are
	static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
