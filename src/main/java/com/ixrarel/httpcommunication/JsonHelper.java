/*
 * Turns server JSON into plain Java structures. The public resolveData converts a JSON array of
 * objects into a list of string maps. The private helpers each read one value and swallow
 * JSONException, returning null, or -1 for numbers, when a key is missing or has the wrong type.
 * So a real -1 cannot be told apart from a failed read.
 */
package com.ixrarel.httpcommunication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describle:json字符串转换成键值对形式的线性表
 */
public class JsonHelper {
	
	private static JSONObject jObject;
	private static JSONArray getArray(JSONObject object,String key)
	{
		JSONArray jArray = null;
		try {
			jArray = object.getJSONArray(key);
		} catch (JSONException e) {
		}
		return jArray;
	}
	private static double getDouble(JSONObject object,String key)
	{
		double result = -1;
		try {
			result = object.getDouble(key);
		} catch (JSONException e) {
		}
		return result;
	}
	private static int getInt(JSONObject object,String key)
	{
		int result = -1;
		try {
			result = object.getInt(key);
		} catch (JSONException e) {
		}
		return result;
	}
	private static JSONObject getObject(JSONObject object,String key)
	{
		JSONObject resultObject = null;
		try {
			resultObject = object.getJSONObject(key);
		} catch (JSONException e) {
		}
		return resultObject;
	}
	/**
	 * A JSONException yields null, but a non-object element raises ClassCastException, which this
	 * method does not catch.
	 */
	private static JSONObject getObjectFromArray(JSONArray array,int index)
	{
		JSONObject jObject = null;
		try {
			jObject =(JSONObject) array.get(index);
		} catch (JSONException e) {
		}
		return jObject;
	}
	/**
	 * Returns null both for null input and for text that is not a valid JSON object.
	 */
	private static JSONObject getObjectFromString(String json)
	{
		JSONObject object = null;
		try {
			if(json == null)
				object = null;
			else
				object = new JSONObject(json);
		} catch (JSONException e) {
		}
		return object;
	}
	private static String getString(JSONObject object,String key)
	{
		String result = null;
		try {
			result = object.getString(key);
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * 将从服务器返回的Json数据转换成可供界面UI处理的数据
	 * @param json
	 * @return 线性表
	 * 
	 */	
	public static List<Map<String, String>> resolveData(String json) {
		// Input that is not a JSON array throws at once, leaving this list empty.
		List<Map<String, String>> ls = new ArrayList<Map<String, String>>();
		JSONObject jsonObject;
		JSONArray jsonArr;
		try {
			jsonArr = new JSONArray(json);
			for (int i = 0; i < jsonArr.length(); i++) {
				jsonObject = jsonArr.getJSONObject(i);
				JSONArray nameArr = jsonObject.names();
				Map<String, String> data = new HashMap<String, String>();
				// names() returns null for an empty object, so {} adds an empty map instead of
				// failing.
				for (int j = 0; nameArr != null && j < nameArr.length(); j++) {
					String name = nameArr.getString(j);
					data.put(name, jsonObject.getString(name));
				}
				ls.add(data);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return ls;
	}
	

}
