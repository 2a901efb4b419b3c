/*
 * Cycles through integers parsed from a pipe-separated string. A listener is called whenever more
 * than delay milliseconds have passed since the last step.
 */
package com.elretro.ap7.dto;

import com.elretro.ap7.CustomInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class dtoPattern {
	
	private ArrayList<Integer> patterns = new ArrayList<Integer>();
	private HashMap<Integer, Integer> mapPattern = new HashMap<Integer, Integer>();
	private int index = 0;
	private long delay = 200;
	private long time;
	private CustomInterface.OnPatternChanged mListener;
	
	public void update()
	{
		if (!patterns.isEmpty())
		{
			// time starts at 0, so the first update fires at once. With two or more values it
			// moves index to 1 and reports the second value. Past the end, index wraps to 0.
			if((System.currentTimeMillis()-time > delay))
			{
				if(index+1 >= patterns.size())
				{
					index = 0;
				}
				else
				{
					index++;
				}
						
				if(mListener != null) mListener.OnPatternChanged(patterns.get(index), (int) delay);
						
				time = System.currentTimeMillis();
			}
		}
	}
	
	public void setPattern(String sPattern)
	{
		patterns.clear();
		
		if (sPattern.length() > 0)
		{
			// E.g. "3| 5|7" yields 3, 5 and 7. A non-numeric part makes Integer.valueOf throw. An
			// empty string leaves the list empty and the index unchanged.
			String[] sSep = sPattern.split("\\|");
			
			for (int i=0;i<sSep.length;i++)
			{
				sSep[i] = sSep[i].trim();
				patterns.add(Integer.valueOf(sSep[i]));
			}
			
			this.index = 0;
		}
	}
	
	public void setOnPatternChangedListener(CustomInterface.OnPatternChanged listener) {
        mListener = listener;
    }
}
