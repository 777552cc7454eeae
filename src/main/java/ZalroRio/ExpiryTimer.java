/*
 * Measures wall-clock time since construction against a limit in seconds; startTime is set once
 * when the timer is created, so each check counts from that moment.
 */
package ZalroRio;

class ExpiryTimer
{
    private long startTime = System.currentTimeMillis();
    private int timeoutSeconds;

    public ExpiryTimer(int timeoutSeconds)
    {
        this.timeoutSeconds = timeoutSeconds;
    }

    // A timeout of -1 never expires
    public boolean isExpired()
    {
        if (timeoutSeconds == -1) return false;

        long time = System.currentTimeMillis();

        return (time - startTime) > timeoutSeconds * 1000;
    }

    /**
     * Checks against the given limit instead of the stored one; -1 likewise never expires.
     */
    public boolean isExpiredAfter(int seconds)
    {
        if (seconds == -1) return false;

        long time = System.currentTimeMillis();

        return (time - startTime) > seconds * 1000;
    }
}
