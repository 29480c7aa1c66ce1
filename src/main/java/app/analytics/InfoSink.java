/*
 * Destination for analytics output; each call carries one message split into string parts.
 */
package app.analytics;

/**
 * Receives analytics messages.
 */
interface InfoSink {
	void info(String... messages);
}
