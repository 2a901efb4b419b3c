package com.elretro.ap7;

import com.elretro.ap7.util.AESCrypt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Makes the two demo fantasies that FantasyMyList/FantasyVibe seed (src/main/assets/data/dataNa.dat = main.xml
 * encrypted with the app's AESCrypt, dataNb.dat = cover.jpg) from the plain scene files in
 * src/test/resources/fantasy and the shipped ambience images. Not a test; run from the project's root after a build:
 * java -cp target/classes:target/test-classes com.elretro.ap7.DemoFantasies
 */
public final class DemoFantasies {

	private DemoFantasies() {
	}

	public static void main(String[] args) throws Exception {
		Path data = Paths.get("src/main/assets/data");
		Files.createDirectories(data);
		String[][] demos = {{"1", "demo1.xml", "img_beach.jpg"}, {"2", "demo2.xml", "img_rain.jpg"}};
		for (String[] demo : demos) {
			new AESCrypt().encryptFile("src/test/resources/fantasy/" + demo[1], data.resolve("data" + demo[0] + "a.dat").toString());
			Files.copy(Paths.get("src/main/assets/ambience", demo[2]), data.resolve("data" + demo[0] + "b.dat"),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
