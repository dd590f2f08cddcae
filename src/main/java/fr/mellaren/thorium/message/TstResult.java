/*
 * Parses one comma-separated event line into channel, three frequencies, type, identifier, two
 * status digits and an optional value, keeping the raw line for writeReport. matches compares
 * another EventResult against these fields, and every cellular getter throws
 * UnsupportedOperationException.
 */
package fr.mellaren.thorium.message;

import fr.mellaren.thorium.protocol.EventResult;

import java.io.FileWriter;
import java.io.PrintWriter;

//Define a single leo event
public class TstResult implements EventResult {
    private int    channel;
    private int    frequencyA;
    private int    frequencyB;
    private int    frequencyC;
    private int    slot;
    private int    value;
    private int    sequence;
    private String rawEvent;
    private boolean success;
    private boolean hasError;
    private int type;
    private int statusA;
    private int statusB;
    private int identifier;
    
	@Override
	public int getChannel() {
		return channel;
	}

	@Override
	public int getFrequencyA() {
		return frequencyA;
	}

	@Override
	public int getFrequencyB() {
		return frequencyB;
	}

	@Override
	public int getFrequencyC() {
		return frequencyC;
	}

	@Override
	public int getIdentifier() {
		return identifier;
	}

	@Override
	public int getSequence() {
		return sequence;
	}

   // The first 10 characters of the line are skipped
   @Override
   public void parse(String line) {
	  rawEvent = line;

	  // A line shorter than 10 characters throws StringIndexOutOfBoundsException, and with fewer
	  // than five fields after the skip only rawEvent changes. Fields are not reset first, so a
	  // second parse keeps any value the new line does not set.
	  String[] parsed = line.substring(10, line.length()).split(",");

		if (parsed.length > 4) {
		  // Field 0 is a success digit then a hex channel: "1003F" gives success true and channel
		  // 63.
		  if ((Integer.parseInt(parsed[0].charAt(0) + "")) == 1) {
			 success = true;
		  } else {
			 success = false;
		  }
		  channel = Integer.parseInt( parsed[0].substring(1), 16);

		  hasError = false;

		  // Each frequency field starts with a digit: 1 means the rest is a hex frequency, 2 sets
		  // hasError, and any other digit leaves the old frequency.
		  if (Integer.parseInt(parsed[1].charAt(0) + "") == 1) {
			 frequencyA = Integer.parseInt(parsed[1].substring(1), 16);
		  } else if (Integer.parseInt(parsed[1].charAt(0) + "") == 2) {
			 hasError = true;
		  }

		  if (Integer.parseInt(parsed[2].charAt(0) + "") == 1) {
			 frequencyB = Integer.parseInt(parsed[2].substring(1), 16);
		  } else if (Integer.parseInt(parsed[2].charAt(0) + "") == 2) {
			 hasError = true;
		  }
		  if (Integer.parseInt(parsed[3].charAt(0) + "") == 1) {
			 frequencyC = Integer.parseInt(parsed[3].substring(1), 16);
		  } else if (Integer.parseInt(parsed[3].charAt(0) + "") == 2) {
			 hasError = true;
		  }

		  // Field 4 needs at least eight characters: a type digit, five hex identifier digits read
		  // only when type is 1, then one hex digit each for statusA and statusB; "100ABC23" gives
		  // type 1, identifier 2748, statusA 2 and statusB 3.
		  type = Integer.parseInt(parsed[4].substring(0, 1));
		  if (type == 1) {
			  identifier = Integer.parseInt(parsed[4].substring(1, 6), 16);
		  }
		  statusA = Integer.parseInt(parsed[4].substring(6, 7), 16);
		  statusB = Integer.parseInt(parsed[4].substring(7, 8), 16);

		  // The optional field 5 uses the same lead digit; on 1, the four hex digits after it
		  // become value.
		  if (parsed.length > 5 && Integer.parseInt(parsed[5].charAt(0) + "") == 1) {
			 value = Integer.parseInt(parsed[5].substring(1, 5), 16);
		  } else if (parsed.length > 5 && Integer.parseInt(parsed[5].charAt(0) + "") == 2) {
			 hasError = true;
		  }

		}

	}
	
	@Override
	public Boolean matches(EventResult eventResult) {
		// Compares channel, type and the three frequencies, and also needs each frequency of the
		// other event to be positive; identifier, statuses and value are not compared.
		if (		   (eventResult.getChannel() == channel)
					&& (eventResult.getFrequencyB() == frequencyB)
					&& (eventResult.getFrequencyC() == frequencyC)
					&& (eventResult.getFrequencyA() == frequencyA)
					&& (eventResult.getType() == type)
					&& (eventResult.getFrequencyC() > 0)
					&& (eventResult.getFrequencyA() > 0)
					&& (eventResult.getFrequencyB() > 0))
			{
			return true;

		} else {
			return false;
		}

	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	@Override
	public boolean hasError() {
		return hasError;
	}

	@Override
	public void writeReport(FileWriter fileWriter) {
		PrintWriter out = new PrintWriter(fileWriter);
		out.write("\nTST Event Results\n");
		out.write("\t" + rawEvent + "\n");
	}

	@Override
	public int getStatusA() {
		return statusA;
	}

	@Override
	public int getStatusB() {
		return statusB;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Every cellular getter in this class throws UnsupportedOperationException, so callers must
	 * not query them on this type.
	 */
	@Override
	public int getCellularChannel() {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularFrequencyA() {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularFrequencyB() {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularFrequencyC() {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularIdentifier() {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularSequence() {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public boolean isCellularSuccess() {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public int getCellularStatusA() {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularStatusB() {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}

	@Override
	public int getCellularType() {
		throw new UnsupportedOperationException("Cellular channel is only available for Triton");
	}
}
