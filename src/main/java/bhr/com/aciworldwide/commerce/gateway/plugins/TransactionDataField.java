package bhr.com.aciworldwide.commerce.gateway.plugins;

/**
 * One field of a request or response: its id (the element's name), its content and its reference
 * id.
 */
public class TransactionDataField {
	/**
	 * The id is the element's name, never an attribute, so a field always has one.
	 */
	private String id;
	private String content;
	/**
	 * Taken from the element's refid attribute; null when the element has none.
	 */
	private String refID;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getRefID() {
		return refID;
	}
	public void setRefID(String refID) {
		this.refID = refID;
	}
}
