/*
 * Parses inline XML maps with UniversalPluginXMLParser and checks the TransactionData it renders:
 * root attributes, requests by action, responses by type, and fields by id or refid. The look-ups
 * ignore case, as PAN, AMT and ERROR find lowercase names, and they return null for a missing
 * action, type or field.
 */
package bhr.com.aciworldwide.commerce.gateway.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UniversalPluginXMLParserTest {

	private static TransactionData parse(String xml) {
		UniversalPluginXMLParser parser = new UniversalPluginXMLParser();
		parser.parse(xml);
		return parser.renderDocumentAsTransaction();
	}

	@Test
	public void mapIsFoundByTheLookUps() {
		// Empty elements give fields with no content; the map holds one request and two responses.
		TransactionData td = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<transaction name=\"TranPortal\" version=\"1\" class=\"C\" method=\"m\">"
				+ "<request action=\"1\"><id/><card refid=\"pan\"/><amt/></request>"
				+ "<response type=\"valid\"><result/><trackid/></response>"
				+ "<response type=\"error\"><error_text/></response></transaction>");
		assertEquals("TranPortal", td.getName());
		assertEquals("C", td.getClassName());
		assertEquals("m", td.getMethod());
		assertEquals("1", td.getVersion());
		TransactionDataRequest rqst = td.getRequestByAction("1");
		assertEquals(3, rqst.getFields().size());
		assertEquals("card", rqst.getFieldByRefID("PAN").getId());
		assertEquals("amt", rqst.getFieldByID("AMT").getId());
		assertNull(rqst.getFieldByID("zip"));
		assertEquals(2, td.getResponseByType("valid").getFields().size());
		assertEquals("error_text", ((TransactionDataField) td.getResponseByType("ERROR").getFields().get(0)).getId());
		assertNull(td.getRequestByAction("2"));
		assertNull(td.getResponseByType("other"));
	}

	@Test
	public void answerFieldsCarryTheirContent() {
		// The root has no class or method here, and the fields carry their text.
		TransactionData td = parse("<?xml version=\"1.0\"?><transaction name=\"TranPortal\" version=\"1\">"
				+ "<response type=\"valid\"><result>NOT CAPTURED</result><amt>10.65</amt></response></transaction>");
		// Responses keep document order, so the only one is at index 0.
		TransactionDataResponse resp = (TransactionDataResponse) td.getResponses().get(0);
		assertEquals("valid", resp.getType());
		assertEquals("NOT CAPTURED", resp.getFieldByID("result").getContent());
		assertEquals("10.65", resp.getFieldByID("amt").getContent());
	}
}
