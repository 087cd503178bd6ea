/*
 * Describes one response: its type and an ordered list of TransactionDataField objects, looked up
 * case-insensitively by id or by refID, returning the first match or null.
 */
package bhr.com.aciworldwide.commerce.gateway.plugins;

import java.util.ArrayList;

public class TransactionDataResponse {
	private String type;
	private ArrayList fields = new ArrayList();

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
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
	/**
	 * refID must be non-null, fields with a null refID never match, and the earliest matching
	 * field is returned.
	 */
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
