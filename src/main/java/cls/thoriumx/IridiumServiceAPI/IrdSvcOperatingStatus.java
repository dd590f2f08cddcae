/*
 * Carries a snapshot of the service's operating state across an Android Parcel; after construction
 * the values can only be read through getters. writeToParcel emits a version tag, runtime, the
 * three flags packed into a boolean array, the signal byte, the report time and the report period.
 * The private parcel constructor reads them back in the same order and rejects a parcel whose tag
 * differs with APIUsageException.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({"unused", "CanBeFinal"})
public class IrdSvcOperatingStatus implements Parcelable {
        public static final Creator<IrdSvcOperatingStatus> CREATOR =
                new Creator() {
                    public IrdSvcOperatingStatus createFromParcel(Parcel in) {
                        return parseParcel(in);
                    }

                    public Object[] newArray(int size) {
                        return newStatusArray(size);
                    }

                    public IrdSvcOperatingStatus parseParcel(Parcel in) {
                        return new IrdSvcOperatingStatus(in);
                    }

                    public IrdSvcOperatingStatus[] newStatusArray(int size) {
                        return new IrdSvcOperatingStatus[size];
                    }
                };

        // Written first and compared on read, so both sides must use the same value.
        private final static int VERSION_TAG = 0x47CEB; // tag used to verify proper parcel initialization

        private long               runtime;
        private byte               irdRssi;
        private long               reportTime;
        private int                programmedPeriodicReportPeriod;
        private boolean            irdPower;
        private boolean            irdNw;
        private boolean            regulatorPowered;

        public int getProgrammedPeriodicReportPeriod() {
            return programmedPeriodicReportPeriod;
        }

        public long getRuntime() {
            return runtime;
        }

        public boolean isIrdPower() {
            return irdPower;
        }

        public boolean isIrdNw() {
            return irdNw;
        }

        public byte getIrdRssi() {
            return irdRssi;
        }

        public boolean isRegulatorPowered() {
            return regulatorPowered;
        }

        public long getReportTime() {
            return reportTime;
        }

        /**
         * Returns a description of the operating status
         */
        public String toString() {
            // The description leaves out reportTime.
            String s = "Runtime=" + runtime + ", irdPower=" + irdPower + ", irdNW=" + irdNw + ", irdRSSI=" + irdRssi + " bars" + System.lineSeparator();
            s = s + "regulatorPowered=" + regulatorPowered + ", programmedPeriodicReportPeriod=" + programmedPeriodicReportPeriod;
            return s;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The flags are packed as irdPower, irdNw, regulatorPowered, and the reader unpacks
            // them by the same indices.
            boolean[] tmpArray = new boolean[3];
            tmpArray[0] = irdPower;
            tmpArray[1] = irdNw;
            tmpArray[2] = regulatorPowered;
            dest.writeInt(VERSION_TAG);
            dest.writeLong(this.runtime);
            dest.writeBooleanArray(tmpArray);
            dest.writeByte(this.irdRssi);
            dest.writeLong(this.reportTime);
            dest.writeInt(this.programmedPeriodicReportPeriod);
        }

        // The argument order differs from the field order used in the parcel, so callers must not
        // rely on it for serialization.
        public IrdSvcOperatingStatus(long runtime, byte irdRssi, long reportTime, boolean irdPower, boolean irdNw, boolean regulatorPowered, int programmedPeriodicReportPeriod) {
            this.runtime = runtime;
            this.irdRssi = irdRssi;
            this.reportTime = reportTime;
            this.irdPower = irdPower;
            this.irdNw = irdNw;
            this.regulatorPowered = regulatorPowered;
            this.programmedPeriodicReportPeriod = programmedPeriodicReportPeriod;
        }

        // All-zero default state; Java field defaults already give these values, so the
        // assignments only make them explicit.
        public IrdSvcOperatingStatus() {
            super();
            runtime = 0L;
            irdRssi = 0;
            reportTime = 0L;
            programmedPeriodicReportPeriod = 0;
            irdPower = false;
            irdNw = false;
            regulatorPowered = false;
        }

        private IrdSvcOperatingStatus(Parcel inParcel)
        {
            super();
            // Sized to three to match the written array; Parcel.readBooleanArray fails if the
            // lengths differ.
            boolean[] tmpArray = new boolean[3];
            if (inParcel.readInt() != VERSION_TAG) {
                throw new APIUsageException(this.getClass().getName() + " incompatible class version used between client and service");
            }
            this.runtime = inParcel.readLong();
            // Fills tmpArray in place; the flags are copied out only after the remaining fields
            // are read.
            inParcel.readBooleanArray(tmpArray);
            this.irdRssi = inParcel.readByte();
            this.reportTime = inParcel.readLong();
            this.programmedPeriodicReportPeriod = inParcel.readInt();
            this.irdPower = tmpArray[0];
            this.irdNw = tmpArray[1];
            this.regulatorPowered = tmpArray[2];
        }
    }
