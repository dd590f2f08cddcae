package cls.thoriumx.IridiumServiceAPI;

/**
 * Unchecked exception for client and service disagreeing on API use, such as a parcel version tag
 * mismatch.
 */
@SuppressWarnings({"CanBeFinal", "unused"})
public class APIUsageException extends RuntimeException {

    @SuppressWarnings("unused")
    public enum InnerExceptionNames {
        DETECTED_MISMATCH_CLASS_VERSION_FOR_PARCELABLE_OBJECT_MODEL,
        PARCELABLE_BYTE_BUFFER_WRITE_BUFFER_METHOD_EXCEPTION
    }

    /**
     * Constructs a new {@code RuntimeException} that includes the current
     * stack trace and a detail message built from the specified error name.
     *
     * @param innerName the name of the usage error.
     */
    public APIUsageException(InnerExceptionNames innerName) {
        // The message has the form
        // "APIUsageException.DETECTED_MISMATCH_CLASS_VERSION_FOR_PARCELABLE_OBJECT_MODEL". A null
        // innerName throws NullPointerException here.
        super("APIUsageException" + "." + innerName.name());
    }

    /**
     * Constructs a new {@code RuntimeException} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public APIUsageException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code RuntimeException} with the current stack trace,
     * the specified detail message and the specified cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable the cause of this exception.
     */
    public APIUsageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code RuntimeException} with the current stack trace
     * and the specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public APIUsageException(Throwable throwable) {
        super(throwable);
    }
}
