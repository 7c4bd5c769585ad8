/*
 * Counts frames per second and answers calendar checks for seasonal events. tick is called once
 * per frame: frames pile up until at least 1000 ms have passed since the last sample, and that
 * count then becomes the fps value. The event checks read the date captured when the counter was
 * built, so their answers stay fixed for the counter's lifetime.
 */
package app.engine;

import java.util.Date;

public final class FpsCounter {
    Date date;
    long lastSecond;
    int frameCount;
    int fps;
    public static long lastTick;
    static long tickInterval = 1L;
    
    public FpsCounter()
    {
        date = new Date();
        lastSecond = 0L;
        frameCount = 0;
        fps = 0;
    }
    
    public static void reset()
    {
        lastTick = 0L;
        tickInterval = 1L;
    }
    
    public static void setCoarseInterval(){
        tickInterval = 32L;
    }
    
    public final void tick() {
        long now = System.currentTimeMillis();
        // lastTick is static and shared by every counter. It moves forward only when more than
        // tickInterval ms have passed: 1 ms by default, 32 ms after setCoarseInterval.
        if(now - lastTick > tickInterval) {
            lastTick = now;
        }
        frameCount++;
        // lastSecond starts at 0, so the very first tick is already more than 1000 ms past it and
        // sets fps to 1.
        if(now - lastSecond >= 1000L) {
            fps = frameCount;
            frameCount = 0;
            lastSecond = now;
        }
    }
    
    public final int getFps() {
        return fps;
    }

    public final int getMonth() {
        // Date.getMonth counts from 0, so January becomes 1. With no date the result is 0, and
        // then no event check matches.
        return date == null ? 0 : date.getMonth() + 1;
    }

    public final boolean isAutumnEvent(){
        int month = getMonth();
        int day = date == null ? 0 : date.getDate();
        // Covers all of October plus November 1.
        return (month == 10 && day >= 1 && day <= 31) || (month == 11 && day >= 1 && day <= 1);
    }
    
    public final boolean isSpringEvent() {
        int month = getMonth();
        int day = date == null ? 0 : date.getDate();
        if(month == 2 && day >= 13 && day <= 15) {
            return true;
        }
        return month == 3 && day >= 13 && day <= 14;
    }
    
    public final boolean isWinterEvent() {
        int month = getMonth();
        int day = date == null ? 0 : date.getDate();
        return month == 12 && day >= 15 && day <= 26;
    }
    
    public final boolean isNewYearEvent() {
        int month = getMonth();
        int day = date == null ? 0 : date.getDate();
        return (month == 12 && day >= 30 && day <= 31) || (month == 1 && day >= 1 && day <= 2);
    }
}
