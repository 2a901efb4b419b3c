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

	/**
	 * Age in whole years today: the year difference, minus one if this year's birthday has not yet
	 * come. For example, born December 2000 with today in January 2024 gives 23.
	 */
	public int GetAge(Date aoDOB) {
		Date oNow = new Date();
		int nAge = oNow.getYear() - aoDOB.getYear();
		if (oNow.getMonth() < aoDOB.getMonth() || (oNow.getMonth() == aoDOB.getMonth() && oNow.getDate() < aoDOB.getDate()))
			nAge--;
		return nAge;
	}
}
