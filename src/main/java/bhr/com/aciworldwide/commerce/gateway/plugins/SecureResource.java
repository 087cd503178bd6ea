/*
 * Loads a terminal alias's gateway settings from resource.cgn, a ZIP archive whose bytes, and
 * whose entries' bytes, are XORed with a key that is built once when the class loads. Each public
 * lookup writes the XOR-decoded archive to a fresh temp file, opens it with ZipFile, and then
 * deletes it, with bSecureResourceDecoded tracking whether a decoded copy currently exists.
 * getSecureSettings reads the "<alias>.xml" entry and the map entry, then parseSettings pulls six
 * tag values into the fields that the getters expose. getTerminalAliases lists entry names
 * instead. Failures return false and leave a message in error, and most methods are synchronized
 * on the instance.
 */
package bhr.com.aciworldwide.commerce.gateway.plugins;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/******************************************************************************
 * This class is used to deliver the Credentials to the plugin. The secure
 * resource (resource.cgn) is a ZIP file encoded by a key which is in this
 * class. The entries inside it are encoded as well. This class will look up
 * and deliver the settings, credentials and the xml map of a terminal alias.
 * The resource is decoded into a temporary ZIP file while it is being read.
 *******************************************************************************
 */

public class SecureResource {
	/**
	 * Chunk size, in bytes, for decoding resource.cgn and for reading the settings entry;
	 * simpleXOR restarts at key index 0 for each chunk it is given.
	 */
	private static final int BUFFER = 3480;
	/**
	 * Entry names that start with this prefix, in any letter case, are left out of the alias list
	 * built by getTerminalAliases.
	 */
	private static final String TRANSACTION_PREFIX = "TRAN_";
	private static final String TRANPORTAL_ID_NODE = "id";
	private static final String PASSWORD_NODE = "password";
	private static final String PASSWORD_HASH_NODE = "passwordhash";
	private static final String WEB_ADDRESS_NODE = "webaddress";
	private static final String PORT_NODE = "port";
	private static final String CONTEXT_NODE = "context";

	/**
	 * Tag pieces used by parseSettings; for example, the id node gives "<id>" and "</id>".
	 */
	private static final String NODE_OPEN = "<";
	private static final String NODE_CLOSE = ">";
	private static final String NODE_TERMINATE = "</";
	private static final String TAG_ID_OPEN = NODE_OPEN + TRANPORTAL_ID_NODE + NODE_CLOSE;
	private static final String TAG_PASSWORD_OPEN = NODE_OPEN + PASSWORD_NODE + NODE_CLOSE;
	private static final String TAG_PASSWORD_HASH_OPEN = NODE_OPEN + PASSWORD_HASH_NODE + NODE_CLOSE;
	private static final String TAG_WEBADDRESS_OPEN = NODE_OPEN + WEB_ADDRESS_NODE + NODE_CLOSE;
	private static final String TAG_PORT_OPEN = NODE_OPEN + PORT_NODE + NODE_CLOSE;
	private static final String TAG_CONTEXT_OPEN = NODE_OPEN + CONTEXT_NODE + NODE_CLOSE;
	private static final String TAG_ID_CLOSE = NODE_TERMINATE + TRANPORTAL_ID_NODE + NODE_CLOSE;
	private static final String TAG_PASSWORD_CLOSE = NODE_TERMINATE + PASSWORD_NODE + NODE_CLOSE;
	private static final String TAG_PASSWORD_HASH_CLOSE = NODE_TERMINATE + PASSWORD_HASH_NODE + NODE_CLOSE;
	private static final String TAG_WEBADDRESS_CLOSE = NODE_TERMINATE + WEB_ADDRESS_NODE + NODE_CLOSE;
	private static final String TAG_PORT_CLOSE = NODE_TERMINATE + PORT_NODE + NODE_CLOSE;
	private static final String TAG_CONTEXT_CLOSE = NODE_TERMINATE + CONTEXT_NODE + NODE_CLOSE;

