package board;

/**
 * Something that runs between start() and stop().
 */
public abstract class Tracker {
    public abstract void start();

    /**
     * Ends the run that start() began.
     */
    public abstract void stop();
}
