/*
 * Callback a server task calls with the status of its reply.
 */
package com.main.scanner;

public interface OnServerListener {
    public void onStatusReceive(String str);
}