	// Folder holding the secure resource file.
	private String strResourcePath = "";
	// Terminal Alias currently being accessed
	private String strAlias = "";
	//Transaction Portal Settings of the current Terminal Alias retrieved
	private String termID = "";
	private String password = "";
	private String passwordHash = "";
	private String port = "";
	private String context = "";
	private String webAddress = "";
	/**
	 * Holds the last failure message; it is never cleared on success, so read it only after a
	 * false result.
	 */
	private String error = "";
	private String settingsXMLStr = "";
	private String xmlMapStr = "";
	/**
	 * Null unless the constructor got a non-empty tmpDir; while it is null, getTempFile uses the
	 * system temp directory.
	 */
	private String tempDir = null;
	private boolean bDebugOn = false;
	private StringBuffer debugMsg;
	/**
	 * Set once createReadableZip has written the decoded archive and cleared when
	 * destroyUnSecureResource deletes it; while it is set, createReadableZip skips decoding and
	 * reports success.
	 */
	private boolean bSecureResourceDecoded;
	private String xmlFile;
	/**
	 * Shared by all instances; setupKey fills it once when the class loads, and simpleXOR reads
	 * it.
	 */
	private static byte[] key;

	static {
		setupKey();
	}

	/**
	 * resourcePath must not be null, since fixPath calls indexOf on it; both paths get a trailing
	 * separator from fixPath.
	 */
	public SecureResource(String termAlias, String resourcePath, String xmlFile, String tmpDir) {
		strAlias = termAlias;
		strResourcePath = fixPath(resourcePath);
		this.xmlFile = xmlFile;
		if (tmpDir != null && tmpDir.length() > 0) { // use the temp directory specified
			tempDir = fixPath(tmpDir);
		}
	}

	/**
	 * Decodes resource.cgn, reads "<alias>.xml" and the xmlFile map, then fills the settings
	 * fields. Returns false with getError set on any failure. The temp ZIP is deleted once it has
	 * been read, whether or not its entries were found.
	 */
	public synchronized boolean getSecureSettings() {
		if (strResourcePath != null && strResourcePath != "") {
			// Each call decodes into its own temp copy and deletes it before parsing, so the
			// decoded archive exists only during the read.
			File tmpZip = getTempFile();
			if (tmpZip == null) {
				return false;
			}
			if (!createReadableZip(tmpZip)) {
				destroyUnSecureResource(tmpZip);
				return false;
			}
			boolean success = readZip(tmpZip,
					this.getAlias() + ".xml", // Terminal Alias
					xmlFile
			// resource map
			);
			destroyUnSecureResource(tmpZip);

			if (success) {
				// A found but empty settings entry leaves settingsXMLStr at its prior value; while
				// that value is still the initial empty string, false is returned without setting
				// error.
				if (settingsXMLStr.equals("")) {
					return false;
				}
				if (!parseSettings(settingsXMLStr)) {
					return false;
				}
			} else {
				return false;
			}

		} else {
			error = "No resource path specified.";
			return false;
		}
		return true;
	}

	/**
	 * Fills the caller's list with alias names found in the archive; the list is cleared only
	 * after decoding succeeds, so on an earlier failure it keeps its old contents.
	 */
	public synchronized boolean getTerminalAliases(ArrayList aliases) {
		if (strResourcePath == null) {
			error = "No resource path specified.";
			return false;
		}
		File tmpZip = getTempFile();
		if (tmpZip == null) {
			return false;
		}
		if (!createReadableZip(tmpZip)) {
			destroyUnSecureResource(tmpZip);
			return false;
		}
		//  Get List of Resources in the resource.cgz
		aliases.clear();
		ArrayList entries = new ArrayList();

		boolean success = readZipEntries(tmpZip, entries);
		if (success) {
			//  Parse out the Terminal Alias List from Resources
			for (int i = 0; i < entries.size(); i++) {
				String tmp = (String) entries.get(i);
				if (tmp != null && !tmp.toUpperCase().startsWith(TRANSACTION_PREFIX)) {
					// The alias is the name up to the first ".xml"; for example, "shop1.xml" gives
					// "shop1".
					tmp = tmp.substring(0, tmp.indexOf(".xml"));
					aliases.add(tmp);
				}
			}
		}

		// The temp copy is deleted whether or not the entry names could be read.
		destroyUnSecureResource(tmpZip);
		return success;
	}

