/*
 * Describes one request: its action and an ordered list of TransactionDataField objects, looked up
 * case-insensitively by id or by refID, returning the first match or null.
 */
package bhr.com.aciworldwide.commerce.gateway.plugins;

import java.util.ArrayList;

public class TransactionDataRequest {
	private String action;
	private ArrayList fields = new ArrayList();
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public ArrayList getFields() {
		return fields;
	}
	/**
	 * The given list replaces the current one and is kept by reference; lookups cast each element
	 * to TransactionDataField.
	 */
	public void setFields(ArrayList fields) {
		this.fields = fields;
	}
	
	/**
	 * id must be non-null, fields with a null id never match, and the earliest matching field is
	 * returned.
	 */
	public TransactionDataField getFieldByID(String id) {
		int size = fields.size();
		for(int i = 0; i < size; i++) {
			TransactionDataField tdf = (TransactionDataField)fields.get(i);
			if(id.equalsIgnoreCase(tdf.getId())) {
				return tdf;
			}
		}		
		return null;
	}
	public TransactionDataField getFieldByRefID(String refID) {
		int size = fields.size();
		for(int i = 0; i < size; i++) {
			TransactionDataField tdf = (TransactionDataField)fields.get(i);
			if(refID.equalsIgnoreCase(tdf.getRefID())) {
				return tdf;
			}
		}		
		return null;
	}
	public void addField(TransactionDataField field) {
		fields.add(field);
	}
}
