package fr.mellaren.thorium.protocol;

/**
 * Device status values a beacon reports after its position in a ping answer.
 */
public interface PingStats {

    int getBatteryHours();

    int getReferenceZone();

    int getGpsStatus();

    int getIridiumStatus();

    int getSignalQuality();

    int getAuxValue();

    int getBatteryVoltage();

    int getMinExternalPower();

    int getMaxExternalPower();

    int getPowerOffCount();

    int getRawStatusA();

    int getRawStatusB();

    int getRawStatusC();
}
