/*
 * Lets callers obtain a string item identifier from any implementing type.
 */
package com.norrelia.mytrails.loader;

public interface ItemIdHolder
{
	public String getItemId();
}
