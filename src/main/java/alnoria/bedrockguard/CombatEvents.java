/*
 * Keeps a per-player rolling record of the last ten hits, each with time, target name, measured
 * reach and ping, plus a kill aura angle that stays NaN until set. Both methods lock the instance, so
 * hits can be added and read from different threads.
 */
package alnoria.bedrockguard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * 直近 10 件のヒットを保持するバッファ。
 */
final class CombatEvents {

    static final class ViolationEntry {
        final long timestamp;
        final String target;
        final double reach;
        final int ping;
        // NaN = 未設定
        volatile double angle = Double.NaN;

        ViolationEntry(long timestamp, String target, double reach, int ping) {
            this.timestamp = timestamp;
            this.target = target;
            this.reach = reach;
            this.ping = ping;
        }
    }

    private final Deque<ViolationEntry> hits = new ArrayDeque<>();

    synchronized void add(ViolationEntry e) {
        hits.addLast(e);
        // The oldest entry drops once an eleventh is added.
        if (hits.size() > 10) hits.removeFirst();
    }

    /** 直近 n 件（時系列順のコピー） */
    synchronized List<ViolationEntry> recent(int n) {
        List<ViolationEntry> list = new ArrayList<>(hits);
        // Slicing a fresh copy keeps later adds from showing through; an n above the size returns
        // every entry, and n of 0 returns none.
        return list.subList(Math.max(0, list.size() - n), list.size());
    }
}
