/*
 * Callback that receives a single finished HttpResponse2.
 */
package app.http2;

public interface ResponseCallback
{
	 void onResponse(HttpResponse2 response);
}
