package bhr.com.aciworldwide.commerce.gateway.plugins;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/******************************************************************************
 * This class sends transactions to the Commerce Gateway's Universal XML
 * servlet and parses the responses.
 *****************************************************************************/
public class UniversalPlugin {

   /**************************************************************************
    * Attributes
    *************************************************************************/
   private HashMap          dataMap     = new HashMap();
   /**
    * Keys are the uppercased field ids from the XML map.
    */
   private HashMap          responseMap = new HashMap();  
   private String           termAlias;
   private String           tempDir     = null;
   private String           version;
   /**
    * If this is left empty, the map file name becomes "TRAN_VER_" plus the version.
    */
   private String           tranType    = "";
   private boolean          traceOn     = false;
   private StringBuffer     error       = new StringBuffer();
   private StringBuffer     debugMsg    = new StringBuffer();
   private String           webAddress  = "";
   private String           port        = "";
   private String           context     = "";
   private String           resourcePath= "";
   /**
    * Set by loadAndParseXMLFile and read by buildRequest and parseResponse.
    */
   private TransactionData  xmlData     = null;
   
   /**************************************************************************
    * Constants
    *************************************************************************/
   private final String     servletName = "servlet/UniversalXMLServlet";
   /**
    * Group 1 is reused as $1 in hideSecrets. Because of (?i), the uppercased names from set()
    * still match.
    */
   private final String     secretFields = "(?i)(card|cvv2|password|passwordhash)"; // hidden from the trace
   
   /**************************************************************************
    * This method is just for testing. It sets up an instance of the plugin
    * and performs a transaction
    *************************************************************************/
   public static void main(String[] args) {
      Properties testProperties = new Properties();      
      UniversalPlugin up = new UniversalPlugin();
      
      String propertiesLocation = ".";
      // The first argument is the path of a properties file. Each key missing from it falls back
      // to the default given below.
      if (args.length > 0) { // Otherwise use current directory
         propertiesLocation = args[0];
      }
      
      try {
          DataInputStream in = new DataInputStream(
                  new BufferedInputStream(new FileInputStream(propertiesLocation)));
          testProperties.load(in);
          in.close();
          
      } catch (IOException e) {
          System.out.println("Error opening file: " + propertiesLocation);
          e.printStackTrace();
          return;
      }
            
      // Setup the plugin
      up.setTraceOn();
      // id and password are replaced by the secure resource values in performTransaction.
      up.set("id", testProperties.getProperty("id", "1000"));
      up.set("password", testProperties.getProperty("password", "password"));
      up.set("card", testProperties.getProperty("card", "4444333322221111"));
      up.set("action", testProperties.getProperty("action", "1"));
      up.set("type", testProperties.getProperty("type", "CC"));
      up.set("currencycode", testProperties.getProperty("currencycode", "840"));
      up.set("trackid", testProperties.getProperty("trackid", "123456789"));
      up.set("amt", testProperties.getProperty("amt", "10.65"));
      up.set("udf1", testProperties.getProperty("udf1", "sjfkdhskh"));
      up.set("zip", testProperties.getProperty("zip", "00000"));
      up.set("cvv2", testProperties.getProperty("cvv2", "123"));
      up.set("member", testProperties.getProperty("member", "Joe Universal"));
      up.set("expyear", testProperties.getProperty("expyear", "2008"));
      up.set("expmonth", testProperties.getProperty("expmonth", "12"));
      up.set("expday", testProperties.getProperty("expday", "01"));
      up.set("addr", testProperties.getProperty("addr", "100 Example Ave"));
      
      up.setResourcePath(testProperties.getProperty("resource", "C:\\Resource\\"));
      up.setTerminalAlias(testProperties.getProperty("alias", "1000-1000-Alias"));
      up.setTransactionType(testProperties.getProperty("trantype", "TranPortal"));
      up.setVersion(testProperties.getProperty("version", "1"));
      up.setTempDirectory(testProperties.getProperty("temp", "C:\\Temp\\"));

      // Security properties are JVM-wide, so the old value is kept for restoring after the
      // transaction.
      String oldSocketFactoryProvider = Security.getProperty("ssl.SocketFactory.provider");
      String newSocketFactoryProvider = testProperties.getProperty("socketFactory", "");
      
      if (newSocketFactoryProvider.length() > 0) {
         Security.setProperty("ssl.SocketFactory.provider", newSocketFactoryProvider);

      }
      up.trace("Old ssl.SocketFactory.provider set to " + oldSocketFactoryProvider);
      up.trace("Setting ssl.SocketFactory.provider set to " + newSocketFactoryProvider);
      Security.setProperty("ssl.SocketFactory.provider", newSocketFactoryProvider);

      // This prints the setup trace; the second print repeats it, since trace messages accumulate.
      System.out.println(up.getTraceMessages());

      // Perform the transaction
      boolean rc = up.performTransaction();
      if (rc) System.out.println("Transaction successful!");
      else System.out.println("Transaction failed with error: " + up.getErrorText());
      
      up.trace("Restoring ssl.SocketFactory.provider.");
      // The old provider is restored only when a new one was supplied.
      if (newSocketFactoryProvider.length() > 0) {
         Security.setProperty("ssl.SocketFactory.provider", oldSocketFactoryProvider);
      }
      System.out.println(up.getTraceMessages());
   }

