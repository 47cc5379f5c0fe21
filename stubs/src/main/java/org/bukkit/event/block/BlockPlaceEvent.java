// Stand-in for Bukkit's BlockPlaceEvent: a player places the item in a hand at a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private final ItemStack itemInHand;
    private final EquipmentSlot hand;
    private boolean cancelled;

    /**
     * Takes no replaced block state, block placed against or build flag, which Bukkit's
     * constructor also needs.
     */
    public BlockPlaceEvent(Block block, Player player, ItemStack itemInHand, EquipmentSlot hand) {
        this.block = block; this.player = player; this.itemInHand = itemInHand; this.hand = hand;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return itemInHand; }
    public EquipmentSlot getHand() { return hand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
