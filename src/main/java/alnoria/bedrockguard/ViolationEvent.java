/*
 * Carries a detected violation to other plugins as a cancellable Bukkit event. The package-private
 * constructor means only this package creates it, and listeners read the player, check, detail and
 * level or set the cancel flag.
 */
package alnoria.bedrockguard;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * チェックが違反を検知した際に発火するイベント。キャンセル可能。
 */
public final class ViolationEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, so one shared list serves every
     * instance and getHandlers must return that same list.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final String check;
    private final String detail;
    private final double violationLevel;
    /**
     * Starts false; only the code that calls the event reads it afterwards.
     */
    private boolean cancelled;

    ViolationEvent(Player player, String check, String detail, double violationLevel) {
        this.player = player;
        this.check = check;
        this.detail = detail;
        this.violationLevel = violationLevel;
    }

    /** 違反したプレイヤー */
    public Player getPlayer() {
        return player;
    }

    /** 違反したチェックの名前 */
    public String getCheck() {
        return check;
    }

    /** 違反の詳細テキスト */
    public String getDetail() {
        return detail;
    }

    /** 違反度 */
    public double getViolationLevel() {
        return violationLevel;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
