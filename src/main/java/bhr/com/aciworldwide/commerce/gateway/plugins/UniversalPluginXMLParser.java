package bhr.com.aciworldwide.commerce.gateway.plugins;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Parses a transaction document, the XML map or the gateway's answer, into a TransactionData. The
 * root's attributes name the transaction, each request and response element becomes a
 * TransactionDataRequest or TransactionDataResponse, and each of their child elements a field.
 */
public class UniversalPluginXMLParser {
	/**
	 * A failed parse resets this to null, so the document from an earlier parse is never rendered
	 * by mistake.
	 */
	private Document doc = null;

	/**
	 * Builds the document. On a parse error it prints the stack trace and keeps no document, so
	 * renderDocumentAsTransaction returns null.
	 */
	public void parse(String xml) {
		try {
			doc = new SAXBuilder().build(new StringReader(xml));
		} catch (Exception e) {
			e.printStackTrace();
			doc = null;
		}
	}

	/**
	 * Root attributes that are absent give null. Children other than request and response are
	 * skipped, and both kinds are added in document order.
	 */
	public TransactionData renderDocumentAsTransaction() {
		if (doc == null) {
			return null;
		}
		Element root = doc.getRootElement();
		TransactionData td = new TransactionData();
		td.setName(root.getAttributeValue("name"));
		td.setClassName(root.getAttributeValue("class"));
		td.setMethod(root.getAttributeValue("method"));
		td.setVersion(root.getAttributeValue("version"));

		Iterator iter = root.getChildren().iterator();
		while (iter.hasNext()) {
			Element elem = (Element) iter.next();
			if (elem.getName().equals("request")) {
				TransactionDataRequest rqst = new TransactionDataRequest();
				rqst.setAction(elem.getAttributeValue("action"));
				rqst.setFields(renderFields(elem));
				td.addRequest(rqst);
			} else if (elem.getName().equals("response")) {
				TransactionDataResponse resp = new TransactionDataResponse();
				resp.setType(elem.getAttributeValue("type"));
				resp.setFields(renderFields(elem));
				td.addResponse(resp);
			}
		}
		return td;
	}

	/**
	 * Only direct children are read, whatever their names; deeper elements are ignored. Text is
	 * kept as getText returns it, untrimmed.
	 */
	private ArrayList renderFields(Element parent) {
		ArrayList fields = new ArrayList();
		Iterator iter = parent.getChildren().iterator();
		while (iter.hasNext()) {
			Element elem = (Element) iter.next();
			TransactionDataField field = new TransactionDataField();
			field.setId(elem.getName());
			field.setContent(elem.getText());
			field.setRefID(elem.getAttributeValue("refid"));
			fields.add(field);
		}
		return fields;
	}
}
