package com.elretro.ap7;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, with the stand-ins (not part of the test run; README: mvn test -Dtest=StartApp): launches Init
 * as Android's launcher would, follows it to the first screen that stays and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		backend.Backend.start();
		AppRunner.startComponents();
		toy.Toy.inRange();
		Activity screen = AppRunner.launch();
		AppRunner.settle(3000);
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : AppRunner.visibleTexts(screen)) {
			System.out.println("  " + text);
		}
	}
}
