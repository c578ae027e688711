package com.calralia.office.calcengine;

import org.json.JSONException;
import org.json.JSONObject;

// Java wrapper for an operation JSON object
public class JOperation {

    private JSONObject operation;
    private JSONObject result;
    
    public JOperation(JSONObject op) {
        result = new JSONObject();
    	operation = op;
    }
    
    public JSONObject getResult() {
    	return result;
    }
    
    public String getName() {
    	String name = "";
		try {
			// A missing name yields an empty string instead of a JSONException.
			name = operation.getString("name");
		} catch (JSONException e) {
			name = "";
		}
		
    	return name;
    }
    
    public String getCommand()
    {
    	String ret = operation.toString();
    	return ret;
    }
    
    // res is a string containing a JSON object representation of the result
    public void setResult(String res) {
		try {
			// If res is not valid JSON, the previous result stays. The result therefore starts as
			// an empty object and is never null.
			result = new JSONObject(res);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
