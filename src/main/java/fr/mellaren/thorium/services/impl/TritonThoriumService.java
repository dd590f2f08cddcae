package fr.mellaren.thorium.services.impl;

import fr.mellaren.thorium.exception.ThoriumException;
import fr.mellaren.thorium.message.PingResults;
import fr.mellaren.thorium.message.ThoriumMessageDecoder;
import fr.mellaren.thorium.protocol.Constellation;
import fr.mellaren.thorium.protocol.NetworkType;
import fr.mellaren.thorium.protocol.Telemetry;

import java.util.Date;
import java.util.List;

/**
 * Service for Triton beacons. They use the Iridium or the cellular network, and the messages they
 * hand over start with the 19-byte Triton header ("#LLLL;V,N,IIIIIIII,", N the network code). The
 * commands are those of the TST and LEO beacons, plus the track history.
 */
public class TritonThoriumService extends TstLeoThoriumService {

	public TritonThoriumService() {
		super(Constellation.TRITON);
	}

	@Override
	public boolean switchNetwork(NetworkType networkType) throws ThoriumException {
		connectNetwork(networkType);
		return true;
	}

	@Override
	Telemetry readTelemetry(boolean refresh, Constellation constellation) throws ThoriumException {
		return new PingResults(transceive(refresh ? "PING,1" : "PING"), Constellation.TRITON);
	}

	@Override
	List<Telemetry> fetchTelemetry(Date from, Date to, int interval) throws ThoriumException {
		// Answer: the binary track records ThoriumMessageDecoder reads.
		return ThoriumMessageDecoder.decodeMessages(request(("TRACK," + from.getTime() / 1000 + ","
				+ to.getTime() / 1000 + "," + interval).getBytes()));
	}

	@Override
	List<Telemetry> fetchTelemetry(Date since, int maxCount, Constellation constellation) throws ThoriumException {
		return ThoriumMessageDecoder.decodeMessages(request(("TRACK," + since.getTime() / 1000 + ","
				+ maxCount).getBytes()));
	}
}
