package com.elretro.ap7.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date checks for the sign-up and profile forms.
 */
public class UtilDate {

	public UtilDate() {
	}

	/**
	 * True when the person born on aoDOB has had their 18th birthday by today. A null date fails.
	 */
	public boolean CheckIf18(Date aoDOB) {
		if (aoDOB == null)
			return false;

		Calendar oAdult = Calendar.getInstance();
		oAdult.setTime(aoDOB);
		oAdult.add(Calendar.YEAR, 18);

		return !oAdult.getTime().after(new Date());
	}
}