   /**************************************************************************
    * This method assigns the name/value pairing to the request
    * 
    * @param name  the parameter name
    * @param value the value to assign
    *************************************************************************/
   public void set(String name, String value) {
      // Keys are stored uppercased, so "amt" and "AMT" are the same field and the later call wins.
      // buildRequest looks fields up by the uppercased map id.
      name = name.toUpperCase();
      // matches() needs the whole name to match, so "CARD" is masked but a name like "CARDHOLDER"
      // is not.
      trace("set(): " + name + " = " + (name.matches(secretFields) ? "****" : value));
      dataMap.put(name, value);
   }
   
   /**************************************************************************
    * This method returns the value if the id is found otherwise null
    * 
    * @param   name the name of the field (not case sensitive)
    * @return  the value if found
    *************************************************************************/
   public String get(String name) {   
      // Lookup is case-insensitive because parseResponse stores uppercased ids.
      return (String) responseMap.get(name.toUpperCase());
   }

   /**************************************************************************
    * This method returns map containing the response fields and values.
    * 
    * @return  a map of the response fields
    *************************************************************************/
   public HashMap getResponseFields() {   
      // This is the live map, not a copy. It is cleared by the next performTransaction.
      return responseMap;
   }

   
   /**************************************************************************
    * This method returns the trace messages
    * 
    * @return  the trace messages
    *************************************************************************/
   public String getTraceMessages() {
      return debugMsg.toString(); 
   }
   
   /**************************************************************************
    * This method returns the error text or an empty string if there were none
    * 
    * @return  any error text
    *************************************************************************/
   public String getErrorText() {   
      // This is empty when performTransaction has logged no error since it last started.
      return error.toString();
   }
   
   /**************************************************************************
    * This method sets the trace on
    *************************************************************************/
   public void setTraceOn() {
      traceOn = true;
   }
   
   /**************************************************************************
    * This method sets the trace off
    *************************************************************************/
   public void setTraceOff() {
      traceOn = false;
   }
   
   /**************************************************************************
    * This method sets the path to use for the Temporary Directory
    * 
    * @param   dir  the temporary directory to use
    *************************************************************************/
   public void setTempDirectory(String dir) {
      tempDir = dir;
   }
   
   /**************************************************************************
    * This method sets the version number of the transaction to perform
    * 
    * @param   v the version number to use
    *************************************************************************/
   public void setVersion(String v) {
      version = v;
   }
   
   /**************************************************************************
    * This method sets the transaction type to perform
    * 
    * @param   type the transaction type to use
    *************************************************************************/
   public void setTransactionType(String type) {
      tranType = type;
   }

   /**************************************************************************
    * This method sets the Terminal Alias to use for the transaction
    * 
    * @param   alias the alias to use
    *************************************************************************/
   public void setTerminalAlias(String alias) {
      termAlias = alias;
   }
   
