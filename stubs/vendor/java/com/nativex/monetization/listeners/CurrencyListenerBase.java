// Stand-in for NativeX's currency listener base type (com.nativex.monetization.listeners.CurrencyListenerBase).
package com.nativex.monetization.listeners;

public interface CurrencyListenerBase {
}
