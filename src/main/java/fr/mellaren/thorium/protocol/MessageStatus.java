package fr.mellaren.thorium.protocol;

/**
 * Read-only numeric status fields of a message, all exposed as ints.
 */
public interface MessageStatus {
    int getLength();

    int getOffset();

    int getChecksum();

    int getSequence();

    int getPriority();
}