	/**
	 * Appends every entry name to entries in ZipFile order; names come from the plain ZIP
	 * directory and are not XOR-decoded.
	 */
	private synchronized boolean readZipEntries(File tmpZip, ArrayList entries) {
		if (getResourcePath() == null || getResourcePath().equals("")) {
			error = "Error Accessing Secure Resource. Resource Path not set.";
			return false;
		}
		try {
			ZipEntry zEntry;
			if (this.bDebugOn) {
				this.addDebugMessage("Accessing Decoded Secure Resource.");
			}
			ZipFile zip = new ZipFile(tmpZip);
			Enumeration eEntries = zip.entries();
			while (eEntries.hasMoreElements()) {
				zEntry = (ZipEntry) eEntries.nextElement();
				if (this.bDebugOn) {
					this.addDebugMessage("Processing Resource Entry..." + (zEntry != null ? zEntry.getName() : ""));
				}
				entries.add(zEntry.getName());
			}
			zip.close();
			if (this.bDebugOn) {
				this.addDebugMessage("Resource Entry Parsed.");
			}
		} catch (Exception e) {
			error = "Failed to read ZIP " + e;
			return false;
		}
		return true;
	}

	public String getXMLMap() {
		return xmlMapStr;
	}

	/**
	 * With a temp directory set, a fresh file "resource*.cgz" is made there, so instances sharing
	 * that directory never read each other's file. Otherwise a fresh system temp file with prefix
	 * "cgz" is used.
	 */
	private synchronized File getTempFile() {
		File tmpZip = null;
		if (tempDir != null && tempDir.length() > 0) { // use the temp directory specified
			File dir = new File(tempDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			try {
				tmpZip = File.createTempFile("resource", ".cgz", dir);
			} catch (Exception e) {
				error = "Failed to create temp file " + e;
				return null;
			}
		} else { // default to temp directory
			try {
				tmpZip = File.createTempFile("cgz", null);
			} catch (Exception e) {
				error = "Failed to create temp file " + e;
				return null;
			}
		}
		return tmpZip;
	}
	
	/**
	 * Clears the decoded flag after the delete, so the next lookup decodes resource.cgn again.
	 */
	private synchronized void destroyUnSecureResource(File tmpZip) {
		try {
			tmpZip.delete();
			this.bSecureResourceDecoded = false;
			if (this.bDebugOn) {
				this.addDebugMessage("Decoded Resource Destroyed.");
			}
		} catch (Exception e) {
			this.bSecureResourceDecoded = true;
		}

	}

	/**
	 * Reads getResourcePath() + "resource.cgn" in BUFFER-sized chunks, XORs each chunk and writes
	 * the result to tmpZip, producing a plain ZIP that ZipFile can open.
	 */
	private synchronized boolean createReadableZip(File tmpZip) {
		FileOutputStream decodedOut = null;
		FileInputStream resourceStream = null;
		int count;
		BufferedInputStream bufferedStream = null;
		// When a decoded copy is flagged, nothing is written and true is returned at once.
		if (this.bSecureResourceDecoded) {
			return true;
		}
		byte data[] = new byte[BUFFER];
		try {
			if (bDebugOn) {
				this.addDebugMessage("Locating Secure Resource.");
			}
			resourceStream = new FileInputStream(getResourcePath() + "resource.cgn");
		} catch (Exception e) {
			e.printStackTrace();
			error = "Failed to open resource.cgn: " + e;
			return false;
		}

		try {
			bufferedStream = new BufferedInputStream(resourceStream);
			decodedOut = new FileOutputStream(tmpZip);
		} catch (Exception e) {
			e.printStackTrace();
			error = "Failed to create readable ZIP output '" + tmpZip + "'" + " " + e;
			return false;
		}

		try {
			if (bDebugOn) {
				this.addDebugMessage("Decoding Secure Resource.");
			}
			while ((count = bufferedStream.read(data)) != -1) {
				// The whole buffer is XORed, but only the count bytes just read are written, so a
				// short final chunk adds no stale bytes.
				decodedOut.write(simpleXOR(data), 0, count);
			}
			resourceStream.close();
			bufferedStream.close();
			decodedOut.close();
			// Set only after all three streams have closed without error.
			this.bSecureResourceDecoded = true;
		} catch (Exception e) {
			e.printStackTrace();
			error = "Failed writing or closing readable ZIP " + e;
			return false;
		}
		return true;
	}

	/**
	 * Reads the entry named entryFileName into settingsXMLStr and the entry named xmlFileName into
	 * xmlMapStr, XOR-decoding both. A missing settings entry stops the method before the map is
	 * read.
	 */
	private synchronized boolean readZip(File tmpZip, String entryFileName, String xmlFileName) {
		String strData = "";
		if (getResourcePath() == null || getResourcePath().equals("")) {
			error = "Error Accessing Secure Resource. Resource Path not set.";
			return false;
		}
		if (entryFileName == null || entryFileName.equals("")) {
			error = "Error Accessing Secure Resource. Terminal Alias not set.";
			return false;
		}

		byte data[] = new byte[BUFFER];
		try {
			ZipEntry zipEntry;
			if (this.bDebugOn) {
				this.addDebugMessage("Accessing Decoded Secure Resource.");
			}
			ZipFile zip = new ZipFile(tmpZip);
			zipEntry = zip.getEntry(entryFileName);
			if (zipEntry == null) {
				zip.close();
				error = "The ZIP Entry " + getAlias() + ".xml does not exist.";
				return false;
			}
			if (this.bDebugOn) {
				this.addDebugMessage("Resource Settings Entry Retrieved.");
			}

			BufferedInputStream readStream = new BufferedInputStream(zip.getInputStream(zipEntry));
			int count = 0;
			String input = "";
			while ((count = readStream.read(data)) != -1) {
				// simpleXOR receives the whole 3480-byte array rather than just count bytes,
				// restarting at key index 0 for each chunk; the bytes become text in the platform
				// default charset.
				input += new String(simpleXOR(data));
			}
			if (this.bDebugOn) {
				this.addDebugMessage("Resource Settings Entry Parsed.");
			}

			strData = input;
			if (strData.length() > 0) {
				// the whole buffer is decoded each time, so cut off anything after the terminal node
				String end = "</terminal>";
				int posFound = strData.indexOf(end);
				if (posFound > -1) {
					strData = strData.substring(0, posFound + end.length());
				}
				settingsXMLStr = strData;
			}
			zipEntry = zip.getEntry(xmlFileName);
			if (zipEntry == null) {
				zip.close();
				error = "The ZIP Entry " + xmlFileName + " does not exist.";
				return false;
			}
			if (this.bDebugOn) {
				this.addDebugMessage("Resource XML Map Entry Retrieved.");
			}
			readStream = new BufferedInputStream(zip.getInputStream(zipEntry));
			// The map is read with a single call into an array sized by the entry's recorded
			// uncompressed size.
			data = new byte[(int) zipEntry.getSize()];
			readStream.read(data);
			input = new String(simpleXOR(data));
			if (this.bDebugOn) {
				this.addDebugMessage("Resource XML Map Entry Parsed.");
			}
			xmlMapStr = input;
			zip.close();
		} catch (Exception e) {
			e.printStackTrace();
			error = "Failed to read ZIP " + e;
			return false;
		}
		return true;
	}

	/**
	 * Takes the text between the first opening tag and the first closing tag of each of the six
	 * nodes; for example, "<port>443</port>" at index 0 gives begin 0+6=6 and end 9, so "443".
	 */
	private synchronized boolean parseSettings(String settings) {
		int begin = 0, end = 0;
		try {
			if (bDebugOn) {
				addDebugMessage("Parsing Settings.");
			}
			begin = settings.indexOf(TAG_ID_OPEN) + TAG_ID_OPEN.length();
			end = settings.indexOf(TAG_ID_CLOSE);
			this.setTermID(settings.substring(begin, end));
			// "<password>" is not found inside "<passwordhash>", because the character after
			// "password" there is 'h', not '>', so the two nodes do not clash.
			begin = settings.indexOf(TAG_PASSWORD_OPEN) + TAG_PASSWORD_OPEN.length();
			end = settings.indexOf(TAG_PASSWORD_CLOSE);
			this.setPassword(settings.substring(begin, end));
			begin = settings.indexOf(TAG_PASSWORD_HASH_OPEN) + TAG_PASSWORD_HASH_OPEN.length();
			end = settings.indexOf(TAG_PASSWORD_HASH_CLOSE);
			this.setPasswordHash(settings.substring(begin, end));
			begin = settings.indexOf(TAG_WEBADDRESS_OPEN) + TAG_WEBADDRESS_OPEN.length();
			end = settings.indexOf(TAG_WEBADDRESS_CLOSE);
			this.setWebAddress(settings.substring(begin, end));
			begin = settings.indexOf(TAG_PORT_OPEN) + TAG_PORT_OPEN.length();
			end = settings.indexOf(TAG_PORT_CLOSE);
			this.setPort(settings.substring(begin, end));
			begin = settings.indexOf(TAG_CONTEXT_OPEN) + TAG_CONTEXT_OPEN.length();
			end = settings.indexOf(TAG_CONTEXT_CLOSE);
			this.setContext(settings.substring(begin, end));
		} catch (Exception e) {
			error = "Error parsing internal settings file. Error:" + e;
			return false;
		}
		return true;
	}

	/**
	 * Returns a new array of the same length in which byte m is XORed with key[k], where k counts
	 * up and wraps to 0 at key.length; with the 116-byte key, byte 120 uses key[4]. Applying it
	 * twice returns the input, and each call starts at key index 0.
	 */
	private synchronized byte[] simpleXOR(final byte[] byteInput) {
		if (this.bDebugOn) {
			addDebugMessage("Decoding Buffer.");
		}
		byte[] result = new byte[byteInput.length];
		for (int m = 0, k = 0; m < byteInput.length; k++, m++) {
			if (k == key.length)
				k = 0;
			result[m] = (byte) (byteInput[m] ^ key[k]);
		}
		return result;
	}

	/**
	 * Builds key from the embedded text: each pair of characters becomes one byte, the bytes are
	 * inflated with Inflater, and the first 116 bytes of the inflated text become the key.
	 */
	private static synchronized void setupKey() {
		byte[] cryptKey = (new String(
				"789<1=<<<10=02310<04404:=9:268<0229;<412679?9<0=27;:07==733>?39<;9886;26<><:<>;5:044;74?>>422?;2>5018;862?85<6;3?8721361<365?20<581107>32>2>0;:1<<??72<==<82>68"
						+ "><6;:8;;78?:9?0188?1?0=3?")).getBytes();
		byte[] uncryptKey = new byte[93];
		int outIx = 0;
		int inIx = 0;
		// each pair of characters encodes one byte of the deflated key
		for (outIx = 0, inIx = 0; inIx < cryptKey.length - 1; inIx += 2, outIx++) {
			// Characters '0' to '?' stand for 0 to 15, so each pair acts as two hex digits; for
			// example, "1?" gives 1*16+15=31.
			int byte1 = cryptKey[inIx] - '0';
			int byte2 = cryptKey[inIx + 1] - '0';
			byte endByte = (byte) ((byte1 * 16 + byte2) & 0xFF);
			uncryptKey[outIx] = endByte;
		}

		StringBuffer sbuf = new StringBuffer();
		try {
			Inflater decompress = new Inflater();
			decompress.setInput(uncryptKey);
			int bytesLeft = 0;
			byte[] outbuf = new byte[16];
			// Inflates in 16-byte pieces until Inflater reports no input remaining.
			do {
				int bytesInflated = decompress.inflate(outbuf);
				bytesLeft = decompress.getRemaining();
				String chunk = new String(outbuf, 0, bytesInflated);
				sbuf.append(chunk);
			} while (bytesLeft > 0);
			decompress.end();
		} catch (Exception e) {
			e.printStackTrace();
			// On any exception the method returns here and key stays unset.
			return;
		}
		byte[] tempKeyBytes = sbuf.toString().getBytes();
		key = new byte[116];
		for (int i = 0; i < key.length; i++)
			key[i] = tempKeyBytes[i];
	}
	
	/**
	 * This method will fix the path based on how the directory delimiter is
	 * formatted. I.e. directory paths generated on UNIX systems will have
	 * slashes (/) whereas Windows directory paths use back slashes (\)
	 */
	private String fixPath(String path) {
		// A path containing any backslash gets "\" as its separator, otherwise "/"; "C:\res" gives
		// "C:\res\", "/opt/res" gives "/opt/res/", a path already ending in its separator is
		// returned unchanged, and "" gives "/".
		int found = path.indexOf("\\");
		String strSlash;
		if (found != -1) {
			strSlash = "\\";
		} else {
			strSlash = "/";
		}
		if (path.endsWith(strSlash)) {
			return path;
		}
		return path + strSlash;
	}	

	public synchronized boolean isDebugOn() {
		return bDebugOn;
	}

	public synchronized void setDebugOn(boolean debugOn) {
		bDebugOn = debugOn;
	}

	/**
	 * Messages are appended with no separator and also printed to standard output.
	 */
	private synchronized void addDebugMessage(String message) {
		if (bDebugOn) {
			if (debugMsg == null) {
				this.debugMsg = new StringBuffer();
			}
			this.debugMsg.append(message);
			System.out.println(message);
		}
	}

	/**
	 * debugMsg is created by the first message logged while debug is on; calling this before that
	 * happens throws NullPointerException.
	 */
	public synchronized String getDebugMsg() {
		return this.debugMsg.toString();
	}

	public synchronized String getResourcePath() {
		return strResourcePath;
	}

	public synchronized void setResourcePath(String path) {
		this.strResourcePath = fixPath(path);
	}

	public synchronized String getAlias() {
		return strAlias;
	}

	public synchronized void setAlias(String strAlias) {
		this.strAlias = strAlias;
	}

	public synchronized String getContext() {
		return context;
	}

	public synchronized void setContext(String context) {		
		this.context = context;
	}

	public synchronized String getPassword() {		
		return password;
	}

	public synchronized void setPassword(String password) {		
		this.password = password;
	}

	public synchronized String getPasswordHash() {		
		return passwordHash;
	}

	public synchronized void setPasswordHash(String passwordHash) {		
		this.passwordHash = passwordHash;
	}

	public synchronized String getPort() {	
		return port;
	}

	public synchronized void setPort(String port) {	
		this.port = port;
	}

	public synchronized String getTermID() {		
		return termID;
	}

	public synchronized void setTermID(String termID) {		
		this.termID = termID;
	}

	public synchronized String getWebAddress() {		
		return webAddress;
	}

	public synchronized void setWebAddress(String webAddress) {	
		this.webAddress = webAddress;
	}

	public synchronized String getError() {	
		return error;
	}
}