   /**************************************************************************
    * This method sets the path to use for the Resource directory
    * 
    * @param   path  the resource directory to use
    *************************************************************************/
   public void setResourcePath(String path) {
      resourcePath = path;
   }
   
   /**************************************************************************
    * This method performs the transaction and reports any error.
    * 
    * @return  false on error   
    *************************************************************************/
   public boolean performTransaction() {
      // Clearing both buffers keeps errors and fields from an earlier call out of this result.
      error.delete(0, error.length()); // Clear any error text
      responseMap.clear(); // and the fields of any earlier response
      trace("Entered performTransaction()");

      // Check the terminal alias and resource path
      if (!checkRequired()) {
         return false;
      }
      
      // There is no separator before VER_. For example, tranType "TranPortal" and version "1" give
      // "TRAN_TranPortalVER_1.xml".
      String xmlFile = "TRAN_" + tranType + "VER_" + version + ".xml";
      trace("Opening the SecureResource for: " + termAlias);
      SecureResource sr = new SecureResource(termAlias, resourcePath, xmlFile, tempDir);

      // Get the settings from the secure resource
      if (!sr.getSecureSettings()) {
         logError("Error getting the secure settings: " + sr.getError());
         return false;
      }
      
      String xmlMapStr = sr.getXMLMap();
      set("id", sr.getTermID());  // We'll override anything passed in
      set("password", sr.getPassword());
      set("passwordhash", sr.getPasswordHash());
      webAddress = sr.getWebAddress();
      port = sr.getPort();
      context = sr.getContext();

      // xmlData must be set here because buildRequest and parseResponse both read it.
      loadAndParseXMLFile(xmlMapStr);
      String requestStr  = buildRequest();
      String responseStr = sendTransaction(requestStr);
      // Every failure path in sendTransaction returns null. Its own error is logged as well, so
      // two messages can appear.
      if ((responseStr == null) || (responseStr.length() == 0)) {
         logError("null response received when sending transaction when attempting to connect to " + 
                  webAddress);
         return false;
      }
      
      return parseResponse(responseStr);
   }
   
   /**************************************************************************
    * This method builds the request to be sent to the Universal Plugin
    * 
    * @return  the Request string (in XML)
    *************************************************************************/
    private String buildRequest() {
       trace("Entered buildRequestXML()");
       
       Element root = new Element("transaction");
       root.setAttribute("name", tranType);
       root.setAttribute("version", version);     
       Document doc = new Document(root);
    
       Element rqstElem = new Element("request");
       root.addContent(rqstElem);
       
       // Only the first request definition in the map is used to build the request.
       TransactionDataRequest xmlRqst = (TransactionDataRequest) xmlData.getRequests().get(0);
       Iterator iter = (xmlRqst.getFields()).iterator();
       
       while (iter.hasNext()) {
          TransactionDataField currField = (TransactionDataField) iter.next();
          String id = currField.getId();
          String content = (String) dataMap.get(id.toUpperCase());
          // Unset or empty values are left out of the request entirely rather than sent as empty
          // elements.
          if ((content != null) && !content.equals("")) { // Only create if there is something to set
             Element tmpElem = new Element(id);
             tmpElem.addContent(content);
             rqstElem.addContent(tmpElem);
          }
       }
     
       XMLOutputter serializer = new XMLOutputter();
       String rqstStr = serializer.outputString(doc);      
       
       // The request is wrapped in a textarea so the XML shows as text when the trace is rendered
       // as HTML.
       trace("Request: <textarea cols=80 rows=30>" + hideSecrets(rqstStr) + "</textarea>");
       return rqstStr;
    }

