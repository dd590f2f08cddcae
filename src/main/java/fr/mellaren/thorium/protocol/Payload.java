/*
 * Base payload contract: load from text, describe, and type constants 0 to 3.
 */
package fr.mellaren.thorium.protocol;

public interface Payload {

    int TYPE_0 = 0;
    int TYPE_1 = 1;
    int TYPE_2 = 2;
    int TYPE_3 = 3;

    void loadText(String text);

    String describe();

    @Override
    String toString();
}
