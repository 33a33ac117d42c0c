// Stand-in for Tapjoy's event action request (com.tapjoy.TJEventRequest).
package com.tapjoy;

public class TJEventRequest {
}
