/*
 * One shared object runs two independent screen effects. Falling particles are switched by enable
 * and disable: update spawns and moves them, and paint draws them. A timed effect is switched by
 * start, stop and isRunning: update counts remaining down and reshuffles positions, and render
 * draws them. Modes 0 and 2 draw short strokes at random points. Mode 1 copies patches of
 * GameUtils.buffer and draws them at random places. The static sendHit and sendMiss methods hand
 * one-shot Bullet effects to MessageOverlay.
 */
package app;

import java.util.Vector;

import com.platform.core.Scheduler;
import app.core.Camera;
import app.core.GameUtils;
import javax.graphics.render.Painter;
import javax.graphics.render.Sprite;

public final class ParticleSystem
{
    /**
     * Built when the class initializes, so the Scheduler mode check in the constructor runs at
     * that moment.
     */
    public static final ParticleSystem instance=new ParticleSystem();
    private static final int[]colors={0xFFFFFF,0xFFFFFF,0xFFFFFF,0xFFFFFF,0xFFFFFF,0xFFFFFF};
    private boolean active=false;
    /**
     * Holds Particle objects and is walked backwards so removals during update keep the remaining
     * indices valid.
     */
    private Vector particles=new Vector();
    /**
     * frameDelta accumulated but not yet spent on a move step (50) or a spawn (260).
     */
    private int moveTimer,spawnTimer;
    private boolean starsEnabled=false;
    private Star[]stars;
    /**
     * Size of each copied patch, also subtracted from the camera size so a patch stays inside the
     * view.
     */
    private int starWidth=22,starHeight=22;
    private Sprite starImage;
    private Painter starCanvas;
    private boolean wasActive=false,busy=false;
    private Vector effectList=new Vector();
    private boolean running=false;
    /**
     * 0 and 2 draw line strokes at points, 1 draws star patches; other values run the countdown
     * only.
     */
    private int mode;
    /**
     * One [x, y] row per stroke, with the camera offset already added; null after the effect
     * expires.
     */
    private int[][] points;
    private int pointTimer;
    /**
     * Time left for the running effect, reduced by frameDelta on each update.
     */
    private int remaining;

    public ParticleSystem()
    {
        // The patch canvas exists only in scheduler mode 1, and every star path checks the same
        // mode before touching it.
        if(Scheduler.getInstance().getMode()==1)
        {
            starImage=Sprite.createBlank(starWidth,starHeight);
            starCanvas=starImage.createPainter();
        }
        reset();
    }
    public final void reset()
    {
        active = false;
        wasActive = false;
        busy = false;
        running = false;
    }

    public final void render(Painter canvas,Camera camera)
    {
        if(running)
        {
            if(mode==1)
            {
                // Each star first copies the buffer region at its position into starImage by
                // drawing the buffer shifted by minus its coordinates. It then draws that patch
                // onto the canvas, shifted by the camera and one pixel to the right.
                if(GameUtils.buffer!=null&&Scheduler.getInstance().getMode()==1 && starsEnabled)
                    for (int i = 0; i < stars.length; ++i)
                    {
                        starCanvas.drawAligned(GameUtils.buffer, -stars[i].x,-stars[i].y,0);
                        canvas.drawAligned(starImage,stars[i].x+1+camera.getX(),stars[i].y+camera.getY(),0);
                    }
            }
            else
                if(mode==0)
                {
                    // Mode 0 strokes run 5 right and 10 up from each point.
                    canvas.setColor(0x2CB7FF);
                    for(int i=0; i<points.length; i++)
                    {
                        canvas.drawLine(points[i][0],points[i][1],points[i][0]+5,points[i][1]-10);
                    }
                }
                else
                    if(mode==2)
                    {
                        // Mode 2 strokes run 10 right and 2 down from each point.
                        canvas.setColor(0xB0D9FD);
                        for(int i=0; i<points.length; i++)
                        {
                            canvas.drawLine(points[i][0],points[i][1],points[i][0]+10,points[i][1]+2);
                        }
                    }
        }
    }

