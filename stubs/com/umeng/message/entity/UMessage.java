/*
 * Stand-in for the push SDK's message entity (the push service can't be had here): the message
 * body's JSON, with its custom content.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

	public final JSONObject raw;
	public final String custom;

	public UMessage(JSONObject json) {
		raw = json;
		custom = json.optString("custom", null);
	}
}
