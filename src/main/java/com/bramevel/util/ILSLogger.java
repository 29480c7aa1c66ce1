/*
 * Tagged log sink for debug, error, info and verbose messages.
 */
package com.bramevel.util;

public interface ILSLogger
{
	public void d(String aTag, String aMessage);

	public void e(String aTag, String aMessage);

	public void i(String aTag, String aMessage);

	public void v(String aTag, String aMessage);
}