    public final void paint(Painter g)
    {
        if(active)
        {
            // An exception is printed, and the remaining particles of this frame are skipped.
            try
            {
                Particle p;
                for (int i = particles.size()-1; i >=0; --i)
                {
                    p = (Particle) particles.elementAt(i);
                    // speed selects both the sprite and its animation state.
                    AssetRegistry.unitInfos[p.speed].draw(g, AssetRegistry.unitStates[p.speed], p.x, p.y);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void update(final Camera camera)
    {
        if (active)
        {
            // Advances only indices 10 and 11, the range particle speeds come from, and stays
            // within the table length.
            for(int i = 10; i<AssetRegistry.unitInfos.length && i<=11 ; ++i)
                AssetRegistry.unitInfos[i].advance(AssetRegistry.unitStates[i], (int)GameUtils.frameDelta);

            spawnTimer += GameUtils.frameDelta;
            // The loop catches up. A frameDelta of 600 spawns two particles and carries 80 over.
            while (spawnTimer >= 260)
            {
                // The particle starts 12 above the top at a random x within the viewport width,
                // with speed 10 plus randomBelow(2).
                particles.addElement(new Particle(GameUtils.randomBelow(Game.mainViewport.getWidth()), -12, GameUtils.randomBelow(2) + 10));
                spawnTimer -= 260;
            }
            moveTimer += GameUtils.frameDelta;
            // Each 50-unit step moves every particle down 3 and removes those past the viewport
            // height.
            while (moveTimer >= 50)
            {
                for (int i = particles.size()-1; i >= 0; --i)
                    if ((((Particle) particles.elementAt(i)).y+=3) > Game.mainViewport.getHeight())
                        particles.removeElementAt(i);
                moveTimer -= 50;
            }
        }
        if (running)
        {
            {
                remaining -= GameUtils.frameDelta;
                // On expiry the effect stops and points is dropped; the next start allocates it
                // again.
                if (remaining <= 0)
                {
                    running = false;
                    points=null;
                }
                else
                    if(mode==1)
                    {
                        if(Scheduler.getInstance().getMode()==1 && starsEnabled)
                            for(int i=0; i<stars.length; ++i)
                            {
                                stars[i].timer-= (int)GameUtils.frameDelta;
                                // An expired star gets a new lifetime of 600 plus randomBelow(600)
                                // and a new spot that keeps the patch inside the camera.
                                if(stars[i].timer<=0)
                                {
                                    stars[i].timer = 600+GameUtils.randomBelow(600);
                                    stars[i].x = GameUtils.randomBelow(camera.getWidth()-starWidth);
                                    stars[i].y = GameUtils.randomBelow(camera.getHeight()-starHeight);
                                }
                            }
                    }
                    else
                        if(mode==0 || mode==2)
                        {
                            pointTimer+=GameUtils.frameDelta;
                            // All points jump together every 100 units, and %= keeps the leftover,
                            // e.g. 130 leaves 30.
                            if(pointTimer>=100)
                            {
                                pointTimer%=100;
                                for(int i=0; i<points.length; i++)
                                {
                                    points[i][0] = GameUtils.randomBelow(camera.getWidth())+camera.getX();
                                    points[i][1] = GameUtils.randomBelow(camera.getHeight())+camera.getY();
                                }
                            }
                        }
            }
        }
    }

    /**
     * Sets the countdown and allocates state for the mode. In mode 1 outside scheduler mode 1
     * nothing is allocated, and render and update skip the stars.
     */
    public final void start(int period,int mode,Camera camera)
    {
        running=true;
        this.mode=mode;
        remaining=period;
        pointTimer=0;
        if(this.mode==0)
        {
            // One stroke per 600 square pixels: a 960x600 camera gives 960*600/600 = 960 points.
            points=new int[camera.getWidth()*camera.getHeight()/(40*15)][2];
        }
        else
            if(this.mode==2)
            {
                points=new int[camera.getWidth()*camera.getHeight()/(40*15)][2];
            }
            else
                if(this.mode==1)
                {
                    if(Scheduler.getInstance().getMode()==1)
                    {
                        starsEnabled=true;
                        // Four stars per 128x128 area: a 960x600 camera gives 4*576000/128/128 =
                        // 140 after integer division.
                        stars=new Star[(4*camera.getWidth()*camera.getHeight())/128/128];
                        for(int i=0; i<stars.length; i++)
                        {
                            stars[i]=new Star();
                            stars[i].timer = 600+GameUtils.randomBelow(600);
                            stars[i].x = GameUtils.randomBelow(camera.getWidth()-starWidth);
                            stars[i].y = GameUtils.randomBelow(camera.getHeight()-starHeight);
                        }
                    }
                }
    }

    /**
     * Leaves points allocated; only expiry in update clears it.
     */
    public final void stop()
    {
        running=false;
    }

    public final boolean isRunning()
    {
        return running;
    }

    /**
     * Plays sprite 6 once as a Bullet, placed left of x by halfWidth and above y by frameHeight,
     * with y also passed as the third coordinate, and registers it with MessageOverlay.
     */
    public static void sendHit(int x, int y)
    {
        Bullet b = new Bullet((short)(x -AssetRegistry.unitInfos[6].halfWidth), (short)(y -AssetRegistry.unitInfos[6].frameHeight), (short)y, AssetRegistry.unitInfos[6]);
        MessageOverlay.instance.addListener(b);
    }
    /**
     * Same as sendHit but with sprite 4.
     */
    public static void sendMiss(int x, int y)
    {
        Bullet b = new Bullet((short)(x -AssetRegistry.unitInfos[4].halfWidth), (short)(y -AssetRegistry.unitInfos[4].frameHeight), (short)y, AssetRegistry.unitInfos[4]);
        MessageOverlay.instance.addListener(b);
    }

    /**
     * Clears old particles and both timers so spawning and movement start from zero.
     */
    public final void enable()
    {
        active=true;
        particles.removeAllElements();
        moveTimer = 0;
        spawnTimer = 0;
    }

    /**
     * Timers are left as they are, since enable resets them.
     */
    public final void disable()
    {
        active=false;
        particles.removeAllElements();
    }
}
