package com.elretro.ap7.tools;

/**
 * Helper object held by ChatConversationNew. It carries no state or behaviour of its own yet.
 */
public class Helper {

	public Helper() {
	}
}
