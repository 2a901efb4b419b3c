package com.elretro.ap7.dto;

/**
 * One entry of the chat bot's reply list: the bot's key and the messages it answers with.
 */
public class dtoChatBot {
	private String msBotName;
	private String[] maMessage;

	public dtoChatBot()
	{
		msBotName = "";
		maMessage = new String[0];
	}

	public String getBotName() {
		return msBotName;
	}
	public void setBotName(String psBotName) {
		msBotName = psBotName;
	}

	public String[] getMessage() {
		return maMessage;
	}
	public void setMessage(String[] paMessage) {
		maMessage = paMessage;
	}
}
