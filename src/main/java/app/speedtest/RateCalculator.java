/*
 * Converts a byte count over a nanosecond duration into bytes per second.
 */
package app.speedtest;

class RateCalculator
{
	// Map bytes/ns -> bytes/s
	public static double calculate(long dataBytes, long timeTaken)
	{
		final long nsToSeconds = 1000000000l;
		return nsToSeconds * dataBytes / timeTaken;
	}
}
