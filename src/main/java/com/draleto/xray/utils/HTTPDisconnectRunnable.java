/*
 * Wraps an HttpURLConnection in a Runnable that disconnects it when run, unless cancel() was
 * called first. A null connection makes run do nothing.
 */
package com.draleto.xray.utils;

import java.net.HttpURLConnection;

public class HTTPDisconnectRunnable implements Runnable
{
    private HttpURLConnection conn;
    private boolean isCancelled;

    public HTTPDisconnectRunnable(HttpURLConnection conn)
    {
        setup(conn);
    }

    private void setup(HttpURLConnection conn)
    {
        this.conn = conn;
        isCancelled = false;
    }

    /**
     * This only has an effect if it is called before run executes. After the disconnect it changes
     * nothing.
     */
    public void cancel()
    {
        isCancelled = true;
    }

    @Override
    public void run()
    {
        if (!isCancelled) {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }
}