    /**************************************************************************
     * This method sends the request to the Universal Plugin and 
     * returns the response
     * 
     * @param   request the request string to send
     * @return  the Response string (in XML)
     *************************************************************************/
    private String sendTransaction(String request) {
       String srvltName = "";
       String location = null;
       
       try {
          String protocol = "http://";
          
          if (webAddress.length() <= 0) {
             logError("No webAddres specified.");
             return null;
          }

          // Any port string containing 443 selects https, so "443", "8443" and "4430" all do;
          // every other port, or none, uses http.
          if (port.contains("443")) { // Use the secure
             protocol = "https://";
          }
          
          // For example, context "pg" or "/pg/" becomes "/pg/", and an empty context becomes "/".
          // The servlet name is then appended.
          if (context.length() > 0) {
            if (!context.startsWith("/")) {
               srvltName += ("/"); // Start with a slash
            }
            srvltName += (context);
            if (!context.endsWith("/")) {
               srvltName += ("/"); // End with a slash
            }
         }
          else { // No context so use the root
             srvltName += "/";
          }
          
          srvltName += servletName;
          
          // With no port, the colon and port are left out, so the protocol's default port applies.
          if (port.length() > 0) {
             location = protocol + webAddress + ":" + port + srvltName;
          }
          else {
             location = protocol + webAddress + srvltName;
          }
          
          URL url = new URL(location);          
          URLConnection connection = url.openConnection();
          trace("Created connection");
          connection.setDoInput(true);
          // Output must be enabled before getOutputStream can be used; on an HTTP connection this
          // makes the request a POST.
          connection.setDoOutput(true);
          connection.setUseCaches(false);
          connection.setRequestProperty("Content-Type", "text/xml");
          
          trace("REQUEST: " + hideSecrets(request));
          // With an empty request nothing is posted and null is returned, which performTransaction
          // reports as a null response.
          if (request.length() > 0) {
             trace("About to write DataOutputSteam");
             DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
             dos.write(request.getBytes("UTF-8")); // as the XML declaration says
             dos.flush();
             dos.close();
             trace("After DataOutputStream");
             
             // The reader uses the platform default charset to decode the response.
             BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
             
             int ch;
             StringBuffer respBuf = new StringBuffer();
             
             // The response is read one character at a time until end of stream.
             while ((ch = in.read()) != -1) {
                respBuf.append((char) ch);
             }
             in.close();
             
             return respBuf.toString();
          } 
          else {
             trace("Request length is < 0: No data to post.");
          }

       } catch (Exception e) {
          logError("Failed to make connection to " + location + " - Error: " + e);
          e.printStackTrace();
       }

       return null;
    }

    /**************************************************************************
     * This method parses the response and stores the values into the internal
     * array
     * 
     * @param   response the response obtained from the server
     * @return  false on any error
     *************************************************************************/
    private boolean parseResponse(String response) {
       trace("Entered parseResponse()");
       trace("Response: " + response);

       // Strip off anything that may be in front of the "<?"
       response = response.substring(Math.max(0, response.indexOf("<?")));
  
       // Parse the response into an instance of the TransactionData object
       UniversalPluginXMLParser parser = new UniversalPluginXMLParser();
       parser.parse(response);
       TransactionData td = parser.renderDocumentAsTransaction();
       if ((td == null) || td.getResponses().isEmpty()) {
          logError("No response could be parsed from the answer.");
          return false;
       }
       // Only the first response element of the answer is examined.
       TransactionDataResponse tdResp = (TransactionDataResponse) td.getResponses().get(0);
       
       // Find the response that corresponds to the one we just got
       TransactionDataResponse currXMLResp = null;
       
       String respType = tdResp.getType();
       ArrayList xmlResps = xmlData.getResponses();
       for (int i = 0; i < xmlResps.size(); i++) {
          currXMLResp = (TransactionDataResponse) xmlResps.get(i);
          String xmlType = currXMLResp.getType();
          if (xmlType.equals(respType)) {
             break;
          }
          // Reset after each miss so that a finished loop with no match leaves null. The first map
          // response with an equal type wins.
          currXMLResp = null; // Make null, so that we know none matched
       }
       
       if (currXMLResp == null) {
          logError("Type '" + respType + "' not found in the XML Maps.");
          return false;
       }
       
       // Store off the fields that we're looking for. We get this from the XML Map
       // and then search the response that we just retrieved
       ArrayList xmlRespFields = currXMLResp.getFields();
       // Only fields listed in the map are copied. Fields missing from the answer are not stored,
       // so get() returns null for them, and unlisted fields in the answer are dropped.
       for (int i = 0; i < xmlRespFields.size(); i++) {
          String content = null;
          TransactionDataField xmlField = (TransactionDataField) xmlRespFields.get(i);

          String id = (xmlField.getId()).toUpperCase();
          TransactionDataField tdField = tdResp.getFieldByID(id);
          if (tdField != null) { // Check for that field in the one we received
             content = tdField.getContent();
          }
          
          if (content != null) {                 // Was that field found?
             responseMap.put(id, content);    // If not found, then it will be null
          }
       }

       return true;
    }

    
    
