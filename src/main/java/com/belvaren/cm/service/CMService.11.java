package com.belvaren.cm.service;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Messenger;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.message.DataBlockPacket;
import com.belvaren.cm.message.FreeFormMessage;
import com.belvaren.cm.message.LbrMessagePacket;
import com.belvaren.cm.message.TextMessagePacket;
import com.belvaren.util.DeviceInfoUtil;

import fr.mellaren.thorium.message.TextMessage;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.services.ThoriumService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Service that carries files over the Thorium link as numbered packets. Transfer state lives in
 * database rows reached through ContentGateway. Outgoing data is read from TRANSFER_PATH, and
 * incoming data is assembled in a temp file before being copied to its final path.
 */
public class CMService extends Service implements LocationListener, Handler.Callback, Runnable  {

    public static final int CM_STATUS_MESSAGE = 1;

    private static final String TAG = CMService.class.getSimpleName();

    private ThoriumService thoriumService;
    private Messenger messenger;
    private Messenger clientMessenger;

    private NetworkType networkType = NetworkType.IRIDIUM;
    
    /**
     * Read-only handles for outgoing transfers, keyed by transfer id. They stay open between
     * packets, so each send only has to seek.
     */
    private Map<Short, RandomAccessFile> openFiles;
    /**
     * Read-write handles for incoming transfers, keyed by transfer id. An entry is closed and
     * removed once every packet of its transfer has arrived.
     */
    private Map<Short, RandomAccessFile> inputFiles;

    private long currentTransferId = -1;

    private Date lastConnectDate;

    private int thoriumId2;
    
    BluetoothAdapter bluetoothAdapter;
    
    private Thread workerThread;

