/*
 * Holds one parsed key exchange reply: the server point halves, an id and a ttml value.
 */
package app.themis;

public class KeyExchangeResponse
{
    public String id;
    public String keyX;
    public String keyY;
    public long ttmlMinutes;
}
