/*
 * Runs a command-line check that every CIM-XML listener destination registered on a WBEM server at
 * the loopback address accepts a test indication, and reports the outcome through the process exit
 * code. main enumerates CIM_ListenerDestinationCIMXML instance paths in the interop namespace
 * through getListenerList. getListenerList follows the enumeration context recursively until the
 * server signals the end of the sequence. main then calls the TestListener extrinsic method once
 * per listener name. Every HTTPS exchange goes through getResponse, using the credentials held by
 * the instance, while a separate Timeout thread ends the process after two minutes and reads the
 * shared static errorFlag to choose its exit code.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TestIndication {
	private final String user_id;
	private final String password;
	private final String port;
	
	class AHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession ssls) {
			return true;
		}
	}

    /**
     * Set by main when a TestListener response lacks a zero return value. It is read both by main
     * and by TimeOut on the timer thread, so a timeout after a failed listener still reports 4
     * rather than 5.
     */
    public static boolean errorFlag = false;
	
	public TestIndication(String user_id, String password, String port) {
		this.user_id = user_id;
		this.password = password;
		this.port = port;
	}

	/**
	 * Expects args as user id, password and port. Exit codes: 0 when all listeners return 0, 1 on
	 * any exception, 2 when access is refused (from getResponse), 3 when no listener is found, 4
	 * when a listener test fails or the response has other than one CIM element, and 5 on timeout.
	 */
	public static void main(String[] args) throws InterruptedException, Exception {
		// The timer starts before any request, so the two-minute limit covers the enumeration and
		// every test call; Timeout builds its own TestIndication from the same arguments.
		Timeout timeout = new Timeout(Thread.currentThread(), args[0], args[1], args[2]);
		new Thread(timeout).start();
		
        String user_id = args[0];
        String password = args[1];
		String port = args[2];
		
		// リスナー宛先（CIM_ListenerDestinationCIMXML）を取得する
		try {
			// Asks for up to 256 paths per page and stops on the first error; further pages come
			// through PullInstancePaths inside getListenerList.
			String requestMsg1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"0\" PROTOCOLVERSION=\"1.0\"><SIMPLEREQ><IMETHODCALL NAME=\"OpenEnumerateInstancePaths\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"interop\"/></LOCALNAMESPACEPATH><IPARAMVALUE NAME=\"ClassName\"><CLASSNAME NAME=\"CIM_ListenerDestinationCIMXML\"/></IPARAMVALUE><IPARAMVALUE NAME=\"ContinueOnError\"><VALUE>false</VALUE></IPARAMVALUE><IPARAMVALUE NAME=\"MaxObjectCount\"><VALUE>256</VALUE></IPARAMVALUE></IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>";
			TestIndication ti = new TestIndication(user_id, password, port);
			String responseMsg1 = ti.getResponse(requestMsg1, "OpenEnumerateInstancePaths", "<NAMESPACE NAME=\"root\" /><NAMESPACE NAME=\"hitachi\" /><NAMESPACE NAME=\"smis\" />", port);
            List<String> listenerList = getListenerList(ti, responseMsg1, port);
			// An empty enumeration ends with exit 3 before any test call is made.
			if (listenerList.size() < 1) {
				System.exit(3);
			}
			for (String name : listenerList) {
				StringBuffer requestMsg2 = new StringBuffer();
				requestMsg2.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"0\" PROTOCOLVERSION=\"1.0\"><SIMPLEREQ><METHODCALL NAME=\"TestListener\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"interop\"/></LOCALNAMESPACEPATH><INSTANCENAME CLASSNAME=\"HITACHI_IndicationConfigurationService\"><KEYBINDING NAME=\"CreationClassName\"><KEYVALUE TYPE=\"string\" VALUETYPE=\"string\">HITACHI_IndicationConfigurationService</KEYVALUE></KEYBINDING><KEYBINDING NAME=\"Name\"><KEYVALUE TYPE=\"string\" VALUETYPE=\"string\">IndicationConfigurationService</KEYVALUE></KEYBINDING><KEYBINDING NAME=\"SystemCreationClassName\"><KEYVALUE TYPE=\"string\" VALUETYPE=\"string\">HITACHI_WBEMServerSystem</KEYVALUE></KEYBINDING><KEYBINDING NAME=\"SystemName\"><KEYVALUE TYPE=\"string\" VALUETYPE=\"string\">127.0.0.1</KEYVALUE></KEYBINDING></INSTANCENAME><PARAMVALUE NAME=\"Destination\" PARAMTYPE=\"reference\"><VALUE.REFERENCE><LOCALINSTANCEPATH><LOCALNAMESPACEPATH><NAMESPACE NAME=\"interop\"/></LOCALNAMESPACEPATH><INSTANCENAME CLASSNAME=\"CIM_ListenerDestinationCIMXML\"><KEYBINDING NAME=\"SystemCreationClassName\"><KEYVALUE TYPE=\"string\" VALUETYPE=\"string\">HITACHI_WBEMServerSystem</KEYVALUE></KEYBINDING><KEYBINDING NAME=\"SystemName\"><KEYVALUE TYPE=\"string\" VALUETYPE=\"string\">127.0.0.1</KEYVALUE></KEYBINDING><KEYBINDING NAME=\"CreationClassName\"><KEYVALUE TYPE=\"string\" VALUETYPE=\"string\">CIM_ListenerDestinationCIMXML</KEYVALUE></KEYBINDING><KEYBINDING NAME=\"Name\"><KEYVALUE TYPE=\"string\" VALUETYPE=\"string\">");
				// Only the listener's Name key varies between requests, and it is escaped so names
				// containing characters such as < or & keep the XML well formed.
				requestMsg2.append(escapeXml(name));
				requestMsg2.append("</KEYVALUE></KEYBINDING></INSTANCENAME></LOCALINSTANCEPATH></VALUE.REFERENCE></PARAMVALUE></METHODCALL></SIMPLEREQ></MESSAGE></CIM>");
				String responseMsg2 = ti.getResponse(requestMsg2.toString(), "ExtrinsicMethod", "<NAMESPACE NAME=\"interop\"/>", port);
				// Success is a plain substring match on a uint32 return value of 0. Any other code
				// or layout marks the run as failed, but the loop continues so the remaining
				// listeners are still tested.
				if (responseMsg2.indexOf("<RETURNVALUE PARAMTYPE=\"uint32\"><VALUE>0</VALUE>") == -1) {
	                errorFlag = true;
				}
			}
		} catch (Exception e) {
			// A parse, network or navigation failure, including one during a single listener's
			// test, ends the run with 1 without testing the remaining listeners.
			System.exit(1);
		}
        if (errorFlag) {
            System.exit(4);
        }
		System.exit(0);
	}

	/**
	 * Called from the timer thread after two minutes. Exit 4 takes precedence, so a failure
	 * already seen is not hidden by the timeout code 5.
	 */
	public static void TimeOut() {
        if (errorFlag) {
            System.exit(4);
        }
		System.exit(5);
	}
	
	/**
	 * Sends one CIM-XML request body over HTTPS and returns the whole response as one string.
	 * CIMMethod and CIMObject go into the CIM operation headers, and the port argument is used
	 * rather than the field. When the body reports refused access, the JVM exits with 2 instead of
	 * returning.
	 */
	public String getResponse(String requestMsg, String CIMMethod, String CIMObject, String port) throws Exception {
        // Set up the keystore
        System.setProperty("javax.net.ssl.trustStore","..\\ws\\jserver\\bin\\.keystore");
        System.setProperty("javax.net.ssl.keyStorePassword","<KEYSTORE_PASSWORD>");

		// The server is always contacted on the loopback address; only the port comes from the
		// arguments.
		URL url = new URL("https://127.0.0.1:"+port+"/");
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        conn.setHostnameVerifier(new AHostnameVerifier());

		conn.setDoOutput(true);

        // Basic authentication over user_id:password; for example, user a and password b give the
        // header value Basic YTpi. getBytes uses the platform default charset.
        String base64 = Base64.getEncoder().encodeToString((user_id+":"+password).getBytes());
		
		conn.setRequestProperty("Authorization", "Basic "+base64);
		conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
		conn.setRequestProperty("Accept", "text/xml, application/xml");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("User-Agent", "CIMClient");
		conn.setRequestProperty("CIMProtocolVersion", "1.0");
		conn.setRequestProperty("CIMOperation", "MethodCall");
		conn.setRequestProperty("CIMObject", CIMObject);
		conn.setRequestProperty("CIMMethod", CIMMethod);

		// The request body is written and closed before getInputStream is called, which is when
		// the response is read.
		PrintWriter pw = new PrintWriter(conn.getOutputStream());
		pw.print(requestMsg);
		pw.flush();
		pw.close();
		
		InputStream in = conn.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		StringBuffer sb = new StringBuffer();
		String line = "";
		// readLine drops line terminators, so the lines are joined with no separators, which keeps
		// newline text nodes out of the tree that getListenerList walks by position.
		while((line = br.readLine()) != null) {
			sb.append(line);
		}
		br.close();
		
		// Both checks look for text in the response body, not at the HTTP status.
		if (sb.toString().indexOf("Access denied.") != -1) {
			System.exit(2);
		} else if (sb.toString().indexOf("is not authorized for 'write' operations") != -1) {
			System.exit(2);
		}
		
		return sb.toString();
	}

	/**
	 * Collects the Name key value of every instance path in one enumeration response. While the
	 * server indicates more results, it sends PullInstancePaths with the returned context and
	 * recurses, appending each page's names in order. Navigation is by position: the tree must run
	 * CIM, message, simple response, method response, with the return-value element as the first
	 * child and the paging parameters as its following siblings.
	 */
	public static List<String> getListenerList(TestIndication myself, String responseMsg, String port) throws Exception {
		List<String> listenerList = new ArrayList<String>(); 
		DocumentBuilderFactory dbdf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from the response
		dbdf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbdf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbdf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbdf.newDocumentBuilder();
		
		StringReader sr = new StringReader(responseMsg);
		Document doc = db.parse(new InputSource(sr));
		
		NodeList cimListElement = doc.getElementsByTagName("CIM");
		// Zero or several CIM elements end the process with 4 directly from here.
		if (cimListElement.getLength() != 1) {
			System.exit(4);
		}

		Node n1 = cimListElement.item(0);
		Node n2 = n1.getFirstChild();
		Node n3 = n2.getFirstChild();
		Node n4 = n3.getFirstChild();
		NodeList n5List = n4.getChildNodes();
		Node iReturnValueElement = n5List.item(0);
		NodeList instancePathList = iReturnValueElement.getChildNodes();
		// Walks three nesting levels below the return value: each instance path, each of its child
		// elements, and each key binding within those.
		for (int pathCount=0; pathCount<instancePathList.getLength(); pathCount++) {
			NodeList instancePath = instancePathList.item(pathCount).getChildNodes();
			for (int i=0; i<instancePath.getLength(); i++) {
				NodeList keyBinding = instancePath.item(i).getChildNodes();
				for (int j=0; j<keyBinding.getLength(); j++) {
					Node aKeyBinding = keyBinding.item(j);
					NamedNodeMap att = aKeyBinding.getAttributes();
					for (int k=0; k<att.getLength(); k++) {
						Node attItem = att.item(k);
						// Matches any attribute whose value is Name, such as KEYBINDING
						// NAME="Name", and takes the text under the binding's first child, its
						// KEYVALUE.
						if (attItem.getNodeValue().equals("Name")) {
							String listenerName = aKeyBinding.getFirstChild().getFirstChild().getNodeValue();
							listenerList.add(listenerName);
						}
					}
				}
				
			}
		}
		
		// The sibling after the return value carries the paging state, and its attribute value
		// decides whether it is the EndOfSequence or the EnumerationContext parameter.
		Node endOfSequenceReturnElement = iReturnValueElement.getNextSibling();
		Node endOfSequenceResponseElement = endOfSequenceReturnElement.getFirstChild().getFirstChild();
		String endOfSequence = null;
		NamedNodeMap att = endOfSequenceReturnElement.getAttributes();
		for (int i=0; i<att.getLength(); i++) {
			Node attItem = att.item(i); 
			if (attItem.getNodeValue().equals("EndOfSequence")) {
				endOfSequence = endOfSequenceResponseElement.getNodeValue();
				// When EndOfSequence is false, the context is read from the next sibling; when it
				// is true, no further request is made and the recursion stops.
				if (endOfSequence.equals("false")) {  // 次がある場合
					Node enumerationContextReturnElement = endOfSequenceReturnElement.getNextSibling();
					Node enumerationContextResponseElement = enumerationContextReturnElement.getFirstChild().getFirstChild();
					String enumerationContext = enumerationContextResponseElement.getNodeValue();
					StringBuffer requestMsg2 = new StringBuffer();
					
					requestMsg2.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CIM CIMVERSION=\"2.8\" DTDVERSION=\"2.4\"><MESSAGE ID=\"0\" PROTOCOLVERSION=\"1.4\"><SIMPLEREQ><IMETHODCALL NAME=\"PullInstancePaths\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"interop\"/></LOCALNAMESPACEPATH><IPARAMVALUE NAME=\"EnumerationContext\"><VALUE>");
					requestMsg2.append(escapeXml(enumerationContext));
					requestMsg2.append("</VALUE></IPARAMVALUE><IPARAMVALUE NAME=\"MaxObjectCount\"><VALUE>256</VALUE></IPARAMVALUE></IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>");
					String responseMsg2 = myself.getResponse(requestMsg2.toString(), "PullInstancePaths", "<NAMESPACE NAME=\"root\" /><NAMESPACE NAME=\"hitachi\" /><NAMESPACE NAME=\"smis\" />", port);
					// Each recursive call handles one page, so a listing of 600 paths at 256 per
					// page takes the open call plus two pulls (256, 256, 88).
					List<String> nextListenerList = getListenerList(myself, responseMsg2, port);
					listenerList.addAll(nextListenerList);
				}
				
			} else if (attItem.getNodeValue().equals("EnumerationContext")) {
				// Here the first paging parameter is the context itself, and an empty value means
				// there are no more results.
				String enumerationContext = endOfSequenceResponseElement.getNodeValue();
				if (!enumerationContext.equals("")) {  // 次がある場合
					StringBuffer requestMsg2 = new StringBuffer();
					
					requestMsg2.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CIM CIMVERSION=\"2.8\" DTDVERSION=\"2.4\"><MESSAGE ID=\"0\" PROTOCOLVERSION=\"1.4\"><SIMPLEREQ><IMETHODCALL NAME=\"PullInstancePaths\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"interop\"/></LOCALNAMESPACEPATH><IPARAMVALUE NAME=\"EnumerationContext\"><VALUE>");
					requestMsg2.append(escapeXml(enumerationContext));
					requestMsg2.append("</VALUE></IPARAMVALUE><IPARAMVALUE NAME=\"MaxObjectCount\"><VALUE>256</VALUE></IPARAMVALUE></IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>");
					String responseMsg2 = myself.getResponse(requestMsg2.toString(), "PullInstancePaths", "<NAMESPACE NAME=\"root\" /><NAMESPACE NAME=\"hitachi\" /><NAMESPACE NAME=\"smis\" />", port);
					List<String> nextListenerList = getListenerList(myself, responseMsg2, port);
					listenerList.addAll(nextListenerList);
				}
			}
		}
		
		return listenerList;
	}

	// Escapes a value for insertion into the request XML
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// & is replaced first so the ampersands introduced by the later replacements are not
		// escaped again; for example, a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
