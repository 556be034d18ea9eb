package com.zalveren.creditbook.model;

/**
 * A label paired with a count; both start as empty or zero, never null.
 */
public class LabelCount 
{
	public String label; 
	public int count; 
 
	public LabelCount()
	{
		label = "";
		count = 0;
	}
}
