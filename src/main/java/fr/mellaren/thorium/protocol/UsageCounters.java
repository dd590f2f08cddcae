package fr.mellaren.thorium.protocol;

/**
 * Four counter series, each a current value plus history read by offset.
 */
public interface UsageCounters {

    long getCurrentA();

    long getCounterA(int var1);

    UsageCounters loadCounters(String var1);

    long getCurrentB();

    long getCounterB(int var1);

    long getCurrentC();

    long getCounterC(int var1);

    long getCurrentD();

    long getCounterD(int var1);
}
