/*
 * Contract for four counter sets, A to D, each with a current value and past values by offset,
 * loaded from text.
 */
package fr.mellaren.thorium.protocol;

public interface UsageCounters {

    long getCurrentA();

    long getCounterA(int offset);

    UsageCounters loadCounters(String data);

    long getCurrentB();

    long getCounterB(int offset);

    long getCurrentC();

    long getCounterC(int offset);

    long getCurrentD();

    long getCounterD(int offset);
}
