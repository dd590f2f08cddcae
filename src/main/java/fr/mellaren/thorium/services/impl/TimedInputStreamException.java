package fr.mellaren.thorium.services.impl;

/**
 * Checked exception with the four standard constructor forms of Exception, passing message and
 * cause through unchanged.
 */
public class TimedInputStreamException
        extends Exception
{
    //
    // CONSTRUCTORS
    //

    /**
     * Constructor.
     */
    public TimedInputStreamException()
    {
        super();
    }


    /**
     * Constructor.
     *
     * @param msg the detail message.
     */
    public TimedInputStreamException(String msg)
    {
        super(msg);
    }


    /**
     * Constructor.
     *
     * @param cause the throwable that caused this exception.
     */
    public TimedInputStreamException(Throwable cause)
    {
        super(cause);
    }


    /**
     * Constructor.
     *
     * @param msg   the detail message.
     * @param cause the throwable that caused this exception.
     */
    public TimedInputStreamException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
