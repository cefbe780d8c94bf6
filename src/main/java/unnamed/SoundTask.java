/*
 * Thread base for sound players: load, play and stop, and per-track priorities where higher wins.
 */
package unnamed;

public abstract class SoundTask extends Thread
{
    public static final byte[] priorities = new byte[]{ 25, 20, 13, 12, 11, 10, 30 };
    
    public abstract void loadSounds();
    public abstract void play(int index);
    public abstract void stopAll();
}
