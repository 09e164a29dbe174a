package com.zennorex.SmartScreenPutting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/**
 * A serial device for tests: the far end of a socat pseudo-terminal pair. The app opens
 * {@link #path}; the test reads and writes the other end as the device.
 */
class SerialDevice implements AutoCloseable
{
    /**
     * The upper bound for every read and await here, and for the join in SerialTest.
     */
    static final long WAIT_MS = 5000;

    final String path;
    private final Process socat;
    private final FileInputStream in;
    private final FileOutputStream out;

    SerialDevice(File dir) throws Exception
    {
        path = new File(dir, "app").getPath();
        String device = new File(dir, "device").getPath();
        // raw with echo off stops the terminal layer from changing or echoing bytes, so each side
        // sees exactly what the other wrote; link makes socat create the two symlinks at known
        // paths.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + device)
                .redirectErrorStream(true).start();
        // socat creates the links after it starts, so opening the device before they exist would
        // fail.
        await("socat's pty pair", () -> new File(path).exists() && new File(device).exists());
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
    }

    /** Reads n bytes from the app, as hex ("02 11 ..."), waiting a few seconds at most. */
    String read(int n) throws Exception
    {
        byte[] buf = new byte[n];
        int got = 0;
        long end = System.currentTimeMillis() + WAIT_MS;
        while (got < n && System.currentTimeMillis() < end)
        {
            // Reading only what is available keeps a silent app from blocking past the deadline.
            if (in.available() > 0)
                got += in.read(buf, got, n - got);
            else
                Thread.sleep(5);
        }
        StringBuilder hex = new StringBuilder();
        for (int k = 0; k < got; k++)
            hex.append(k == 0 ? "" : " ").append(String.format("%02x", buf[k]));
        if (got < n)
            throw new AssertionError("device got " + got + " of " + n + " bytes: " + hex);
        return hex.toString();
    }

    void write(byte... bytes) throws Exception
    {
        out.write(bytes);
        out.flush();
    }

    @Override
    public void close() throws Exception
    {
        socat.destroy();
        socat.waitFor();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** What reached the game through the Unity stand-in, oldest first. */
    static List<String> gameMessages()
    {
        return ShadowLog.getLogsForTag("UnityPlayer").stream()
                .map(log -> log.msg.substring(log.msg.indexOf(": ") + 2))
                .collect(Collectors.toList());
    }
}
