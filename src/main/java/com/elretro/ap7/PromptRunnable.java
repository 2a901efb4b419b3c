package com.elretro.ap7;

/**
 * Task that plays the comment prompt's animation when it is posted.
 */
public class PromptRunnable implements Runnable {
	private final PlayScreenCommentPrompt mPrompt;

	public PromptRunnable(PlayScreenCommentPrompt prompt) {
		mPrompt = prompt;
	}

	@Override
	public void run() {
		mPrompt.TriggerAnimation();
	}
}
