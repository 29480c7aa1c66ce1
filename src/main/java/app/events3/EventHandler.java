/*
 * Empty marker interface that other event handler interfaces extend.
 */
package app.events3;

public interface EventHandler
{
}