    /**************************************************************************
     * This method will go out and load the secure resource, parse the TRAN XML
     * file associated and return a TransactionData object.
     * 
     * The terminal alias and resource path are checked first.
     * 
     * @return  the parsed transaction data, or null on error
     *************************************************************************/
    public TransactionData loadAndParseXMLFile() {

       // Check the terminal alias and resource path
       if (!checkRequired()) {
          return null;
       }
       
       // The setup below repeats performTransaction's. It also overwrites id, password,
       // passwordhash and the connection settings, but it does not clear earlier errors.
       String xmlFile = "TRAN_" + tranType + "VER_" + version + ".xml";
       SecureResource sr = new SecureResource(termAlias, resourcePath, xmlFile, tempDir);

       // Get the settings from the secure resource
       if (!sr.getSecureSettings()) {
          logError("Error getting the secure settings: " + sr.getError());
          return null;
       }
       
       String xmlMapStr = sr.getXMLMap();
       set("id", sr.getTermID());  // We'll override anything passed in
       set("password", sr.getPassword());
       set("passwordhash", sr.getPasswordHash());
       webAddress = sr.getWebAddress();
       port = sr.getPort();
       context = sr.getContext();

       loadAndParseXMLFile(xmlMapStr);

       // This is the same object later used by buildRequest and parseResponse.
       return xmlData;
    }
    
    /**************************************************************************
     * This method will parse an XML MAP which defines the fields used for
     * calling the transaction.
     * 
     * @param   xmlMapStr the XML Map to parse (NOT the file but the actual string)
     *************************************************************************/
    private void loadAndParseXMLFile(String xmlMapStr) {
       trace("Entered loadAndParseXMLFile()");

       UniversalPluginXMLParser parser = new UniversalPluginXMLParser();
       parser.parse(xmlMapStr);
       // The result replaces any map parsed earlier.
       xmlData = parser.renderDocumentAsTransaction();
    }
    
    /**************************************************************************
     * This method hides the values of the secret fields of a request
     * 
     * @param   request the request (in XML)
     * @return  the request to trace
     *************************************************************************/
    private String hideSecrets(String request) {
       // Masks the text between an opening secret tag and the next "<". For example
       // "<card>4444</card>" becomes "<card>****</card>". Only tags without attributes match,
       // because the group must be followed directly by ">".
       return request.replaceAll("<" + secretFields + ">[^<]*<", "<$1>****<");
    }
    
    /**************************************************************************
     * This method will perform tracing if enabled
     * 
     * @param msg   message to trace
     *************************************************************************/
    private void trace(String msg) {
       // When tracing is off, messages are discarded rather than buffered. debugMsg is never
       // cleared in this class, so traces from every call pile up.
       if (traceOn) {
          debugMsg.append(msg);
          // Each trace entry ends with CRLF.
          debugMsg.append("\r\n");
       }
    }
    
    /**************************************************************************
     * This method will return false if any field is empty. Setting of an Error
     * is done.
     * 
     * @return   false if any missing
     *************************************************************************/
    private boolean checkRequired() {
       // Only the alias and resource path are checked. tranType, version and tempDir are not.
       if ((termAlias == null) || (termAlias.length() == 0)) {
          logError("Terminal Alias is required.");
          return false;
       }
       
       if ((resourcePath == null) || (resourcePath.length() == 0)) {
          logError("Resource Path is required.");
          return false;
       }
       
       return true;
    }
    
    /**************************************************************************
     * This method will set the error string for later retrieval
     * 
     * @param   errMsg the error message
     *************************************************************************/
    private void logError(String errMsg) {
       // Errors accumulate, each prefixed and ended with a line break for HTML display.
       errMsg = "!ERROR! " + errMsg + "<br/>";
       error.append(errMsg);
    }
}
