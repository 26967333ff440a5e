/*
 * Lists the two capture kinds, each paired with a fixed integer code that getVal and fromVal
 * convert between.
 */
package com.eldevan.genesis.app.api.models;

public enum ActionType {
	PHOTO_CAPTURE(0), VIDEO_CAPTURE(1);

	private final int value;

	private ActionType(int value) {
		this.value = value;
	}

	public int getVal() {
		return value;
	}

	public static ActionType fromVal(int val) {
		for (ActionType actionType : ActionType.values()) {
			if (actionType.getVal() == val) {
				return actionType;
			}
		}
		
		// Any code other than 0 or 1 throws here rather than returning null.
		throw new RuntimeException("Couldn't fetch actionType from value: " + val);
	}
}
