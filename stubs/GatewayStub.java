/*
 * STAND-IN for the payment gateway, which can't be had here. It issues a resource.cgn for the
 * terminal aliases it is given and serves the gateway's Universal XML servlet on localhost. It
 * checks a request's terminal id and password against those it issued and answers NOT CAPTURED:
 * it never takes a payment.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import bhr.com.aciworldwide.commerce.gateway.plugins.SecureResource;

public class GatewayStub {
	public static final String CONTEXT = "gateway";
	private static final String MAP_FILE = "stubs/TRAN_TranPortalVER_1.xml";

	/** The terminal id and password issued to each alias: the terminals this gateway knows. */
	public final Map<String, String[]> terminals = new ConcurrentHashMap<>();
	private final HttpServer server;

	/** Usage: GatewayStub resourceDir port alias... (port 0 takes a free one) */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: GatewayStub <resourceDir> <port> <alias>...");
			return;
		}
		GatewayStub stub = new GatewayStub(new File(args[0]), Integer.parseInt(args[1]),
				Arrays.copyOfRange(args, 2, args.length));
		System.out.println("Issued " + new File(args[0], "resource.cgn") + "; serving http://localhost:"
				+ stub.getPort() + "/" + CONTEXT + "/servlet/UniversalXMLServlet until stopped.");
	}

	/** Issues resourceDir/resource.cgn for the aliases, then serves on localhost at the port. */
	public GatewayStub(File resourceDir, int port, String... aliases) throws Exception {
		server = bind(port);
		server.createContext("/" + CONTEXT + "/servlet/UniversalXMLServlet", this::answer);
		SecureRandom random = new SecureRandom();
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
			for (String alias : aliases) {
				String id = String.valueOf(10000000 + random.nextInt(90000000));
				String password = new BigInteger(64, random).toString(36);
				String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF_8)));
				terminals.put(alias, new String[] {id, password});
				add(zip, alias + ".xml", "<terminal><id>" + id + "</id><password>" + password + "</password><passwordhash>"
						+ hash + "</passwordhash><webaddress>localhost</webaddress><port>" + getPort()
						+ "</port><context>" + CONTEXT + "</context></terminal>");
			}
			add(zip, "TRAN_TranPortalVER_1.xml", new String(Files.readAllBytes(Paths.get(MAP_FILE)), UTF_8));
		}
		resourceDir.mkdirs();
		Files.write(new File(resourceDir, "resource.cgn").toPath(), encode(zipBytes.toByteArray()));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The plugin speaks https to a port whose digits contain "443", so none such is served. */
	private static HttpServer bind(int port) throws IOException {
		if (String.valueOf(port).contains("443")) {
			throw new IllegalArgumentException("The plugin speaks https to port " + port + ": choose another.");
		}
		while (true) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			if (!String.valueOf(server.getAddress().getPort()).contains("443")) {
				return server;
			}
			server.stop(0);
		}
	}

	private static void add(ZipOutputStream zip, String name, String content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(encode(content.getBytes(UTF_8)));
		zip.closeEntry();
	}

	/** Encodes as SecureResource decodes: its own simpleXOR over each block of its BUFFER size. */
	private static byte[] encode(byte[] plain) throws Exception {
		Field buffer = SecureResource.class.getDeclaredField("BUFFER");
		Method simpleXOR = SecureResource.class.getDeclaredMethod("simpleXOR", byte[].class);
		buffer.setAccessible(true);
		simpleXOR.setAccessible(true);
		SecureResource sr = new SecureResource("", ".", "", null);
		int block = buffer.getInt(null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < plain.length; i += block) {
			byte[] part = Arrays.copyOfRange(plain, i, Math.min(plain.length, i + block));
			out.write((byte[]) simpleXOR.invoke(sr, (Object) part));
		}
		return out.toByteArray();
	}

	/** Answers valid and NOT CAPTURED for a terminal it issued, else error. */
	private void answer(HttpExchange exchange) throws IOException {
		Element transaction = new Element("transaction");
		Element response = new Element("response");
		try {
			Element root = new SAXBuilder().build(exchange.getRequestBody()).getRootElement();
			transaction.setAttribute("name", root.getAttributeValue("name", ""));
			transaction.setAttribute("version", root.getAttributeValue("version", ""));
			Element request = root.getChild("request");
			if (knows(request.getChildText("id"), request.getChildText("password"))) {
				response.setAttribute("type", "valid");
				response.addContent(new Element("result").setText("NOT CAPTURED"));
				response.addContent(new Element("trackid").setText(request.getChildText("trackid")));
				response.addContent(new Element("amt").setText(request.getChildText("amt")));
			} else {
				response.setAttribute("type", "error");
				response.addContent(new Element("error_text").setText("Unknown terminal id or password."));
			}
		} catch (Exception e) {
			response.setAttribute("type", "error");
			response.addContent(new Element("error_text").setText("Malformed request: " + e));
		}
		transaction.addContent(response);
		byte[] body = new XMLOutputter().outputString(new Document(transaction)).getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private boolean knows(String id, String password) {
		for (String[] terminal : terminals.values()) {
			if (terminal[0].equals(id) && terminal[1].equals(password)) {
				return true;
			}
		}
		return false;
	}
}
