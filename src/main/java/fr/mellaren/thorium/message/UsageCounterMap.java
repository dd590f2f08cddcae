/*
 * Stores four sets of usage counters, each made of a current value plus twelve past values keyed
 * "n-1" to "n-12". loadCounters fills them from 52 comma-separated hex fields. The getters read
 * from these maps, so they need a prior successful load.
 */
package fr.mellaren.thorium.message;

import fr.mellaren.thorium.protocol.UsageCounters;

import java.util.HashMap;
import java.util.Map;

public class UsageCounterMap implements UsageCounters {

    private final Map<String, Long> countersA = new HashMap<String, Long>();
    private final Map<String, Long> countersB = new HashMap<String, Long>();
    private final Map<String, Long> countersC = new HashMap<String, Long>();
    private final Map<String, Long> countersD = new HashMap<String, Long>();

    /**
     * Unboxes the stored Long. Before a successful load the map returns null and this throws
     * NullPointerException, as does any getCounter offset outside 0 to 12.
     */
    @Override
    public long getCurrentA() {
        return this.countersA.get("current");
    }

    @Override
    public long getCounterA(int offset) {
        // Offset 0 means the current value, which is stored under its own key.
        if (offset == 0) {
            return this.getCurrentA();
        }
        return this.countersA.get("n-".concat(Integer.toString(offset)));
    }

    @Override
    public long getCurrentB() {
        return this.countersB.get("current");
    }

    @Override
    public long getCounterB(int offset) {
        if (offset == 0) {
            return this.getCurrentB();
        }
        return this.countersB.get("n-".concat(Integer.toString(offset)));
    }

    @Override
    public long getCurrentC() {
        return this.countersC.get("current");
    }

    @Override
    public long getCounterC(int offset) {
        if (offset == 0) {
            return this.getCurrentC();
        }
        return this.countersC.get("n-".concat(Integer.toString(offset)));
    }

    @Override
    public long getCurrentD() {
        return this.countersD.get("current");
    }

    @Override
    public long getCounterD(int offset) {
        if (offset == 0) {
            return this.getCurrentD();
        }
        return this.countersD.get("n-".concat(Integer.toString(offset)));
    }

    @Override
    public UsageCounters loadCounters(String data) {
        String[] parts = data.split(",");
        // Fewer than 52 fields leaves the maps untouched. Four blocks of 13 are read, current
        // value first, so A uses 0 to 12, B 13 to 25, C 26 to 38 and D 39 to 51; extra fields are
        // ignored.
        if (parts.length < 52) {
            return this;
        }

        // Masking with 0x0ffffffff keeps the low 32 bits; a later load overwrites the same keys.
        this.countersA.put("current", Long.parseLong(parts[0], 16) & 0x0ffffffff);
        for(int i = 1; i < 13; i++) {
            this.countersA.put("n-".concat(Integer.toString(i)), Long.parseLong(parts[i], 16) & 0x0ff); /* 8-bits */
        }
        this.countersB.put("current", Long.parseLong(parts[13], 16) & 0x0ffffffff);
        for(int i = 1; i < 13; i++) {
            this.countersB.put("n-".concat(Integer.toString(i)), Long.parseLong(parts[i + 13], 16) & 0x0ffffffff);
        }
        this.countersC.put("current", Long.parseLong(parts[26], 16) & 0x0ffffffff);
        for(int i = 1; i < 13; i++) {
            this.countersC.put("n-".concat(Integer.toString(i)), Long.parseLong(parts[i + 26], 16) & 0x0ffffffff);
        }
        this.countersD.put("current", Long.parseLong(parts[39], 16) & 0x0ffffffff);
        for(int i = 1; i < 13; i++) {
            this.countersD.put("n-".concat(Integer.toString(i)), Long.parseLong(parts[i + 39], 16) & 0x0ffffffff);
        }

        return this;
    }
}
