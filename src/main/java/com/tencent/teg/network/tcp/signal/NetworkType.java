/*
 * Kinds of connection NetworkChangeReceiver tracks: none, Wi-Fi or mobile.
 */
package com.tencent.teg.network.tcp.signal;

enum NetworkType {
	UNABLE, WIFI, GPRS
}