    /**
     * Sends the next packet for an ongoing outgoing transfer
     *
     * @return true for packet sent successfully, false otherwise.
     */
    private boolean sendTransferPacket(final long transferId) {
        // Stays false on every early exit: no row, no file, no dated VMS, a read failure or a send
        // failure.
        boolean retval = false;
        Cursor cursor = ContentGateway.getTransfer(this, transferId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                short packetCount = cursor.getShort(cursor.getColumnIndex("PACKET_COUNT"));
                short packetsReceived = cursor.getShort(cursor.getColumnIndex("PACKETS_RECEIVED"));
                int byteCount = cursor.getInt(cursor.getColumnIndex("BYTE_COUNT"));
                int currentBlockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                short txid = cursor.getShort(cursor.getColumnIndex("TRANSFER_ID"));
                short reqId = cursor.getShort(cursor.getColumnIndex("TRANSFER_REQUEST_ID"));
                String transferPath = cursor.getString(cursor.getColumnIndex("TRANSFER_PATH"));
                String localPath = cursor.getString(cursor.getColumnIndex("LOCAL_PATH"));
                int packetSize = cursor.getInt(cursor.getColumnIndex("PACKET_SIZE"));
                
                Logger.debug(TAG, "File transfer: "+ txid + " Sending " + packetsReceived + " of " + packetCount);
                File transferFile = new File(transferPath);
                if (transferFile.exists()) {
                    RandomAccessFile raf;
                    
                    try {
                        //Find an already existing open file
                        raf = openFiles.get(txid);
                        if (raf == null) {
                            //If it does not exist, add a new file
                            raf = new RandomAccessFile(transferFile, "r");
                            openFiles.put(txid, raf);
                        }
                        FreeFormMessage packet = null;
                        // A packet size of 1994 selects the ERS layout. Packet 0 is an
                        // LbrMessagePacket carrying 1963 bytes of file data plus a timestamp, and
                        // later packets carry up to 1994 bytes. Any other size uses fixed
                        // 1500-byte slices.
                        if (packetSize == 1994){
                            boolean forceGps = true;
                            // The match is on "txt" anywhere in the path, not only at the
                            // extension.
                            if (transferPath.contains("txt"))
                                forceGps = false;
                            long dateVal = -1;
                            Vms vmsDate = null;
                            try {
                                // When the service is not connected, or the VMS has no date, the
                                // method returns false and nothing is sent. If getVms throws, the
                                // exception is swallowed and dateVal stays -1.
                                if (thoriumService.isConnected()){
                                    updateBeaconType();
                                    vmsDate = thoriumService.getVms(getBeaconType(), false);
                                }
                                if (vmsDate != null  && vmsDate.getDate() != null){
                                    Logger.debug(TAG, "VMS Date millis: " + vmsDate.getDate().getTime() + " " 
                                            + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(vmsDate.getDate().getTime())));
                                    dateVal = vmsDate.getDate().getTime();
                                }
                                else
                                    return retval;
                            } catch (ThoriumException e) {}
                            // valid is true only for a VMS date. A GPS fix time taken below still
                            // leaves valid false.
                            boolean valid = dateVal > 0;
                            // dateVal can only be negative here if getVms threw. Non-Ix devices
                            // then fall back to the GPS fix time, and Ix devices send -1.
                            if (dateVal < 0) {
                                if (!DeviceInfoUtil.isIxDevice()){
                                    dateVal = getGpsFixTime();
                                }
                            }
                            Logger.debug(TAG, "ERS File Transfer");
                            // Packet 0 starts at offset 0 and packet 1 at 1963, directly after the
                            // 1963 bytes of packet 0. From packet 2 on, the offset is
                            // packetsReceived * 1994, e.g. 3988 for packet 2.
                            if (packetsReceived == 1){
                                raf.seek(packetsReceived * 1963);
                            } else{
                                raf.seek(packetsReceived * 1994);
                            }
                            byte data[] = null;
                            if (packetsReceived == 0)
                                data = new byte[1963];
                            else
                                data = new byte[1994];
                            // The last packet is usually short. Only the dataSize bytes actually
                            // read are copied into temp, so unused buffer bytes are never sent.
                            int dataSize = raf.read(data);
                            ByteBuffer buf = ByteBuffer.wrap(data, 0, dataSize);
                            byte[] temp = new byte[buf.remaining()];
                            buf.get(temp);
                            if (packetsReceived == 0){
                                Logger.debug(TAG, "ERS Timestamp:" + dateVal);
                                // The boolean passed here is true when the block status is 6, the
                                // value finishBlock sets.
                                packet = new LbrMessagePacket(thoriumId2, reqId,  txid, currentBlockStatus == 6, packetCount, forceGps, dateVal, valid, temp);
                            } else {
                                packet = new DataBlockPacket(thoriumId2, reqId, txid, currentBlockStatus == 6,  packetsReceived,  temp);
    
                            }
                        } else {
                            // Fixed 1500-byte slices: packet n starts at n * 1500, e.g. packet 3
                            // at 4500. The start packet also carries the packet size, the total
                            // byte count and the local path.
                            raf.seek(packetsReceived * 1500);
                            byte data[] = new byte[1500];
                            int dataSize = raf.read(data);
                            ByteBuffer buf = ByteBuffer.wrap(data, 0, dataSize);
                            byte[] temp = new byte[buf.remaining()];
                            buf.get(temp);
                            if (packetsReceived == 0)
                            {
                                packet = new TextMessagePacket(thoriumId2, reqId, txid, currentBlockStatus == 6, packetCount, (short)(1500),  byteCount, localPath, temp);
                            } else {
                                packet = new DataBlockPacket(thoriumId2, reqId, txid, currentBlockStatus == 6,  packetsReceived,  temp);
    
                            }
                        }
                        
                        if (packet != null) {
                            TextMessage txtmsg = new TextMessage(getBeaconType(), networkType);
                            txtmsg.setData(packet.toByteArray());
                            thoriumService.reset();
                            thoriumService.send(txtmsg);
                            StringBuilder sb = new StringBuilder();
                            for (byte b : packet.toByteArray()) {
                                sb.append(String.format("%02x ", b));
                            }
                            Logger.debug(TAG, "FreeForm to byte array:" + sb.toString());
                            cursor.close();
                            // True means the packet reached Thorium without an exception. It does
                            // not mean it was delivered or acknowledged.
                            retval = true; // no exception for sending the packet to Thorium.
                        }
                    } catch (IOException ioe) {
                        Logger.errorWithStackTrace(TAG, "Error reading file during file transfer: " + transferPath + " : ", ioe);
                    } catch (ThoriumException e) {
                        Logger.errorWithStackTrace(TAG, "Error sending packet for file transfer: ", e);
                    } finally {
                        cursor.close();
                    }
                } else {
                    Logger.error(TAG, "File does not exist for transfer: "+ transferFile.getAbsolutePath());
                }
            }
            cursor.close();
        } else {
            Logger.error(TAG, "Can't find transfer entry for id: "+ transferId);
        }
        return retval;
    }

    /**
     * A file transfer block has finished.  If the current block is in status 5, the block is marked
     * with status 6 and a finish request is queued.
     *
     * @param packetNumber Packet number that had the ACK requested.
     */
    private void finishBlock(final int packetNumber) {
        // The transfer comes from currentTransferId, not from packetNumber.
        Cursor cursor = ContentGateway.getTransfer(this, currentTransferId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex("TRANSFER_ID"));
                    int currentBlock = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK"));
                    int blockStatus = cursor.getInt(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
                    // Only status 5 advances. The row gets status 6, and a request of type -2 is
                    // queued for the transfer. Any other status leaves the row untouched, so
                    // repeated calls do nothing after the first.
                    if (blockStatus == 5) {
                        ContentGateway.updateTransferProgress(this, id, currentBlock, 0, currentBlock, 6);
                        ContentGateway.insertRequest(this, 0, -2, id);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Handler for received start packet indicating that a file transfer is beginning.
     *
     * @param packet TextMessagePacket received, hopefully start packet for transfer.
     */
    private void handleStartPacket(final TextMessagePacket packet) {
        Logger.debug(TAG, "Received START packet: " + packet.getFileName() + " " + packet.getMessageId() + " " +
                packet.getTransferId() + " " + packet.getPacketCount() + " " + packet.getByteCount() + " " + packet.getPacketSize());
        // Check if the transfer has already started
        Cursor matchingTransfers = ContentGateway.getIncomingPackets(this, packet.getTransferId());
        // A known transfer id means this start packet is a resend. Only the ACK is repeated, and
        // progress is rewritten to one packet, the stored byte count, block 1 and status 0.
        if (matchingTransfers != null && matchingTransfers.moveToFirst()) { // Transfer already known
            Logger.debug(TAG, "Transfer already exists!");
            if (packet.isAckRequested()) { // Just send another ACK.
                Logger.debug(TAG, "ACK requested.");
                // Request type -3 is what this class queues for every ACK. The first argument is
                // the sequence number being acknowledged, 0 for the start packet.
                ContentGateway.insertRequest(this, 0, -3, packet.getTransferId());
                int progress = matchingTransfers.getInt(matchingTransfers.getColumnIndex("BYTES_RECEIVED"));
                ContentGateway.updateTransferProgress(this, packet.getTransferId(), 1, progress, 1, 0);
            }
            // Else, don't do anything.
        } else {
            Logger.debug(TAG, "New transfer");
            // Path must be relative to the app files dir.
            File filesDir = this.getExternalFilesDir(null);
            File filePath = new File(filesDir, packet.getFileName());
            // The name must be relative and must resolve inside the external files dir. Absolute
            // names and names that climb out with ".." are dropped without an ACK.
            if (packet.getFileName().startsWith(File.separator) || !isWithinDirectory(filesDir, filePath)) {
                Logger.error(TAG, "Bad file in received transfer: " + packet.getTransferId() + " " + packet.getFileName());
            } else {
                // A single-packet transfer carries the whole file in this packet, so no temp file
                // or database row is used.
                if (packet.getPacketCount() == 1) {
                    Logger.debug(TAG, "Single packet file.");
                    // Received a single packet transfer. Did we already get this file?
                    if (filePath.exists() && filePath.length() == packet.getByteCount()) {
                        Logger.debug(TAG, "File exists and is correct size.  Sending ACK.");
                        // We already got this one. Just send another ack.
                        ContentGateway.insertRequest(this, 0, -3, packet.getTransferId());
                    } else {
                        // Write the file to disk
                        Logger.debug(TAG, "Writing data to file, length: "+ packet.getData().length);
                        try {
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
                            bos.write(packet.getData());
                            bos.close();
                            handleReceivedFile(filePath);
                        } catch (IOException e) {
                            Logger.errorWithStackTrace(TAG, "Unable to write file: ", e);
                        } finally {
                            // The ACK is queued in finally, so the sender is acknowledged even
                            // when writing the file failed.
                            ContentGateway.insertRequest(this, 0, -3, packet.getTransferId());
                        }
                    }
                } else {
                    // Check for a RAF entry.  If it's there, this is a weird error condition.
                    RandomAccessFile tempFile = inputFiles.get(packet.getTransferId());
                    if (tempFile != null) {
                        Logger.debug(TAG, "RAF exists!");
                        if (packet.isAckRequested()) {
                            // Resend the ACK.
                            ContentGateway.updateTransferProgress(this, matchingTransfers.getLong(matchingTransfers.getColumnIndex("_ID")), 1, packet.getPacketSize(), 1, 0);
                            ContentGateway.insertRequest(this, 0, -3, packet.getTransferId());
                        }
                    } else {
                        try {
                            // Else, this is a new file transfer.
                            // Write the packet to a temp file on disk, and create a DB entry for tracking.
                            Logger.debug(TAG, "Creating temp file for reception.");
                            // A null suffix gives ".tmp" in the system temp dir. The file holds
                            // the data until every packet has arrived.
                            File temp = File.createTempFile("RECEIVED_", null);
                            Logger.debug(TAG, "Writing transfer " + packet.getTransferId() + " to " + temp.getAbsolutePath());
                            tempFile = new RandomAccessFile(temp, "rw");
                            // The handle is registered before anything else, so orphans replayed
                            // below find it in inputFiles.
                            inputFiles.put(packet.getTransferId(), tempFile);
                            // Start packet data goes at offset 0, the slot of sequence number 0.
                            tempFile.write(packet.getData());
                            long id = ContentGateway.insertTransferWithLocalPath(this, temp.getAbsolutePath(), filePath.getAbsolutePath(), true, packet.getTransferId(),  packet.getPacketCount(), packet.getPacketSize(), packet.getByteCount());
                            // -1 means the row was not inserted. Then no ACK is sent and no
                            // orphans are replayed.
                            if (id != -1) {
                                if (packet.isAckRequested()) {
                                    // ACK requested.  Send an ACK
                                    Logger.debug(TAG, "ACK requested.  Sending ACK.");
                                    // The start packet counts as one packet of packetSize bytes,
                                    // not of its actual data length. After an ACK the window
                                    // starts at block 1 with status 0. Without one it stays at
                                    // block 0 with status 1, i.e. bit 0 set for packet 0.
                                    ContentGateway.updateTransferProgress(this, id, 1, packet.getPacketSize(), 1, 0);
                                    ContentGateway.insertRequest(this, 0, -3, packet.getTransferId());
                                } else {
                                    // First message in transfer.  Update transfer status.
                                    Logger.debug(TAG, "Updating transfer DB.");
                                    ContentGateway.updateTransferProgress(this, id, 1, packet.getPacketSize(), 0, 1);
                                }
                                // See if any orphans exist and reprocess them if necessary.
                                ArrayList<DataBlockPacket> orphans = ContentGateway.getOrphansByTransferId(this, packet.getTransferId());
                                if (orphans != null && orphans.size() > 0) {
                                    for (DataBlockPacket orphan : orphans) {
                                        handleDataPacket(orphan);
                                    }
                                    ContentGateway.deleteOrphansByTransferId(this, packet.getTransferId());
                                }
                            }
                        } catch (IOException e) {
                            Logger.errorWithStackTrace(TAG, "Unable to write file: ", e);
                            if (matchingTransfers != null) {
                                matchingTransfers.close();
                            }
                        }
                    }
                }
            }
        }
        if (matchingTransfers != null) {
            matchingTransfers.close();
        }
    }

    /**
     * Handle receiving a data packet for an existing file transfer.
     *
     * @param packet Data packet to process.
     */
    private void handleDataPacket(final DataBlockPacket packet) {
        Cursor cursor = ContentGateway.getIncomingPackets(this, packet.getTransferId());
        if (cursor != null && cursor.moveToFirst()) {
            Logger.debug(TAG, "Received data packet: " + packet.getMessageId() + " " + packet.getTransferId() + " " + packet.getSequenceNumber());
            // Active xfer. Process!
            // Get the transfer state.
            long id = cursor.getLong(cursor.getColumnIndex("_ID"));
            short packetsReceived = cursor.getShort(cursor.getColumnIndex("PACKETS_RECEIVED"));
            short packetCount = cursor.getShort(cursor.getColumnIndex("PACKET_COUNT"));
            int bytesReceived = cursor.getInt(cursor.getColumnIndex("BYTES_RECEIVED"));
            int byteCount = cursor.getInt(cursor.getColumnIndex("BYTE_COUNT"));
            short packetSize = cursor.getShort(cursor.getColumnIndex("PACKET_SIZE"));

            short currentBlock = cursor.getShort(cursor.getColumnIndex("CURRENT_BLOCK"));
            short currentBlockStatus = cursor.getShort(cursor.getColumnIndex("CURRENT_BLOCK_STATUS"));
            String tempPath = cursor.getString(cursor.getColumnIndex("TRANSFER_PATH"));
            String actualPath = cursor.getString(cursor.getColumnIndex("LOCAL_PATH"));

            File receivingFile = new File(tempPath);
            Logger.debug(TAG, "Received file path: "+ receivingFile.getAbsolutePath());
            Logger.debug(TAG, "handleIncomingTransferData packetsReceived: "+ packetsReceived);
            Logger.debug(TAG, "handleIncomingTransferData packetCount: "+ packetCount);
            Logger.debug(TAG, "handleIncomingTransferData bytesReceived: "+ bytesReceived);
            Logger.debug(TAG, "handleIncomingTransferData byteCount: "+ byteCount);
            Logger.debug(TAG, "handleIncomingTransferData packetSize: "+ packetSize);
            Logger.debug(TAG, "handleIncomingTransferData currentBlock: "+ currentBlock);
            Logger.debug(TAG, "handleIncomingTransferData currentBlockStatus: "+ currentBlockStatus);

            // currentBlock is the lowest sequence number of the window, which spans five packets.
            // For example, block 5 accepts sequence numbers 5 to 9.
            int position = packet.getSequenceNumber() - currentBlock;
            // check that the packet sequence number is within window.
            boolean inWindow = position >= 0 && position < 5;

            if (inWindow) {
                if (receivingFile.exists()) {
                    RandomAccessFile receivingRaf = inputFiles.get(packet.getTransferId());
                    if (receivingRaf == null) {
                        Logger.debug(TAG, "RAF needs to be created.  Did we restart?");
                        try {
                            receivingRaf = new RandomAccessFile(receivingFile, "rw");
                            inputFiles.put(packet.getTransferId(), receivingRaf);
                        } catch (FileNotFoundException e) {
                            Logger.errorWithStackTrace(TAG, "Unable to recreate RAF! ", e);
                        }
                    }
                    if (receivingRaf != null) {
                        try {
                            // Write the packet and update the entry
                            Logger.debug(TAG, "Writing data to file: "+ packet.getData().length);
                            // The offset is sequence number * packetSize, e.g. 3 * 1500 = 4500. A
                            // duplicate rewrites the same slot.
                            receivingRaf.seek(packet.getSequenceNumber() * packetSize);
                            receivingRaf.write(packet.getData());
                            // The bit is the packet's place in the window, e.g. sequence 7 in
                            // block 5 gives bit 2, mask 4.
                            short bitMask = (short) (1 << position); // make a bitmask to use for checking packet status
                            // Only count the packet if it was not already received in this block.
                            if ((currentBlockStatus & bitMask) == 0) {
                                bytesReceived += packet.getData().length;
                                packetsReceived ++;
                            }
                            currentBlockStatus |= bitMask; // Check off this packet for this block
                            if (packet.isAckRequested()) {
                                // ACK required for this packet.
                                Logger.debug(TAG, "ACK requested, resetting block info.");

                                ContentGateway.insertRequest(this, packet.getSequenceNumber(), -3, packet.getTransferId());
                                // An ACK is only valid at the start of the block. The window moves
                                // up by one and the status shifts right by one, so bit 0 again
                                // stands for currentBlock. For example, status 3 at block 5
                                // becomes status 1 at block 6.
                                if (packet.getSequenceNumber() == currentBlock) {
                                    // Everything looks good, so reset the block with a new block status
                                    ContentGateway.updateTransferProgress(this, id, packetsReceived, bytesReceived, (short)(currentBlock+1), (short)(currentBlockStatus >>> 1));
                                } else {
                                    Logger.debug(TAG, "Protocol error!  Ack requested for packet in middle of block! Block: " + currentBlock + " Packet: " + packet.getSequenceNumber());
                                }
                            } else {
                                // Check if this is a final packet transfer condition
                                if (packetsReceived == packetCount) {
                                    // All packets received. Delete the incoming entry.
                                    Logger.debug(TAG, "Done with file");
                                    // The final ACK is queued before the handle is closed, the row
                                    // deleted and the temp file copied to its final path.
                                    ContentGateway.insertRequest(this, packet.getSequenceNumber(), -3, packet.getTransferId());
                                    ContentGateway.updateTransferProgress(this, id, packetsReceived, bytesReceived, currentBlock, currentBlockStatus);
                                    receivingRaf.close();
                                    inputFiles.remove(packet.getTransferId());
                                    ContentGateway.deleteTransfer(this, id);
                                    File actual = new File(actualPath);
                                    copyFile(receivingFile, actual);
                                    handleReceivedFile(actual);
                                } else {
                                    // Check if 5 packets are received, and send another ack if necessary.
                                    if (currentBlockStatus == 31) {
                                        // Move on to the next block and reset the block status.
                                        Logger.debug(TAG, "Received 5 packets, send ACK and wait.");
                                        // Status 31 means all five bits are set. The block is
                                        // complete, so the window moves up by five and the status
                                        // clears.
                                        ContentGateway.insertRequest(this, packet.getSequenceNumber(), -3, packet.getTransferId());
                                        ContentGateway.updateTransferProgress(this, id, packetsReceived, bytesReceived, (short)(currentBlock+5), 0);
                                    } else {
                                        // Update transfer progress.
                                        ContentGateway.updateTransferProgress(this, id, packetsReceived, bytesReceived, currentBlock, currentBlockStatus);
                                    }
                                }
                            }
                        } catch (IOException ioe) {
                            Logger.errorWithStackTrace(TAG, "Error accessing incoming file!  ", ioe);
                        }
                    }
                }

            } else if (!inWindow && packet.isAckRequested()) {
                // outside of the window size
                short nextBlock = (short) (packet.getSequenceNumber() + 1);
                // An out-of-window packet is still acknowledged when it asks, and the window jumps
                // past it, e.g. sequence 12 gives block 13 with status 0. Out-of-window packets
                // that ask for no ACK are dropped.
                ContentGateway.insertRequest(this, packet.getSequenceNumber(), -3, packet.getTransferId());
                ContentGateway.updateTransferProgress(this, id, packetsReceived, bytesReceived, nextBlock, 0);
            }
        } else {
            // Packet for a transfer id that is not valid.  Possibly an orphan.
            Logger.error(TAG, "Received data for transfer: " + packet.getTransferId() +
                    " but no start packet! Sequence #: " + packet.getSequenceNumber());
            // Without a start packet the ACK is still sent, and the packet is kept as an orphan
            // for replay once the start packet arrives.
            if (packet.isAckRequested()) {
                // This packet requires an ACK.  Send it.
                Logger.debug(TAG, "Sending requested ACK");
                ContentGateway.insertRequest(this, packet.getSequenceNumber(), -3, packet.getTransferId());
            }
            ContentGateway.insertOrphan(this, packet);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * @return true if the file resolves to a location below the given directory.
     */
    private static boolean isWithinDirectory(final File base, final File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. A null base falls back to the
            // current directory. An IOException counts as outside.
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            // The trailing separator keeps a sibling such as "files2" from matching "files". It
            // also means the base directory itself is not counted as within.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies a file to a destination file and deletes the source.
     *
     * @param source File to copy from.
     * @param destination File to copy to.
     * @throws IOException thrown during the copy process reading and writing.
     */
    private void copyFile(final File source, final File destination) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination));
        int numRead;
        byte[] buffer = new byte[10000]; // 10 kB buffer
        numRead = in.read(buffer);
        while (numRead != -1) {
            out.write(buffer,0,numRead);
            numRead = in.read(buffer);
        }
        out.close();
        in.close();
        // The source is deleted only after a complete copy. Any exception before this point leaves
        // it in place.
        source.delete();
    }

    /**
     * @return Next transfer ID, persisted in the service preferences.
     */
    private synchronized int nextTransferId() {
        // synchronized plus a blocking commit make the read-increment-write one step within this
        // process. The first id returned is 1.
        SharedPreferences settings = getSharedPreferences("cmservice_prefs", AppConstants.PREFERENCES_MODE);
        int id = settings.getInt("cmservice_key_transfer_id", 0) + 1;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("cmservice_key_transfer_id", id);
        editor.commit();
        return id;
    }

}
