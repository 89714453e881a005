/*
 * Wraps one media Player that loads a resource stream, loops it and plays it, unless the static
 * enabled flag, shared by every instance, is false.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer {
    static boolean enabled = true;
    private Player player = null;
    
    public void load( String resourceFileName, String musicType ) {
        try {
            if ( enabled ) {
                player =  Manager.createPlayer( getClass().getResourceAsStream( resourceFileName ), musicType );
                // A loop count of -1 makes playback repeat indefinitely.
                player.setLoopCount( -1 );
                // Realizing and prefetching here lets a later start begin with less delay.
                player.realize();
                player.prefetch();
            }
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }
    
    public void play() {
        try {
            if ( enabled ) 
                player.start();
        }
        catch ( Exception e ) {}
    }
    
    /**
     * Stops, deallocates, then closes the player; exceptions are caught and ignored.
     */
    public void close() {
        try {
            player.stop();
            player.deallocate();
            player.close();
        }
        catch ( Exception e ) {}
    }
}
