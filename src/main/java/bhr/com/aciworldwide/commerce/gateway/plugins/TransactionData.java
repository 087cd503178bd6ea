/*
 * Holds one transaction definition: name, class name, method and version strings, plus ordered
 * lists of TransactionDataRequest and TransactionDataResponse objects. Requests are found by
 * action and responses by type, both case-insensitively, returning the first match or null.
 */
package bhr.com.aciworldwide.commerce.gateway.plugins;

import java.util.ArrayList;

public class TransactionData {
	private String name = null;
	private String className = null;
	private String method = null;
	private String version = null;
	/**
	 * getRequests and getResponses return these lists directly, so changes made through those
	 * references change this object.
	 */
	private ArrayList requests = new ArrayList();
	private ArrayList responses = new ArrayList();

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList getRequests() {
		return requests;
	}

	public void addRequest(TransactionDataRequest rqst) {
		requests.add(rqst);
	}

	public ArrayList getResponses() {
		return responses;
	}

	public void addResponse(TransactionDataResponse resp) {
		responses.add(resp);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * action must be non-null, and requests with a null action never match; with duplicate
	 * actions, the first one added wins.
	 */
	public TransactionDataRequest getRequestByAction(String action) {
		int size = requests.size();
		for(int i = 0; i < size; i++) {
			TransactionDataRequest tdr = (TransactionDataRequest)requests.get(i);
			if(action.equalsIgnoreCase(tdr.getAction())) {
				return tdr;
			}
		}		
		return null;
	}

	/**
	 * type must be non-null, and responses with a null type never match; with duplicate types, the
	 * first one added wins.
	 */
	public TransactionDataResponse getResponseByType(String type) {
		int size = responses.size();
		for(int i = 0; i < size; i++) {
			TransactionDataResponse tdr = (TransactionDataResponse)responses.get(i);
			if(type.equalsIgnoreCase(tdr.getType())) {
				return tdr;
			}
		}		
		return null;
	}
}
