/*
 * Holds a property key and the scope it is read from.
 */
package org.raltalor.collect.android.logic.dynamic;

public class Property {

	private String mKey;
    private String mScope;
	
	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

    public String getScope() {
        return mScope;
    }

    public void setScope(String scope) {
        mScope = scope;
    }
}
