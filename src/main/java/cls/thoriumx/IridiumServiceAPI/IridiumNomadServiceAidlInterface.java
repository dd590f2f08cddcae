/*
 * Carries the Iridium service's remote calls across a Binder. A client process gets a Proxy from
 * asInterface. Each Proxy method writes the interface token and its arguments into a Parcel and
 * transacts with a numbered code. The service's Stub subclass decodes that Parcel in onTransact,
 * calls its own implementation and writes back an exception header, a result and any filled
 * out-objects. Both sides must agree on the code numbers and on the exact field order of every
 * call, and that order differs between calls: some start with the appId, others write it after
 * other arguments. Out-objects are never sent in the request; they are only read back from the
 * reply into the caller's instance.
 */
package cls.thoriumx.IridiumServiceAPI;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the Iridium service app, written by hand the way aidl would generate it: a
 * Stub that the service extends and a Proxy that a client in another process talks through. Every
 * call names the registered client by its appId. Arguments of the download calls are "out"
 * parameters that the service fills.
 */
public interface IridiumNomadServiceAidlInterface extends IInterface {

    /** Registers the client appId with an application token; calls from unregistered ids fail. */
    IrdSvcReturnCode registerWithToken(String token, SvcParcelableUUID appId) throws RemoteException;

    /** The terminal id of the device (LegacyServiceApi.getThoriumId reads it here). */
    int getPendingCount(SvcParcelableUUID appId) throws RemoteException;

    IrdSvcOperatingStatus getOperatingStatus(SvcParcelableUUID appId) throws RemoteException;

    /** Asks for a new GPS fix; the fix comes back in a NEW_GPS_FIX_REQUEST_ACTION broadcast. */
    IrdSvcReturnCode cancelRequest(SvcParcelableUUID appId) throws RemoteException;

    /** Queues an outgoing message under the id msgId, valid for validity seconds. */
    IrdSvcReturnCode sendMoMessage(byte[] data, MoMessageType type, SvcParcelableUUID appId,
                                   long validity, SvcParcelableUUID msgId) throws RemoteException;

    /** Lists the client's queued outgoing messages and their sending state. */
    IrdSvcReturnCode uploadUserMessage(SvcParcelableUUID appId, UserMessageUpldInfo info) throws RemoteException;

    /** Removes the queued outgoing message msgId. */
    IrdSvcReturnCode linkService(SvcParcelableUUID msgId, SvcParcelableUUID appId) throws RemoteException;

    /** Lists the downloaded alerts. */
    IrdSvcReturnCode startAlertDownload(SvcParcelableUUID appId, AlertDownloadInfo info) throws RemoteException;

    /** Lists the downloaded user messages. */
    IrdSvcReturnCode startErsDownload(SvcParcelableUUID appId, ERSMessagesDownloadInfo info) throws RemoteException;

    /** Copies the content of the alert msgId into buffer. */
    IrdSvcReturnCode readServiceData(SvcParcelableUUID appId, SvcParcelableUUID msgId, ParcelableByteBuffer buffer) throws RemoteException;

    /** Copies the content of the user message msgId into buffer. */
    IrdSvcReturnCode writeServiceData(SvcParcelableUUID appId, SvcParcelableUUID msgId, ParcelableByteBuffer buffer) throws RemoteException;

    /** Deletes the alert msgId. */
    IrdSvcReturnCode unlinkService(SvcParcelableUUID appId, SvcParcelableUUID msgId) throws RemoteException;

    /** Deletes the user message msgId. */
    IrdSvcReturnCode releaseResource(SvcParcelableUUID appId, SvcParcelableUUID msgId) throws RemoteException;

    /** Turns the location ping on or off. */
    IrdSvcReturnCode setOptions(boolean locationPing, boolean unused, SvcParcelableUUID appId) throws RemoteException;

    /** Turns the repeated position data report on or off, every period minutes. */
    IrdSvcReturnCode setSessionOptions(boolean unused, boolean repeatedReport, int period, SvcParcelableUUID appId) throws RemoteException;

    /** Asks for a mailbox check. */
    IrdSvcReturnCode pauseService(SvcParcelableUUID appId) throws RemoteException;

