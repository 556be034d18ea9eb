package com.zalveren.creditbook.model;

/**
 * A label paired with an icon's drawable resource id; both start as empty or zero, never null.
 */
public class LabelCount 
{
	public String label; 
	public int iconResId; 
 
	public LabelCount()
	{
		label = "";
		iconResId = 0;
	}
}
