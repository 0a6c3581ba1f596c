package com.platform.core;

import javax.graphics.render.Sprite;

/**
 * The platform's scheduler: the rendering mode, the application object and the worker threads.
 */
public final class Scheduler
{
    private static final Scheduler instance = new Scheduler();

    private Object app;

    private Scheduler()
    {
    }

    public static Scheduler getInstance()
    {
        return instance;
    }

    /**
     * 1: screens draw into off-screen buffers in the game thread and paint() blits the result;
     * 2: screens draw directly inside paint(). The desktop always buffers.
     */
    public final int getMode()
    {
        return 1;
    }

    public final void setApp(Object app)
    {
        this.app = app;
    }

    /**
     * Makes a worker thread a daemon, so it never keeps the VM alive; the caller starts it.
     */
    public static Thread register(Thread thread)
    {
        thread.setDaemon(true);
        return thread;
    }

    /**
     * First call of each worker's run(); the desktop needs no per-thread setup.
     */
    public static void initialize()
    {
    }

    /**
     * Lets other threads run between long steps, such as decoding images.
     */
    public static void pulse()
    {
        Thread.yield();
    }

    /**
     * Called when a drag or release ends a long press; the desktop has nothing to cancel.
     */
    public static void cancel()
    {
    }

    /**
     * Called before a device alert; the desktop has no pending device output.
     */
    public static void flush()
    {
    }

    /**
     * Called before isPixelOpaque; desktop images need no preparation.
     */
    public static void prepare()
    {
    }

    public static boolean isPixelOpaque(Sprite sprite, int x, int y)
    {
        return (sprite.getImage().getRGB(x, y) >>> 24) != 0;
    }
}
