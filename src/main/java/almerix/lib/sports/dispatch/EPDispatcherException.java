/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package almerix.lib.sports.dispatch;

public class EPDispatcherException extends RuntimeException
{
    private static final long serialVersionUID = -38045353665802107L;

    public EPDispatcherException(String message)
    {
        super(message);
    }
}