    /**
     * Service-side half: a service extends it and implements the interface methods, and onTransact
     * turns each incoming Parcel back into one of those calls.
     */
    abstract class Stub extends Binder implements IridiumNomadServiceAidlInterface {

        /**
         * Written by every Proxy call as the interface token and checked by enforceInterface in
         * onTransact, so both sides must use this exact string. It is also the key that
         * queryLocalInterface matches after attachInterface.
         */
        private static final String DESCRIPTOR = "cls.thoriumx.IridiumServiceAPI.IridiumNomadServiceAidlInterface";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION (1) to FIRST_CALL_TRANSACTION + 15
         * (16). onTransact relies on this contiguous range in its bounds check, so a new call
         * needs the next number and a raised upper bound there. Renumbering breaks clients built
         * against the old numbers.
         */
        static final int TRANSACTION_registerWithToken = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPendingCount = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getOperatingStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancelRequest = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendMoMessage = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_uploadUserMessage = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_linkService = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_startAlertDownload = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_startErsDownload = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_readServiceData = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_writeServiceData = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_unlinkService = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_releaseResource = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_setOptions = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setSessionOptions = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_pauseService = IBinder.FIRST_CALL_TRANSACTION + 15;

        /**
         * Registering this object under DESCRIPTOR lets asInterface hand a same-process caller
         * this Stub directly instead of a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local Stub when the service lives in this process, else a Proxy over the binder.
         */
        public static IridiumNomadServiceAidlInterface asInterface(IBinder obj) {
            // A null binder yields null, so callers must check the result before use.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object attached under DESCRIPTOR only when the
            // binder lives in this process; otherwise the calls must be marshalled through a
            // Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IridiumNomadServiceAidlInterface) {
                return (IridiumNomadServiceAidlInterface) local;
            }
            // Each call with a remote binder wraps it in a new Proxy; the Proxy holds no state
            // besides the binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query; answering with DESCRIPTOR
            // tells the remote side which interface this binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..16 belong to Binder's own handling, so framework codes such as
            // PING_TRANSACTION are passed to super and never reach enforceInterface, since they
            // carry no interface token.
            if (code < TRANSACTION_registerWithToken || code > TRANSACTION_pauseService) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token the Proxy wrote first and throws SecurityException if it is not
            // DESCRIPTOR, so every branch below starts reading right after the token.
            data.enforceInterface(DESCRIPTOR);
            // The branches up to the switch handle calls that do not begin with the appId, each
            // reading its own layout. Here the token string precedes the appId, matching the
            // Proxy's registerWithToken.
            if (code == TRANSACTION_registerWithToken) {
                String token = data.readString();
                IrdSvcReturnCode rc = registerWithToken(token, SvcParcelableUUID.CREATOR.createFromParcel(data));
                reply.writeNoException();
                rc.writeToParcel(reply, 0);
                return true;
            }
            // The field order bytes, type, appId, validity, msgId must match the Proxy's
            // sendMoMessage exactly; one field out of place would misread every later field.
            if (code == TRANSACTION_sendMoMessage) {
                byte[] bytes = data.createByteArray();
                MoMessageType type = MoMessageType.CREATOR.createFromParcel(data);
                SvcParcelableUUID appId = SvcParcelableUUID.CREATOR.createFromParcel(data);
                long validity = data.readLong();
                IrdSvcReturnCode rc = sendMoMessage(bytes, type, appId, validity,
                        SvcParcelableUUID.CREATOR.createFromParcel(data));
                reply.writeNoException();
                rc.writeToParcel(reply, 0);
                return true;
            }
            // Here msgId comes before appId, the reverse of unlinkService and releaseResource,
            // because the Proxy writes msgId through start and appends appId after it.
            if (code == TRANSACTION_linkService) {
                SvcParcelableUUID msgId = SvcParcelableUUID.CREATOR.createFromParcel(data);
                IrdSvcReturnCode rc = linkService(msgId, SvcParcelableUUID.CREATOR.createFromParcel(data));
                reply.writeNoException();
                rc.writeToParcel(reply, 0);
                return true;
            }
            // Both option calls share a prefix of two booleans sent as ints, nonzero meaning true.
            // setSessionOptions then adds the period before the appId.
            if (code == TRANSACTION_setOptions || code == TRANSACTION_setSessionOptions) {
                boolean first = data.readInt() != 0;
                boolean second = data.readInt() != 0;
                // Java evaluates arguments left to right, so in the setSessionOptions branch
                // data.readInt() takes the period before the appId is read. This matches the
                // Proxy's write order of flag, flag, period, appId.
                IrdSvcReturnCode rc = code == TRANSACTION_setOptions
                        ? setOptions(first, second, SvcParcelableUUID.CREATOR.createFromParcel(data))
                        : setSessionOptions(first, second, data.readInt(), SvcParcelableUUID.CREATOR.createFromParcel(data));
                reply.writeNoException();
                rc.writeToParcel(reply, 0);
                return true;
            }
            // every other call starts with the appId
            SvcParcelableUUID appId = SvcParcelableUUID.CREATOR.createFromParcel(data);
            // After the appId, each case reads any remaining request fields and writes
            // writeNoException before its result, because the Proxy's readException expects that
            // header first.
            switch (code) {
                case TRANSACTION_getPendingCount: {
                    int count = getPendingCount(appId);
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                }
                // Unlike the return codes, the status goes through writeParcelable, which prefixes
                // the class name. The Proxy must therefore read it with readParcelable and a class
                // loader that can find IrdSvcOperatingStatus.
                case TRANSACTION_getOperatingStatus: {
                    IrdSvcOperatingStatus status = getOperatingStatus(appId);
                    reply.writeNoException();
                    reply.writeParcelable(status, 0);
                    return true;
                }
                // Out-parameter call: the service fills a fresh instance. After the return code,
                // that instance is written with PARCELABLE_WRITE_RETURN_VALUE so the Proxy can
                // read it back into the caller's own object.
                case TRANSACTION_startAlertDownload: {
                    AlertDownloadInfo info = new AlertDownloadInfo();
                    IrdSvcReturnCode rc = startAlertDownload(appId, info);
                    reply.writeNoException();
                    rc.writeToParcel(reply, 0);
                    info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_startErsDownload: {
                    ERSMessagesDownloadInfo info = new ERSMessagesDownloadInfo();
                    IrdSvcReturnCode rc = startErsDownload(appId, info);
                    reply.writeNoException();
                    rc.writeToParcel(reply, 0);
                    info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_uploadUserMessage: {
                    UserMessageUpldInfo info = new UserMessageUpldInfo();
                    IrdSvcReturnCode rc = uploadUserMessage(appId, info);
                    reply.writeNoException();
                    rc.writeToParcel(reply, 0);
                    info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // Both buffer calls share one request layout (appId, msgId) and one reply layout
                // (return code, then the filled buffer), and differ only in which implementation
                // method runs.
                case TRANSACTION_readServiceData:
                case TRANSACTION_writeServiceData: {
                    SvcParcelableUUID msgId = SvcParcelableUUID.CREATOR.createFromParcel(data);
                    ParcelableByteBuffer buffer = new ParcelableByteBuffer();
                    IrdSvcReturnCode rc = code == TRANSACTION_readServiceData
                            ? readServiceData(appId, msgId, buffer) : writeServiceData(appId, msgId, buffer);
                    reply.writeNoException();
                    rc.writeToParcel(reply, 0);
                    buffer.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // The request is appId then msgId, as the Proxy writes them; only the return code
                // is sent back.
                case TRANSACTION_unlinkService:
                case TRANSACTION_releaseResource: {
                    SvcParcelableUUID msgId = SvcParcelableUUID.CREATOR.createFromParcel(data);
                    IrdSvcReturnCode rc = code == TRANSACTION_unlinkService
                            ? unlinkService(appId, msgId) : releaseResource(appId, msgId);
                    reply.writeNoException();
                    rc.writeToParcel(reply, 0);
                    return true;
                }
                // The range check and the branches above leave only cancelRequest and pauseService
                // for this default, and both take just the appId.
                default: {
                    IrdSvcReturnCode rc = code == TRANSACTION_cancelRequest
                            ? cancelRequest(appId) : pauseService(appId);
                    reply.writeNoException();
                    rc.writeToParcel(reply, 0);
                    return true;
                }
            }
        }

        /**
         * Client-side half returned by asInterface for a binder in another process. Every method
         * builds a request Parcel, transacts synchronously with flags 0 and decodes the reply.
         */
        private static class Proxy implements IridiumNomadServiceAidlInterface {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Starts a request with the interface token and, when appId is given, puts the appId
             * as the first argument. Calls whose first argument is something else pass null and
             * write the appId at its place later.
             */
            private Parcel start(SvcParcelableUUID appId) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                if (appId != null) {
                    appId.writeToParcel(data, 0);
                }
                return data;
            }

            /** Sends data, recycles it and returns the reply, positioned after the exception header. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // The request is always recycled in finally. The reply is recycled here only when
                // transact or readException fails; otherwise it belongs to the caller, who must
                // recycle it after reading.
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Consumes the header written by writeNoException, or rethrows the exception
                    // the service side wrote, so the caller's next read is the result itself.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * For calls whose reply holds only the return code.
             */
            private IrdSvcReturnCode returnCode(int code, Parcel data) throws RemoteException {
                return returnCode(code, data, null);
            }

            /** Reads what follows the return code in a reply. */
            private interface ReplyReader {
                /**
                 * Implemented by the out-objects' readFromParcel method references, which fill the
                 * caller's existing instance.
                 */
                void read(Parcel reply);
            }

            /** The return code, then what follows it in the reply, read by out (when not null). */
            private IrdSvcReturnCode returnCode(int code, Parcel data, ReplyReader out) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // The return code comes first in every reply, so it must be read before out
                    // touches the rest.
                    IrdSvcReturnCode rc = IrdSvcReturnCode.CREATOR.createFromParcel(reply);
                    if (out != null) {
                        out.read(reply);
                    }
                    return rc;
                } finally {
                    // Recycling in finally also covers a failing out.read, such as the
                    // APIUsageException that UserMessageUpldInfo throws on a version tag mismatch.
                    reply.recycle();
                }
            }

            @Override
            public IrdSvcReturnCode registerWithToken(String token, SvcParcelableUUID appId) throws RemoteException {
                // start(null) is used because the token must precede the appId, the order in which
                // the Stub reads them.
                Parcel data = start(null);
                data.writeString(token);
                appId.writeToParcel(data, 0);
                return returnCode(TRANSACTION_registerWithToken, data);
            }

            @Override
            public int getPendingCount(SvcParcelableUUID appId) throws RemoteException {
                // This reply carries no return code: after the exception header it holds just the
                // int.
                Parcel reply = call(TRANSACTION_getPendingCount, start(appId));
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public IrdSvcOperatingStatus getOperatingStatus(SvcParcelableUUID appId) throws RemoteException {
                Parcel reply = call(TRANSACTION_getOperatingStatus, start(appId));
                try {
                    // Matches the Stub's writeParcelable; the class loader lets unparcelling find
                    // the IrdSvcOperatingStatus class in this process.
                    return reply.readParcelable(IrdSvcOperatingStatus.class.getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public IrdSvcReturnCode cancelRequest(SvcParcelableUUID appId) throws RemoteException {
                return returnCode(TRANSACTION_cancelRequest, start(appId));
            }

            @Override
            public IrdSvcReturnCode sendMoMessage(byte[] bytes, MoMessageType type, SvcParcelableUUID appId,
                                                  long validity, SvcParcelableUUID msgId) throws RemoteException {
                // Written in the exact order the Stub's sendMoMessage branch reads: byte array,
                // type, appId, validity, msgId.
                Parcel data = start(null);
                data.writeByteArray(bytes);
                type.writeToParcel(data, 0);
                appId.writeToParcel(data, 0);
                data.writeLong(validity);
                msgId.writeToParcel(data, 0);
                return returnCode(TRANSACTION_sendMoMessage, data);
            }

            @Override
            public IrdSvcReturnCode uploadUserMessage(SvcParcelableUUID appId, UserMessageUpldInfo info) throws RemoteException {
                // info itself is not sent. The service fills its own instance, and
                // info::readFromParcel replaces this object's message list with the one from the
                // reply, dropping any earlier entries.
                return returnCode(TRANSACTION_uploadUserMessage, start(appId), info::readFromParcel);
            }

            @Override
            public IrdSvcReturnCode linkService(SvcParcelableUUID msgId, SvcParcelableUUID appId) throws RemoteException {
                // start(msgId) puts the message id in the leading slot, so appId follows it; the
                // Stub's linkService branch reads them in that order.
                Parcel data = start(msgId);
                appId.writeToParcel(data, 0);
                return returnCode(TRANSACTION_linkService, data);
            }

            @Override
            public IrdSvcReturnCode startAlertDownload(SvcParcelableUUID appId, AlertDownloadInfo info) throws RemoteException {
                return returnCode(TRANSACTION_startAlertDownload, start(appId), info::readFromParcel);
            }

            @Override
            public IrdSvcReturnCode startErsDownload(SvcParcelableUUID appId, ERSMessagesDownloadInfo info) throws RemoteException {
                return returnCode(TRANSACTION_startErsDownload, start(appId), info::readFromParcel);
            }

            /**
             * Shared by readServiceData and writeServiceData, whose requests and replies have the
             * same layout; only the code picks which service method runs. The buffer's old data is
             * replaced by the array from the reply.
             */
            private IrdSvcReturnCode readData(int code, SvcParcelableUUID appId, SvcParcelableUUID msgId,
                                              ParcelableByteBuffer buffer) throws RemoteException {
                Parcel data = start(appId);
                msgId.writeToParcel(data, 0);
                return returnCode(code, data, buffer::readFromParcel);
            }

            @Override
            public IrdSvcReturnCode readServiceData(SvcParcelableUUID appId, SvcParcelableUUID msgId, ParcelableByteBuffer buffer) throws RemoteException {
                return readData(TRANSACTION_readServiceData, appId, msgId, buffer);
            }

            @Override
            public IrdSvcReturnCode writeServiceData(SvcParcelableUUID appId, SvcParcelableUUID msgId, ParcelableByteBuffer buffer) throws RemoteException {
                return readData(TRANSACTION_writeServiceData, appId, msgId, buffer);
            }

            @Override
            public IrdSvcReturnCode unlinkService(SvcParcelableUUID appId, SvcParcelableUUID msgId) throws RemoteException {
                // appId leads here, then msgId; the Stub reads them in that order in its shared
                // unlinkService and releaseResource case.
                Parcel data = start(appId);
                msgId.writeToParcel(data, 0);
                return returnCode(TRANSACTION_unlinkService, data);
            }

            @Override
            public IrdSvcReturnCode releaseResource(SvcParcelableUUID appId, SvcParcelableUUID msgId) throws RemoteException {
                Parcel data = start(appId);
                msgId.writeToParcel(data, 0);
                return returnCode(TRANSACTION_releaseResource, data);
            }

            @Override
            public IrdSvcReturnCode setOptions(boolean locationPing, boolean unused, SvcParcelableUUID appId) throws RemoteException {
                // The booleans go as ints 1 or 0 ahead of the appId, which is why start(null)
                // keeps the appId out of the leading slot.
                Parcel data = start(null);
                data.writeInt(locationPing ? 1 : 0);
                data.writeInt(unused ? 1 : 0);
                appId.writeToParcel(data, 0);
                return returnCode(TRANSACTION_setOptions, data);
            }

            @Override
            public IrdSvcReturnCode setSessionOptions(boolean unused, boolean repeatedReport, int period, SvcParcelableUUID appId) throws RemoteException {
                Parcel data = start(null);
                data.writeInt(unused ? 1 : 0);
                data.writeInt(repeatedReport ? 1 : 0);
                // The period int sits between the two flags and the appId, which is where the
                // Stub's left-to-right argument reads expect it.
                data.writeInt(period);
                appId.writeToParcel(data, 0);
                return returnCode(TRANSACTION_setSessionOptions, data);
            }

            @Override
            public IrdSvcReturnCode pauseService(SvcParcelableUUID appId) throws RemoteException {
                return returnCode(TRANSACTION_pauseService, start(appId));
            }
        }
    }
}
